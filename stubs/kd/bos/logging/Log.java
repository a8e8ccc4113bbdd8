// Stand-in for the platform's logger: writes to stderr, "{}" filled by the argument.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.err.println("INFO " + name + " " + msg);
    }

    public void warn(String msg, Throwable e) {
        System.err.println("WARN " + name + " " + msg + ": " + e);
    }

    public void warn(String format, Object arg, Throwable e) {
        warn(format.replace("{}", String.valueOf(arg)), e);
    }
}
