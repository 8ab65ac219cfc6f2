package kd.ai.cvp.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool of daemon threads that runs background work such as simple complex document extraction.
 */
public class ThreadUtils {
    private static final AtomicInteger THREAD_NUM = new AtomicInteger();
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, "cvp-worker-" + THREAD_NUM.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    public static ThreadPoolExecutor get() {
        return POOL;
    }
}
