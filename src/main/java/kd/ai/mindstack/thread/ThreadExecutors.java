/*
 * Provides one shared cached thread pool for the whole process; threads are made on demand, named
 * mind-stack-1, mind-stack-2 and so on, and are daemons, so they never keep the JVM alive.
 */
package kd.ai.mindstack.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadExecutors {

    private static final AtomicInteger threadSeq = new AtomicInteger(0);
    private static final ExecutorService commonExecutor = Executors.newCachedThreadPool((runnable) -> {
        Thread t = new Thread(runnable, "mind-stack-" + threadSeq.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService get() {
        return commonExecutor;
    }

}
