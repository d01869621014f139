package net.callevia.core.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import net.callevia.api.config.Props;
import net.callevia.api.region.RegionKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that owns the lifecycle of RegionExecutors.
 * Responsibilities:
 *   - Start and stop with the server
 *   - Assign/remove executors as chunks load/unload
 *
 * === Tick phasing: two-phase barrier ===
 * Phase 1 (dispatch): each running RegionExecutor is asked to run one tick, and the
 * returned futures are kept as the in-flight batch.
 * Phase 2 (barrier): awaitPreviousTick() waits for that batch before region ticking
 * continues.
 */
public final class RegionManager {

    public static final RegionManager INSTANCE = new RegionManager();
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionManager");

    /**
     * Maximum time, in milliseconds, the barrier waits for a region batch. On expiry
     * region ticking is held until the batch finishes, unless
     * {@link #LEGACY_PROCEED_DEGRADED} is set.
     *
     * Default: 200ms.
     */
    private static final long BARRIER_TIMEOUT_MS =
        Props.getLong("regionBarrierTimeoutMs", 200L);

    /**
     * Keyed by the id from resolveRegionId, with one executor per id.
     */
    private final ConcurrentHashMap<String, RegionExecutor> executors = new ConcurrentHashMap<>();
    private final AtomicInteger barrierTimeouts = new AtomicInteger();

    private MinecraftServer server;
    private volatile boolean started = false;

    private RegionManager() {}

    // ---- tick barrier (Phase 2) -------------------------------------------

    /**
     * The in-flight region batch -- one future per running executor dispatched this
     * tick. Empty when no batch is outstanding.
     */
    private volatile java.util.List<CompletableFuture<Void>> inFlightTick =
        java.util.List.of();

    /**
     * Wait for the region batch dispatched on the previous tick.
     *
     * @return {@code true} if region ticking may proceed, {@code false} while a batch
     *         that overran the barrier is still running.
     */
    public boolean awaitPreviousTick() {
        boolean ready = awaitPreviousTick0();
        // In legacy mode a dropped batch may still be running when this returns true, so the flag
        // is not set there.
        if (ready && !LEGACY_PROCEED_DEGRADED) regionsQuiescent = true;
        return ready;
    }

    /**
     * Whether no region batch is mid-tick. Set by {@link #awaitPreviousTick}, cleared
     * by {@link #dispatchTick}.
     */
    public static boolean regionsQuiescent() { return regionsQuiescent; }
    /**
     * Starts true because no batch runs before the first dispatch.
     */
    private static volatile boolean regionsQuiescent = true;

