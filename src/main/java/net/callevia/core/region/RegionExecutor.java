package net.callevia.core.region;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.callevia.api.region.RegionKey;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.snapshot.SnapshotService;
import net.callevia.core.thread.ThreadContextHolder;
import net.callevia.core.version.McVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ticks exactly one region on its serial lane: a lane of the shared worker pool or, with
 * {@code THREAD_PER_REGION}, a dedicated thread.
 */
public final class RegionExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionExecutor");

    private final RegionKey key;
    private final class_3218 world;
    private final RegionTickLoop tickLoop;
    /**
     * A concurrent set, because chunks can be added or removed while a tick reads it, and
     * getOwnedChunks hands out this live set.
     */
    private final Set<class_1923> ownedChunks = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * This region's serial lane; {@code null} before {@link #start()}. On the THREAD_PER_REGION
     * backend it is {@link #ownThread}, a single-thread executor that {@link #stop()} shuts down.
     */
    private Executor lane;
    private ExecutorService ownThread;
    private volatile CompletableFuture<Void> inFlight;

    public RegionExecutor(RegionKey key, class_3218 world) {
        this.key = key;
        this.world = world;
        this.tickLoop = new RegionTickLoop(key);
    }

    /** Start this executor: acquire its serial worker lane and begin running. */
    public void start() {
        // A second start while running does nothing. After stop(), a new start acquires a fresh
        // lane or thread.
        if (!running.compareAndSet(false, true)) return;

        // Backend resolved at start, not at construction.
        if (RegionWorkerPool.THREAD_PER_REGION) {
            // One dedicated thread for this region.
            ownThread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "threadcore-region-" + key.id());
                // Daemon threads do not keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            });
            lane = ownThread;
        } else {
            lane = RegionWorkerPool.newLane();
        }
        LOGGER.info("[Threadcore/RegionExecutor] Region {} started.", key);
    }

    /**
     * Schedule one tick on this region's lane. While a tick is still in flight, that tick's
     * future is returned instead; a stopped or unstarted executor returns a completed future.
     */
    public CompletableFuture<Void> runOnce() {
        Executor ex = lane;
        if (ex != null && running.get()) {
            CompletableFuture<Void> prev = inFlight;
            // A slow region hands back its running tick's future instead of queueing another, so
            // ticks are skipped rather than piled up.
            if (prev != null && !prev.isDone()) {
                return prev;
            }
            CompletableFuture<Void> f = CompletableFuture.runAsync(this::tick, ex);
            inFlight = f;
            return f;
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Stop this executor.
     *
     * <p>On the THREAD_PER_REGION backend the executor is shut down here and awaited on the
     * reaper thread, so the caller never blocks on (or interrupts) the region thread.
     */
    public void stop() {
        if (!running.compareAndSet(true, false)) return;
        ExecutorService ex = ownThread; // null on the shared backend
        if (ex == null) {
            // Shared backend: no per-region thread to join; drop the snapshot once the in-flight
            // tick, which may still capture one, is done.
            CompletableFuture<Void> last = inFlight;
            (last == null ? CompletableFuture.<Void>completedFuture(null) : last).whenCompleteAsync((v, t) -> {
                SnapshotService.INSTANCE.invalidate(key);
                LOGGER.info("[Threadcore/RegionExecutor] Region {} stopped.", key);
            }, REAPER);
            return;
        }
        ex.shutdown(); // accept no new tick tasks; let the in-flight one finish
        REAPER.execute(() -> {
            try {
                // REAPER has one thread, so several stopping regions are awaited one after
                // another, each for up to 3 seconds.
                if (!ex.awaitTermination(3, TimeUnit.SECONDS)) {
                    // A stuck tick must not wedge a worker forever: interrupt it.
                    ex.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Forces the shutdown and restores the interrupt flag on the reaper thread.
                ex.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Only after the region thread has drained: drop its snapshot.
            SnapshotService.INSTANCE.invalidate(key);
            LOGGER.info("[Threadcore/RegionExecutor] Region {} stopped.", key);
        });
    }

    /** Single shared reaper that joins retired region threads off the caller's thread. */
    private static final ScheduledExecutorService REAPER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "threadcore-region-reaper");
                t.setDaemon(true);
                return t;
            });

    private static final AtomicLong PEAK_FULL_TICK_MS = new AtomicLong();
    /** Worst observed duration of one whole region tick, in milliseconds. */
    public static long peakFullTickMs() { return PEAK_FULL_TICK_MS.get(); }

    /** The tick logic that runs on this executor's thread. */
    private void tick() {
        long fullStart = System.nanoTime();
        // Ticking a region puts this thread in REGION context for that region.
        if (ThreadContextHolder.get() != ThreadDomain.REGION) {
            ThreadContextHolder.set(ThreadDomain.REGION);
        }
        // Set on every tick, because a pooled lane's thread may run other work between this
        // region's ticks. The context is never reset afterwards.
        ThreadContextHolder.setRegionId(key.id());
        // An Exception in any segment skips the rest of this tick, tickLoop.tick() included. An
        // Error is not caught here and completes the runOnce future exceptionally.
        try {
            if (RegionTickLoop.TICK_ASYNC_PREPROCESSING) {
                SnapshotService.INSTANCE.captureSnapshot(key, world, ownedChunks, tickLoop.getTickCount());
            }

            // Entities migrating into this region arrive before it ticks.
            EntityMigrationQueue.INSTANCE.drainInto(key, packet -> packet.callback().run());

            // A world that may not tick runs none of its region-owned segments.
            if (McVersion.worldShouldTick(world)) {
                RegionWeatherTick.run(world, ownedChunks);
                // Random-tick dispatch, when enabled.
                if (RegionRandomTick.ENABLED) {
                    RegionRandomTick.run(world, ownedChunks);
                }
                // Block-entity dispatch, when enabled.
                if (RegionBlockEntityTick.ENABLED) {
                    RegionBlockEntityTick.run(this.key.id());
                }
                // Entity dispatch: run this region's published candidates.
                if (RegionEntityTick.ENABLED) {
                    long t0 = System.nanoTime();
                    // Only the entity segment is timed for the governor. Weather, random-tick and
                    // block-entity work are not part of it.
                    RegionEntityTick.run(this.world, this.key.id());
                    // Feed the governor this region's entity-tick cost.
                    RegionLoadGovernor.recordTickDuration(this.key.id(),
                            System.nanoTime() - t0);
                }
            }

            // Runs whether or not the world may tick.
            tickLoop.tick();

            long fullMs = (System.nanoTime() - fullStart) / 1_000_000;
            // Reached only when every segment completed, so a tick that throws is left out of the
            // peak. Integer division truncates, so 1,999,999 ns records as 1 ms.
            PEAK_FULL_TICK_MS.accumulateAndGet(fullMs, Math::max);
        } catch (Exception e) {
            LOGGER.error("[Threadcore/RegionExecutor] Tick error in region {}: {}",
                    key, e.getMessage(), e);
        }
    }

    /**
     * Submit a task to run on this region's thread. Tasks submitted to a region that is not
     * running are dropped with a warning.
     */
    public void submit(Runnable task) {
        Executor s = lane;
        if (s != null && running.get()) {
            // The task runs on this region's lane, so it runs in REGION context.
            s.execute(() -> {
                if (ThreadContextHolder.get() != ThreadDomain.REGION) {
                    ThreadContextHolder.set(ThreadDomain.REGION);
                }
                ThreadContextHolder.setRegionId(key.id());
                // An Exception from the task is logged and not rethrown.
                try {
                    task.run();
                } catch (Exception e) {
                    LOGGER.error("[Threadcore/RegionExecutor] Scheduled task error in region {}: {}",
                            key, e.getMessage(), e);
                }
            });
        } else {
            LOGGER.warn("[Threadcore/RegionExecutor] submit() on non-running region {} \u2014 task dropped.", key);
        }
    }

    // ── Chunk ownership ──────────────────────────────────────────────────────

    public void addChunk(class_1923 pos) {
        ownedChunks.add(pos);
    }

    public void removeChunk(class_1923 pos) {
        ownedChunks.remove(pos);
    }

    public Set<class_1923> getOwnedChunks() {
        return ownedChunks;
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    public class_3218 getWorld() {
        return world;
    }

    public RegionKey getKey() {
        return key;
    }

    public boolean isRunning() {
        return running.get();
    }

    public long getTickCount() {
        return tickLoop.getTickCount();
    }
}
