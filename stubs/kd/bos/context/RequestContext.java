// Stand-in for the platform's request context: one process-wide current context, set by the start class.
package kd.bos.context;

public class RequestContext {

    public enum Lang { zh_CN, en_US }

    private static volatile RequestContext current;

    private final Long currUserId;
    private final Lang lang;

    public RequestContext(Long currUserId, Lang lang) {
        this.currUserId = currUserId;
        this.lang = lang;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public Lang getLang() {
        return lang;
    }
}
