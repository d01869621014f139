/*
 * Drives one region's tick. Each call is timed by TickProfiler and can hand preprocessing of the
 * region's snapshot to AsyncPreprocessor, and every 200th tick logs the snapshot and queue sizes.
 * When the spawn scan is on, the async task writes its column count into a volatile field that the
 * periodic log reads.
 */
package net.callevia.core.region;

import net.callevia.api.profiler.TickProfiler;
import net.callevia.api.region.RegionKey;
import net.callevia.core.async.AsyncPreprocessor;
import net.callevia.core.async.SpawnCandidateScan;
import net.callevia.core.snapshot.SnapshotService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RegionTickLoop {
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionTickLoop");

    private final RegionKey key;
    private long tickCount = 0;

    /** Submits per-region preprocessing to the async pool on each tick. */
    public static volatile boolean TICK_ASYNC_PREPROCESSING =
        net.callevia.api.config.Props.getBoolean("asyncSpawnScan");
    /** Runs the spawn-candidate scan instead of the no-op preprocessing task. */
    public static volatile boolean ASYNC_SPAWN_SCAN = TICK_ASYNC_PREPROCESSING;
    /**
     * Stays -1 until the first scan task finishes; it is volatile because the async pool writes it
     * and tick reads it.
     */
    private volatile int lastSpawnCandidates = -1;

    public RegionTickLoop(RegionKey key) {
        this.key = key;
    }

    public void tick() {
        TickProfiler.start(key.id());
        // The finally block closes the profiler section even if submission throws.
        try {
            if (TICK_ASYNC_PREPROCESSING) {
                submitAsyncPreprocessing();
            }
        } finally {
            TickProfiler.end(key.id());
        }

        tickCount++;
        // The counter is incremented before this check, so logs fire on ticks 200, 400 and so on,
        // and never on tick 0.
        if (tickCount % 200 == 0) {
            SnapshotService.RegionSnapshot snap = SnapshotService.INSTANCE.getSnapshot(key);
            int sc = snap != null ? snap.chunkCount() : 0;
            LOGGER.debug("[Threadcore/RegionTickLoop] Region {} — tick #{} | snapshot chunks: {} | async queue: {}",
                key, tickCount, sc, AsyncPreprocessor.INSTANCE.getQueueSize());
            if (ASYNC_SPAWN_SCAN && lastSpawnCandidates >= 0) {
                LOGGER.info("[Threadcore/AsyncScan] Region {} — {} spawn-candidate columns (computed on ASYNC thread)", key, lastSpawnCandidates);
            }
        }
    }

    private void submitAsyncPreprocessing() {
        SnapshotService.RegionSnapshot snap = SnapshotService.INSTANCE.getSnapshot(key);
        // No task is submitted for a missing or empty snapshot, so lastSpawnCandidates keeps its
        // previous value.
        if (snap == null || snap.chunkCount() == 0) return;
        if (ASYNC_SPAWN_SCAN) {
            // Scan runs on the async pool against the snapshot; the result is only reported in tick().
            AsyncPreprocessor.INSTANCE.submit(key, () -> lastSpawnCandidates = SpawnCandidateScan.scan(snap));
        } else {
            // Otherwise a no-op task that only traces.
            AsyncPreprocessor.INSTANCE.submit(key, () -> {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("[Threadcore/Async] Region {} preprocessing: {} chunks", key.id(), snap.chunkCount());
                }
            });
        }
    }

    public long getTickCount() {
        return tickCount;
    }
}
