package net.callevia.core.async;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.callevia.api.region.RegionKey;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.thread.ThreadContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small pool of ASYNC-tagged threads for per-region preprocessing that reads snapshots only.
 * Started and stopped with the server by {@code RegionManager}.
 */
public final class AsyncPreprocessor {

    public static final AsyncPreprocessor INSTANCE = new AsyncPreprocessor();

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/AsyncPreprocessor");
    private static final int THREADS = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 4));

    private volatile ThreadPoolExecutor pool;

    private AsyncPreprocessor() {}

    public synchronized void start() {
        if (pool != null) return;
        AtomicInteger n = new AtomicInteger();
        pool = new ThreadPoolExecutor(THREADS, THREADS, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "threadcore-async-" + n.getAndIncrement());
                    t.setDaemon(true);
                    return t;
                });
        LOGGER.info("[Threadcore/Async] {} async preprocessing thread(s) started.", THREADS);
    }

    public synchronized void stop() {
        ThreadPoolExecutor p = pool;
        pool = null;
        if (p == null) return;
        p.shutdownNow();
        LOGGER.info("[Threadcore/Async] Async preprocessing stopped.");
    }

    /** Runs {@code task} on the ASYNC pool; dropped when the pool is not running. */
    public void submit(RegionKey key, Runnable task) {
        ThreadPoolExecutor p = pool;
        if (p == null) return;
        try {
            p.execute(() -> {
                // The async pool's threads run in ASYNC context.
                if (ThreadContextHolder.get() != ThreadDomain.ASYNC) {
                    ThreadContextHolder.set(ThreadDomain.ASYNC);
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    LOGGER.error("[Threadcore/Async] task for region {} failed: {}", key, t.toString(), t);
                }
            });
        } catch (RejectedExecutionException stopping) {
            // stopped meanwhile: dropped
        }
    }

    /** Tasks waiting to run. */
    public int getQueueSize() {
        ThreadPoolExecutor p = pool;
        return p == null ? 0 : p.getQueue().size();
    }
}