    /** Barrier logic without the quiescence update; {@link #awaitPreviousTick} wraps
     *  this so the flag is set in one place. */
    private boolean awaitPreviousTick0() {
        java.util.List<CompletableFuture<Void>> futures = inFlightTick;
        // Nothing dispatched since the last clear, so proceed at once.
        if (futures.isEmpty()) return true;

        CompletableFuture<Void> all = CompletableFuture.allOf(
            futures.toArray(new CompletableFuture[0]));

        // A previous batch overran the barrier: skip cycles until it finishes.
        if (overrunning) {
            // Non-blocking: while holding, each call only checks and never waits the timeout
            // again.
            if (!all.isDone()) {
                skippedCycles.incrementAndGet();
                return false;
            }
            // Both are cleared before returning true, or the next call would re-enter this path.
            overrunning = false;
            inFlightTick = java.util.List.of();
            LOGGER.warn("[Threadcore/RegionManager] overrunning region finished; "
                + "region ticking resumes after {} skipped cycle(s).", skippedCycles.get());
            return true;
        }

        try {
            // allOf completes only once every future has, so a return here means the whole batch
            // finished.
            all.get(BARRIER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            inFlightTick = java.util.List.of();
            return true;
        } catch (TimeoutException te) {
            int n = barrierTimeouts.incrementAndGet();
            // Logs the first 10 timeouts, then every 100th (100, 200, ...).
            if (n <= 10 || n % 100 == 0) {
                LOGGER.warn("[Threadcore/RegionManager] region tick barrier timed out after "
                    + "{}ms ({} region(s)). HOLDING region ticking until it finishes -- "
                    + "not proceeding. timeout #{}",
                    BARRIER_TIMEOUT_MS, futures.size(), n);
            }
            // Legacy mode drops the batch and proceeds.
            if (LEGACY_PROCEED_DEGRADED) {
                inFlightTick = java.util.List.of();
                return true;
            }
            // Hold until the batch finishes.
            overrunning = true;
            return false;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag for the caller, and the batch is dropped without further
            // waiting.
            Thread.currentThread().interrupt();
            inFlightTick = java.util.List.of();
            return true;
        } catch (ExecutionException ee) {
            // A region tick task failed; log it and carry on.
            Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
            LOGGER.error("[Threadcore/RegionManager] region tick task failed: {}",
                cause.toString());
            // allOf has completed, so no task of this batch is still running when it is cleared.
            inFlightTick = java.util.List.of();
            return true;
        }
    }

    /**
     * When set ({@code legacyBarrier}), a batch that times out is dropped and ticking
     * proceeds instead of holding until it finishes.
     */
    public static final boolean LEGACY_PROCEED_DEGRADED =
        Props.getBoolean("legacyBarrier");

    /**
     * Set on a barrier timeout and cleared once the held batch is done.
     */
    private volatile boolean overrunning = false;
    private final AtomicLong skippedCycles = new AtomicLong();

    /** Barrier cycles skipped while waiting for an overrunning batch to finish. */
    public long skippedCycles() { return skippedCycles.get(); }

    /** Drop the in-flight batch without waiting for it. */
    public void skipTick() {
        // Futures still running keep running. Only the tracking is dropped.
        inFlightTick = java.util.List.of();
        // Distinct from skippedCycles: counts barriers bypassed through this method.
        SKIPPED_TICKS.incrementAndGet();
    }

    public long skippedTicks() { return SKIPPED_TICKS.get(); }
    private static final AtomicLong SKIPPED_TICKS = new AtomicLong();

    // ---- parallel tick dispatch (Phase 1) ---------------------------------

    /**
     * Ask every running region executor to run one tick and record the batch.
     * Always records a batch (possibly empty).
     */
    public void dispatchTick() {
        // With nothing to run, an empty batch is recorded so the next barrier returns at once.
        if (!started || executors.isEmpty()) {
            inFlightTick = java.util.List.of();
            return;
        }
        // A batch is about to run; not quiescent until awaitPreviousTick sees it done.
        regionsQuiescent = false;
        java.util.List<CompletableFuture<Void>> futures =
            new ArrayList<>(executors.size());
        for (RegionExecutor ex : executors.values()) {
            // Stopped executors contribute no future, so the barrier never waits on them.
            if (ex.isRunning()) futures.add(ex.runOnce());
        }
        // Replaces whatever batch was recorded, and the earlier one is no longer awaited.
        inFlightTick = futures;
    }

    // ---- lifecycle ---------------------------------------------------------

    public void onServerStart(MinecraftServer server) {
        this.server = server;
        // Runs before started is set, so chunk notifications are still ignored until then.
        RegionEntityProbation.thawOnStart();
        this.started = true;
        net.callevia.core.async.AsyncPreprocessor.INSTANCE.start();
        LOGGER.info("[Threadcore/RegionManager] Started.");
    }

    public void onServerStop() {
        // Frozen first, so nothing a late region tick throws is recorded, as the timeout message
        // below states.
        RegionEntityProbation.freezeForShutdown();
        // Wait up to 10s for the in-flight region tick before tearing executors down.
        java.util.List<CompletableFuture<Void>> pending = inFlightTick;
        if (!pending.isEmpty()) {
            try {
                // Bounded at 10s. On timeout, interrupt or failure the shutdown continues.
                CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]))
                    .get(10, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                LOGGER.warn("[Threadcore/RegionManager] a region tick was still running "
                    + "10s into shutdown; stopping anyway (verdicts are frozen, so "
                    + "nothing it throws is recorded).");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // A failed task does not stop the shutdown.
            }
            inFlightTick = java.util.List.of();
        }
        // Leave the quiescence flag in its initial state.
        regionsQuiescent = true;
        RegionEntityTick.clearSnapshot();
        RegionParallelTick.shutdown();
        RegionWorkerPool.shutdown();
        // Cleared after the pools shut down and before executors stop. From here chunk events are
        // ignored and dispatchTick records an empty batch.
        started = false;
        executors.values().forEach(RegionExecutor::stop);
        executors.clear();
        RegionChunkRegistry.clear();
        net.callevia.core.async.AsyncPreprocessor.INSTANCE.stop();
        LOGGER.info("[Threadcore/RegionManager] Stopped. All region executors shut down.");
    }

    // ---- chunk lifecycle ---------------------------------------------------

    /**
     * Called when a chunk is loaded in a world.
     * The chunk is added to its region's executor, which is created and started
     * if it does not exist yet.
     *
     * @param worldId  world registry-key string
     * @param pos      chunk coordinate
     */
    public void notifyChunkLoaded(String worldId, class_1923 pos) {
        // Chunk loads before onServerStart or after onServerStop are dropped.
        if (!started) return;
        String regionId = resolveRegionId(worldId, pos);
        RegionKey key = new RegionKey(regionId);

        class_3218 world = findWorld(worldId);
        // For an unknown world id no executor is created and the chunk stays unowned.
        if (world == null) return;

        // computeIfAbsent runs the factory at most once per id, so concurrent loads in one region
        // share one started executor.
        RegionExecutor executor = executors.computeIfAbsent(regionId, id -> {
            RegionExecutor ex = new RegionExecutor(key, world);
            ex.start();
            LOGGER.info("[Threadcore/RegionManager] New region executor: {}", regionId);
            return ex;
        });
        executor.addChunk(pos);
    }

    /**
     * Called when a chunk is unloaded.
     * Removes the chunk from the owning executor. If the executor has no chunks
     * left, it is stopped and removed.
     */
    public void notifyChunkUnloaded(String worldId, class_1923 pos) {
        if (!started) return;
        String regionId = resolveRegionId(worldId, pos);
        RegionExecutor executor = executors.get(regionId);
        if (executor == null) return;

        executor.removeChunk(pos);
        RegionPoiCache.forgetChunk(pos.field_9181, pos.field_9180);

        // The executor leaves the map before it stops, so a later dispatchTick no longer picks it
        // up.
        if (executor.getOwnedChunks().isEmpty()) {
            executors.remove(regionId);
            executor.stop();
            // Breaker state goes with it, and a region that loads again starts CLOSED.
            RegionLoadGovernor.forget(regionId);
            LOGGER.info("[Threadcore/RegionManager] Region executor removed (no chunks): {}", regionId);
        }
    }

    // ---- helpers -----------------------------------------------------------

    public String resolveRegionId(String worldId, class_1923 pos) {
        // Region ID is derived from the 16-chunk grid coordinate (chunk / 16).
        int rx = Math.floorDiv(pos.field_9181, FixedGridOwnershipResolver.REGION_SIZE);
        // floorDiv rounds toward negative infinity. With a size of 16, chunk -1 is region -1 and
        // chunk -17 is region -2, where plain division would put -1 in region 0.
        int rz = Math.floorDiv(pos.field_9180, FixedGridOwnershipResolver.REGION_SIZE);
        // Cache key: (rx, rz) packed into a long, rz masked so a negative z does not
        // spill into the x half.
        long key = ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
        // Key example: rx 1, rz -1 gives 0x00000001_FFFFFFFF. Unmasked, -1 would sign-extend and
        // flip every bit of rx.
        Map<Long, String> perWorld = REGION_ID_CACHE
            .computeIfAbsent(worldId, w -> new ConcurrentHashMap<>());
        String id = perWorld.get(key);
        if (id != null) return id;
        id = worldId + ":" + rx + "," + rz;
        // putIfAbsent makes racing callers return the same String instance for a region.
        String prev = perWorld.putIfAbsent(key, id);
        return prev != null ? prev : id;
    }

    private static final ConcurrentHashMap<String, Map<Long, String>> REGION_ID_CACHE =
        new ConcurrentHashMap<>();

    /** Region ids cached so far, across every world. Entries are never removed. */
    public static int cachedRegionIds() {
        int n = 0;
        for (Map<Long, String> m : REGION_ID_CACHE.values()) n += m.size();
        return n;
    }

    private class_3218 findWorld(String worldId) {
        if (server == null) return null;
        // Matches worldId against each world's id string. Returns null when none matches or the
        // server is not set.
        for (class_3218 w : server.method_3738()) {
            if (w.method_27983().method_29177().toString().equals(worldId)) return w;
        }
        return null;
    }

    /** Resolve a world id to its world, or null. */
    public class_3218 getWorld(String worldId) {
        return findWorld(worldId);
    }

    // ---- queries -----------------------------------------------------------

    public RegionExecutor getExecutor(RegionKey key) {
        return executors.get(key.id());
    }

    /** Executor for a region id, or null if the id is null or has no executor. */
    public RegionExecutor getExecutor(String regionId) {
        return regionId == null ? null : executors.get(regionId);
    }

    public boolean isChunkOwned(String worldId, class_1923 pos) {
        if (!started) return false;
        RegionExecutor ex = executors.get(resolveRegionId(worldId, pos));
        // Requires the chunk itself to be owned, not only that its region has an executor.
        return ex != null && ex.getOwnedChunks().contains(pos);
    }

    /** Live view of all active executors. */
    public Collection<RegionExecutor> getExecutors() {
        // Backed by the map, so it reflects later adds and removes.
        return executors.values();
    }

    public int getActiveRegionCount() {
        return executors.size();
    }

    public boolean isStarted() { return started; }
}
