package net.callevia.core.region;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A shared worker pool for region executors.
 *
 * <p>One pool of daemon threads serves ALL regions. Each region executor gets
 * a {@link Lane} from {@link #newLane()}: tasks for one region run one at a
 * time, in submission order, while the lane's work is multiplexed over the
 * shared pool.
 *
 * <p>The pool size defaults to {@code max(2, availableProcessors() - 1)} and is
 * never below 2. {@code -Dthreadcore.regionPoolSize=N} changes it.
 */
public final class RegionWorkerPool {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionWorkerPool");

    /** Configured pool size. {@code max(2, availableCPUs-1)} by default. */
    public static volatile int SIZE = Props.getInt("regionPoolSize",
            Math.max(2, Runtime.getRuntime().availableProcessors() - 1));

    /** The {@code -Dthreadcore.threadPerRegion} flag. */
    public static final boolean THREAD_PER_REGION = Props.getBoolean("threadPerRegion");

    private static volatile ExecutorService POOL;

    /** Counter: tasks run through lanes (aggregate). */
    private static final AtomicLong TASKS = new AtomicLong();
    /** Counter: lanes ever created (one per region executor). */
    private static final AtomicLong LANES = new AtomicLong();

    private RegionWorkerPool() {}

    /**
     * The shared worker pool. Lazily built. Safe to call from any thread.
     */
    public static ExecutorService shared() {
        ExecutorService p = POOL;
        if (p != null) return p;
        synchronized (RegionWorkerPool.class) {
            if (POOL != null) return POOL;
            AtomicInteger n = new AtomicInteger();
            int size = Math.max(2, SIZE);
            POOL = new ThreadPoolExecutor(
                    size, size, 60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    r -> {
                        Thread t = new Thread(r, "threadcore-region-worker-" + n.getAndIncrement());
                        t.setDaemon(true);
                        return t;
                    });
            LOGGER.info("[Threadcore/RegionWorkerPool] {} shared worker threads for ALL regions (was one dedicated thread per region).", size);
            return POOL;
        }
    }

    /** The live pool as a resizable {@link ThreadPoolExecutor}, or null if not yet built. */
    public static ThreadPoolExecutor poolForResize() {
        ExecutorService p = POOL;
        return (p instanceof ThreadPoolExecutor tpe) ? tpe : null;
    }

    /**
     * A per-region lane: tasks run serialised (in submission order) so the
     * {@link RegionExecutor} contract — "tasks for one region run one at a
     * time, in order" — holds, while the lane's actual work is multiplexed
     * over the shared pool.
     */
    private static final class Lane implements Executor {
        private final Executor pool;
        private final Queue<Runnable> queue = new ArrayDeque<>();
        private boolean running = false;

        Lane(Executor pool) { this.pool = pool; }

        @Override
        public void execute(Runnable task) {
            boolean start;
            synchronized (this) {
                queue.add(task);
                start = !running;
                if (start) running = true;
            }
            if (start) pool.execute(this::drain);
        }

        private void drain() {
            while (true) {
                Runnable next;
                synchronized (this) {
                    next = queue.poll();
                    if (next == null) { running = false; return; }
                }
                try {
                    next.run();
                    TASKS.incrementAndGet();
                } catch (Throwable t) {
                    LOGGER.error("[Threadcore/RegionWorkerPool] region task threw: {}", t.toString(), t);
                }
            }
        }
    }

    /**
     * Executor for a new {@link RegionExecutor}: a serialised {@link Lane}
     * over the shared pool.
     */
    public static Executor newLane() {
        LANES.incrementAndGet();
        return new Lane(shared());
    }

    public static long tasksRun() { return TASKS.get(); }
    public static long lanes() { return LANES.get(); }

    public static void shutdown() {
        ExecutorService p = POOL;
        POOL = null;
        if (p != null) p.shutdownNow();
    }
}
