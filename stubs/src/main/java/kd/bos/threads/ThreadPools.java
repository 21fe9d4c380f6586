// Stand-in for the platform's thread pools: a fixed pool of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ExecutorService newExecutorService(final String name, int size) {
        final AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(size, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
