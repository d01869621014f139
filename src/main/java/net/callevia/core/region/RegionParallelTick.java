package net.callevia.core.region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.thread.ThreadContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RegionParallelTick {
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionParallel");

    public static volatile boolean ENABLED = net.callevia.api.config.Props.getBoolean("regionParallel");
    public static volatile int MIN_ENTITIES = net.callevia.api.config.Props.getInt("parallelMinEntities", 400);
    /** Partitioning only makes sense across several chunks of entities (a cluster, not one loaded chunk). */
    public static volatile int MIN_CHUNKS = net.callevia.api.config.Props.getInt("parallelMinChunks", 8);
    /** Sub-regions per region; entities are bucketed by chunk. */
    public static volatile int PARTITIONS = net.callevia.api.config.Props.getInt("parallelPartitions", Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)));

    /** Partition suffix appended to the region id, followed by the partition index. */
    public static final String PART = "#p";

    private static final AtomicLong REGIONS_SPLIT = new AtomicLong();
    private static final AtomicLong PARTITIONS_RUN = new AtomicLong();
    private static final AtomicLong ENTITIES_PARALLEL = new AtomicLong();

    private static volatile Map<String, List<String>> PARTITIONS_OF = Map.of();
    private static volatile ExecutorService POOL;

    private RegionParallelTick() {}

    /**
     * Splits a region's entities into per-chunk sub-region buckets, or returns {@code null} if the
     * region should not be split.
     */
    public static Map<String, List<class_1297>> partition(String regionId, List<class_1297> entities) {
        if (!ENABLED || entities.size() < MIN_ENTITIES) return null;
        if (!RegionLoadGovernor.isHot(regionId)) return null; // cold regions skip fork-join overhead
        // Uses at least two parts even if the setting is 0 or 1.
        int parts = Math.max(2, PARTITIONS);
        Map<Long, List<class_1297>> byChunk = new HashMap<>();
        for (class_1297 e : entities) {
            // The arithmetic shift floors toward negative infinity, so block x 37 is chunk 2 and x
            // -1 is chunk -1.
            long key = class_1923.method_8331(e.method_24515().method_10263() >> 4, e.method_24515().method_10260() >> 4);
            byChunk.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
        }
        if (byChunk.size() < MIN_CHUNKS) return null; // entities bunched in too few chunks to split usefully
        Map<String, List<class_1297>> out = new LinkedHashMap<>();
        for (var e : byChunk.entrySet()) {
            // floorMod keeps a negative hash in range, e.g. hash -5 with 4 parts gives 3. A given
            // chunk always lands in the same partition while the part count stays the same.
            int p = Math.floorMod(Long.hashCode(e.getKey()), parts);
            out.computeIfAbsent(regionId + PART + p, k -> new ArrayList<>()).addAll(e.getValue());
        }
        if (out.size() < 2) return null; // everything hashed into one partition — pure overhead
        return out;
    }

    /** Publishes the split map; readers get an immutable snapshot. */
    public static void publish(Map<String, List<String>> partitionsOf) {
        // A null map publishes an empty one. The copy means later changes to the caller's map are
        // not seen by readers.
        PARTITIONS_OF = partitionsOf == null ? Map.of() : Map.copyOf(partitionsOf);
    }

    /** Sub-region ids of {@code regionId}, or null if it wasn't split. */
    public static List<String> partitionsOf(String regionId) { return PARTITIONS_OF.get(regionId); }

    /** Tick {@code partitions} concurrently (first one on this thread), then join. Returns entities ticked. */
    public static int runPartitioned(class_3218 world, String regionId, List<String> partitions) {
        ExecutorService pool = pool();
        int n = partitions.size();
        // Partition 0 runs on this thread, so only n - 1 workers count down. The list must be
        // non-empty: with none, the latch gets a negative count and throws.
        CountDownLatch done = new CountDownLatch(n - 1);
        AtomicInteger ticked = new AtomicInteger();
        for (int i = 1; i < n; i++) {
            String pid = partitions.get(i);
            pool.execute(() -> {
                ThreadContextHolder.set(ThreadDomain.REGION);
                ThreadContextHolder.setRegionId(pid);
                try {
                    ticked.addAndGet(RegionEntityTick.run(world, pid));
                } catch (Throwable t) {
                    // One partition throwing mustn't kill the others or the join.
                    LOGGER.warn("[Threadcore/RegionParallel] partition {} threw: {}", pid, t.toString());
                } finally {
                    // Pool threads are reused, so the region id is cleared after every partition,
                    // even one that threw. Without this, the next task on the thread would inherit
                    // a stale id.
                    ThreadContextHolder.setRegionId(null);
                    done.countDown();
                }
            });
        }
        // Partition 0 on the calling thread (so we don't sit idle), preserving its context.
        String own = partitions.get(0);
        // Saves the caller's own region id so it can be restored once partition 0 has run.
        String restore = ThreadContextHolder.regionId();
        try {
            ThreadContextHolder.setRegionId(own);
            ticked.addAndGet(RegionEntityTick.run(world, own));
        } finally {
            ThreadContextHolder.setRegionId(restore);
        }
        // Join, bounded so a partition that never finishes can't stall the caller; past the cap we log a warning.
        try {
            // Capped at 2 seconds. After a timeout, late workers keep running, and their entities
            // are left out of the count returned here and in the counters.
            if (!done.await(2, java.util.concurrent.TimeUnit.SECONDS)) {
                LOGGER.warn("[Threadcore/RegionParallel] region {} timed out waiting for partitions; some entities missed a tick.", regionId);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        REGIONS_SPLIT.incrementAndGet();
        PARTITIONS_RUN.addAndGet(n);
        ENTITIES_PARALLEL.addAndGet(ticked.get());
        return ticked.get();
    }

    private static ExecutorService pool() {
        ExecutorService p = POOL;
        if (p != null) return p;
        synchronized (RegionParallelTick.class) {
            if (POOL == null) {
                AtomicInteger idx = new AtomicInteger();
                // The pool size is fixed here. Changing PARTITIONS later does not resize an
                // existing pool.
                POOL = Executors.newFixedThreadPool(Math.max(2, PARTITIONS), r -> {
                    Thread t = new Thread(r, "threadcore-region-part-" + idx.getAndIncrement());
                    t.setDaemon(true);
                    return t;
                });
            }
            return POOL;
        }
    }

    public static long regionsSplit() { return REGIONS_SPLIT.get(); }
    public static long partitionsRun() { return PARTITIONS_RUN.get(); }
    public static long entitiesParallel() { return ENTITIES_PARALLEL.get(); }

    /** Shuts the partition pool down. */
    public static void shutdown() {
        ExecutorService p = POOL;
        // Cleared before shutting down, so the next pool() call builds a fresh pool.
        POOL = null;
        if (p != null) p.shutdownNow();
    }
}
