package net.callevia.core.region;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_5562;
import net.minecraft.server.MinecraftServer;
import net.callevia.core.mixin.WorldChunkBlockEntityAccessor;
import net.callevia.core.version.McVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Region-thread block-entity ticking, split into two steps.
 *
 * <ul>
 *   <li>{@link #buildAndPublish} walks every running {@link RegionExecutor}'s
 *       owned chunks, collects the block-entity tickers that are not removed
 *       and that {@link RegionBlockEntitySafety#mayOffload} accepts, and
 *       publishes them with a single volatile write.</li>
 *   <li>{@link #run} ticks the published tickers of one region. Each tick is
 *       wrapped in its own {@code catch (Exception)} so one failing block
 *       entity is logged (rate-limited per region) and skipped.</li>
 * </ul>
 *
 * <p>Positions that were published are reported by {@link #isSuppressed} so
 * the regular tick can skip them. Everything is gated on {@link #ENABLED}.
 */
public final class RegionBlockEntityTick {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionBlockEntityTick");

    /** Opt-in master switch; off by default. */
    public static volatile boolean ENABLED = false;

    /**
     * Per-region list of tickers, plus a per-world set of the positions being
     * ticked by region threads. Published through {@link #SNAPSHOT}.
     */
    private record Snapshot(
            Map<String, List<class_5562>> perRegion,
            Map<class_1937, LongSet> suppressedPos) {}

    private static volatile Snapshot SNAPSHOT = new Snapshot(Map.of(), Map.of());

    private static final AtomicLong TICKED = new AtomicLong();
    private static final AtomicLong BE_ERRORS = new AtomicLong();
    /** Count reported through {@link #countUninstantiatedLookup()}. */
    private static final AtomicLong UNINSTANTIATED = new AtomicLong();
    private static final Map<String, AtomicInteger> BE_LOG_BUDGET = new ConcurrentHashMap<>();
    /** Tickers skipped because their {@code method_31705()} was null. */
    private static final AtomicLong NULL_POS_INVOKERS = new AtomicLong();
    /** Number of {@link #isSuppressed} queries that hit a region-ticked position. */
    private static final AtomicLong SUPPRESSED = new AtomicLong();

    private RegionBlockEntityTick() {}

    /** True if the current snapshot holds no tickers for any region. */
    public static boolean snapshotEmpty() {
        return SNAPSHOT.perRegion().isEmpty();
    }

    /**
     * Build the per-region ticker snapshot and the per-world suppressed-position
     * set, then publish both.
     *
     * <p>Chunks are looked up through {@link RegionChunkRegistry}. Each ticker
     * that is not removed, has a valid position and passes the safety check is
     * added to its region's list, and its position to the world's set.
     */
    public static void buildAndPublish(MinecraftServer server) {
        if (!ENABLED) return;
        Map<String, List<class_5562>> perRegion = new HashMap<>();
        Map<class_1937, LongSet> suppressed = new HashMap<>();
        for (RegionExecutor ex : RegionManager.INSTANCE.getExecutors()) {
            if (!ex.isRunning()) continue;
            class_1937 world = ex.getWorld();
            // Worlds that should not tick contribute no tickers.
            boolean worldShouldTick = McVersion.worldShouldTick(world);
            List<class_5562> invokers = new ArrayList<>();
            LongSet posSet = suppressed.computeIfAbsent(world, w -> new LongOpenHashSet());
            for (class_1923 cp : ex.getOwnedChunks()) {
                class_2818 chunk = RegionChunkRegistry.get(world, cp.field_9181, cp.field_9180);
                if (chunk == null) continue;
                Map<class_2338, class_5562> map =
                        ((WorldChunkBlockEntityAccessor) (Object) chunk).threadcore_getBlockEntityTickers();
                if (map.isEmpty()) continue;
                if (!worldShouldTick) continue;
                for (class_5562 inv : map.values()) {
                    if (inv.method_31704()) continue;
                    class_2338 invPos = inv.method_31705();
                    if (invPos == null) {
                        // No position to key on; left to the regular tick.
                        NULL_POS_INVOKERS.incrementAndGet();
                        continue;
                    }
                    // Skip positions the world does not accept as valid.
                    if (!world.method_41411(invPos)) continue;
                    class_2338 pos = invPos;
                    // Block entities that are not safe to offload stay on the regular tick.
                    if (!RegionBlockEntitySafety.mayOffload(world, pos, chunk.method_8321(pos))) continue;
                    invokers.add(inv);
                    posSet.add(pos.method_10063());
                }
            }
            if (!invokers.isEmpty()) {
                perRegion.put(ex.getKey().id(), List.copyOf(invokers));
            }
        }
        SNAPSHOT = new Snapshot(Map.copyOf(perRegion), Map.copyOf(suppressed));
    }

    /**
     * Tick every published ticker for {@code regionId} and return how many
     * ticked successfully. Each tick is wrapped in a {@code try/catch} so one
     * failing block entity is logged (at most five times per region) and the
     * next ticker still runs.
     */
    public static int run(String regionId) {
        List<class_5562> invokers = SNAPSHOT.perRegion().get(regionId);
        if (invokers == null || invokers.isEmpty()) return 0;
        int n = 0;
        for (class_5562 inv : invokers) {
            if (inv.method_31704()) continue;   // removed since the snapshot was built
            try {
                inv.method_31703();
                n++;
            } catch (Exception e) {
                long total = BE_ERRORS.incrementAndGet();
                AtomicInteger budget = BE_LOG_BUDGET.computeIfAbsent(
                        regionId, k -> new AtomicInteger(5));
                if (budget.getAndDecrement() > 0) {
                    LOGGER.warn("[Threadcore/RegionBlockEntityTick] region {} swallowed a block-entity tick error at {} (total {}). "
                            + "Further errors in this region are counted only.",
                            regionId, inv.method_31705(), total, e);
                }
            }
        }
        if (n > 0) TICKED.addAndGet(n);
        return n;
    }

    /**
     * Returns true iff {@code pos} is a position published for region ticking
     * in {@code world}, so the regular tick can skip it. Counts each hit.
     */
    public static boolean isSuppressed(class_1937 world, class_2338 pos) {
        boolean hit = isRegionTicked(world, pos);
        if (hit) SUPPRESSED.incrementAndGet();
        return hit;
    }

    /**
     * Returns true iff {@code pos} is in the current snapshot's position set
     * for {@code world}. Always false when {@link #ENABLED} is off.
     */
    public static boolean isRegionTicked(class_1937 world, class_2338 pos) {
        if (!ENABLED) return false;
        LongSet positions = SNAPSHOT.suppressedPos().get(world);
        return positions != null && positions.contains(pos.method_10063());
    }

    public static long nullPosInvokers() { return NULL_POS_INVOKERS.get(); }

    public static long errorCount()     { return BE_ERRORS.get(); }
    public static void countUninstantiatedLookup() { UNINSTANTIATED.incrementAndGet(); }
    public static long uninstantiatedLookups()     { return UNINSTANTIATED.get(); }
    public static long tickedCount()    { return TICKED.get(); }
    public static long suppressedCount() { return SUPPRESSED.get(); }
}
