// Stand-in for the platform's thread pool factory: fixed pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.Executors;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
