package net.callevia.core.region;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1408;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.callevia.api.config.Props;
import net.callevia.api.region.RegionKey;
import net.callevia.core.mixin.ServerWorldSpawnCancelInvoker;
import net.callevia.core.version.McVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity half of region ticking: offloads entity ticks (including passenger handling) to each
 * region's executor thread.
 *
 * <p>Once per tick the coordinator scans all entities, groups the offloadable ones by owning region
 * and publishes an immutable routing snapshot; each region's executor then ticks its group in
 * {@link #run}. A per-entity vanilla check ({@link McVersion#shouldSkipTick}) keeps an entity from
 * being ticked twice.
 */
public final class RegionEntityTick {
    public static volatile boolean ENABLED = false;

    /**
     * Per-region offload cap. A region with more candidates than this falls back to vanilla
     * ticking for the tick. A value of zero or less disables the cap.
     */
    public static volatile int MAX_OFFLOAD_PER_REGION =
            Props.getInt("maxOffloadPerRegion", 5000);

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionEntityTick");
    private static final int LOG_BUDGET_PER_REGION = 5;

    /** The per-tick routing snapshot, swapped wholesale. All maps immutable once published. */
    private record Snapshot(
            Map<String, List<class_1297>> perRegion,
            Map<UUID, String> tickOwner,
            LongSet ownedChunks) {}

    private static volatile Snapshot SNAPSHOT = new Snapshot(Map.of(), Map.of(), LongSets.EMPTY_SET);

    private static final AtomicLong TICKED = new AtomicLong();
    private static final AtomicLong SUPPRESSED = new AtomicLong();
    private static final AtomicLong ERRORS = new AtomicLong();
    private static final AtomicLong NOT_ENTITY_TICKING = new AtomicLong();

    /**
     * The entity-ticking gate: an entity that is not in vanilla's entity tick list stays with
     * vanilla. Only the {@code unsafeNoEntityTickingGate} property turns it off.
     */
    public static final boolean ENTITY_TICKING_GATE = !Props.getBoolean("unsafeNoEntityTickingGate");

    /** Offloadable entities found outside vanilla's entity tick list. */
    public static long notEntityTickingCount() {
        return NOT_ENTITY_TICKING.get();
    }

    /** Fellback accounting. Cap-fallbacks and governor-fallbacks are counted separately;
     * {@link #fellBackCount} is their sum. */
    private static final AtomicLong FELL_BACK_CAP = new AtomicLong();
    private static final AtomicLong FELL_BACK_GOVERNOR = new AtomicLong();
    private static volatile int lastFellBackRegions = 0;

    /** Bulk-offload gate: when at least {@link #MIN_SCANNED_TO_GATE} entities were scanned but
     * less than {@link #MIN_PUBLISH_PERCENT} percent of them could be published, publish nothing
     * and stay dormant for {@link #REPROBE_TICKS} ticks before scanning again. */
    private static final int MIN_SCANNED_TO_GATE = Props.getInt("offloadGateMinEntities", 512);
    private static final int MIN_PUBLISH_PERCENT = Props.getInt("minOffloadPercent", 10);
    /** Half-open trial allowance: a region the governor wants to trial publishes at most this
     * many entities for the tick, so the governor can observe its load again. */
    private static final int HALF_OPEN_TRIAL =
            Props.getInt("halfOpenTrialEntities", 256);
    private static final int REPROBE_TICKS = Props.getInt("offloadReprobeTicks", 100);
    /**
     * A plain int, because only buildAndPublish reads or writes it.
     */
    private static int dormantFor = 0;
    private static final AtomicLong DORMANT_TICKS = new AtomicLong();
    private static volatile int lastPublished = 0;
    private static volatile int lastScanned = 0;

    /** Ticks the bulk-offload gate held us dormant. */
    public static long dormantTicks() { return DORMANT_TICKS.get(); }
    /** Entities published as offloaded by the last build, and entities scanned by it. */
    public static int lastPublished() { return lastPublished; }
    public static int lastScanned() { return lastScanned; }

    /** Whether the current snapshot offloads any entity. */
    private static volatile boolean ANY_OFFLOADED = false;

    public static final boolean DEAD_GUARDS = Props.getBoolean("deadGuards");
    public static boolean anyOffloaded() { return ANY_OFFLOADED; }

    /** One reference swap wipes the whole per-tick outcome, so the gate paths publish EMPTY. */
    private static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of(), LongSets.EMPTY_SET);
    /** Shared dormant-tick teardown: publish no partitions and an empty snapshot. */
    private static void publishNothing() {
        RegionParallelTick.publish(Map.of());
        SNAPSHOT = EMPTY;
        ANY_OFFLOADED = false;
        lastFellBackRegions = 0;
        // This is also called by the gate path, so the tick that enters dormancy is counted too.
        DORMANT_TICKS.incrementAndGet();
    }

    /** Per-region warning budget for swallowed tick errors. */
    private static final Map<String, AtomicInteger> LOG_BUDGET = new ConcurrentHashMap<>();

    private RegionEntityTick() {}

    /**
     * Runs on the coordinator thread: builds the per-region entity groups from a single pass over
     * all entities and publishes them as the routing snapshot. Entities of regions without a
     * running executor stay with vanilla.
     */
    public static void buildAndPublish(MinecraftServer server) {
        if (!ENABLED) return;

        // The dormant path skips the scan, so lastPublished and lastScanned keep the last build's
        // values.
        if (dormantFor > 0) {
            dormantFor--;
            // Keep the governor's clock advancing while dormant.
            RegionLoadGovernor.advanceClock();
            publishNothing();
            return;
        }

        int scanned = 0;
        int idleWorlds = 0;
        // Candidates grouped by region id.
        Map<String, List<class_1297>> perRegion = new HashMap<>();
        // Governor breaker verdict per region, asked once per build.
        Map<String, Boolean> breakerOpen = new HashMap<>();
        long fellBackEarly = 0;
        for (class_3218 world : server.method_3738()) {
            // Idle worlds add nothing to scanned, so they never weigh on the bulk-offload gate.
            if (McVersion.worldIsIdle(world)) { idleWorlds++; continue; } // idle-world fast path.
            String worldId = world.method_27983().method_29177().toString();
            for (class_1297 entity : world.method_27909()) {
                if (entity.method_31481()) continue;
                scanned++;
                // Never offloaded; run() re-checks shouldSkipTick per tick.
                if (entity.method_5817() || entity instanceof class_3222
                        || !McVersion.chunkTicksEntities(world, entity)) continue;
                // Entity-ticking gate: entities outside vanilla's tick list stay vanilla's.
                if (!McVersion.inVanillaTickList(world, entity)) {
                    NOT_ENTITY_TICKING.incrementAndGet();
                    if (ENTITY_TICKING_GATE) continue;
                }
                if (!RegionEntitySafety.mayOffload(entity)) continue;
                String region = RegionManager.INSTANCE.resolveRegionId(worldId, entity.method_31476());
                RegionExecutor ex = RegionManager.INSTANCE.getExecutor(RegionKey.of(region));
                if (ex == null || !ex.isRunning()) continue;           // unowned: stays on vanilla
                // The verdict is cached, so shouldFallBack runs at most once per region per build
                // and all of a region's entities share it. Such regions never reach perRegion, so
                // the cap path never counts them as well.
                if (breakerOpen.computeIfAbsent(region,
                        RegionLoadGovernor::shouldFallBack)) {
                    FELL_BACK_GOVERNOR.incrementAndGet(); fellBackEarly++;
                    continue;           // don't publish into an open breaker
                }
                perRegion.computeIfAbsent(region, k -> new ArrayList<>()).add(entity);
            }
        }
        // The cap is read once, so one build applies a single cap even if the field changes
        // meanwhile.
        int cap = MAX_OFFLOAD_PER_REGION;
        Map<String, List<class_1297>> immutable = new HashMap<>();
        Map<UUID, String> tickOwner = new HashMap<>();
        Map<String, List<String>> partitionsOf = new HashMap<>();
        long fellBack = 0;
        int fellBackRegions = 0;
        boolean trialTick = false;
        for (Map.Entry<String, List<class_1297>> e : perRegion.entrySet()) {
            List<class_1297> list = e.getValue();
            // Half-open trial: truncate to the trial allowance and tell the governor by how much.
            if (RegionLoadGovernor.wantsTrial(e.getKey())) {
                if (list.size() > HALF_OPEN_TRIAL) {
                    RegionLoadGovernor.noteTrialScale(
                            e.getKey(), (list.size() + HALF_OPEN_TRIAL - 1) / HALF_OPEN_TRIAL);
                    // Entities past the allowance are neither published nor counted as fell back,
                    // so vanilla ticks them this tick.
                    list = list.subList(0, HALF_OPEN_TRIAL);
                }
                trialTick = true; // a trial tick bypasses the bulk-offload gate
            }
            // This check comes after trial truncation, so a trial region never exceeds a cap of at
            // least HALF_OPEN_TRIAL. The whole region falls back, not just the excess, and every
            // one of its entities is counted.
            if (cap > 0 && list.size() > cap) {
                FELL_BACK_CAP.addAndGet(list.size());
                fellBack += list.size(); fellBackRegions++;
                continue; // overload fallback: vanilla ticks these
            }
            Map<String, List<class_1297>> parts = RegionParallelTick.partition(e.getKey(), list);
            if (parts != null) {
                // Partitioned region: each entity is owned by its partition id.
                List<String> ids = new ArrayList<>(parts.keySet());
                partitionsOf.put(e.getKey(), ids);
                for (Map.Entry<String, List<class_1297>> pe : parts.entrySet()) {
                    // These are copies, so later changes to the working lists never reach snapshot
                    // readers.
                    immutable.put(pe.getKey(), List.copyOf(pe.getValue()));
                    // Partitioned entities are owned by their partition id, so tickOwnerOf returns
                    // that id rather than the region id.
                    for (class_1297 ent : pe.getValue()) tickOwner.put(ent.method_5667(), pe.getKey());
                }
                continue;
            }
            immutable.put(e.getKey(), List.copyOf(list));
            for (class_1297 ent : list) tickOwner.put(ent.method_5667(), e.getKey());
        }
        if (idleWorlds > 0) IDLE_WORLDS_SKIPPED.addAndGet(idleWorlds);
        int published = 0;
        for (List<class_1297> l : immutable.values()) published += l.size();
        lastPublished = published; lastScanned = scanned;
        // Bulk-offload gate; a trial tick is exempt so the governor gets its probe.
        if (!trialTick && scanned >= MIN_SCANNED_TO_GATE && published * 100L < (long) scanned * MIN_PUBLISH_PERCENT) {
            // With a value of 100, this call and the next 100 each publish nothing, so
            // DORMANT_TICKS grows by 101 before the next scan.
            dormantFor = REPROBE_TICKS;
            publishNothing();
            return;
        }
        RegionParallelTick.publish(partitionsOf);
        // Chunk positions are taken at build time. An entity that moves later keeps its old chunk
        // here until the next build.
        LongOpenHashSet owned = new LongOpenHashSet(tickOwner.size());
        for (List<class_1297> l : immutable.values()) {
            for (class_1297 ent : l) owned.add(ent.method_31476().method_8324());
        }
        // One volatile write publishes all three maps together. Nothing else references the
        // wrapped maps after this method.
        SNAPSHOT = new Snapshot(Collections.unmodifiableMap(immutable),
                Collections.unmodifiableMap(tickOwner), LongSets.unmodifiable(owned));
        ANY_OFFLOADED = !tickOwner.isEmpty();
        // Regions rejected early by an open breaker count as fell back too.
        if (fellBackEarly > 0) {
            // Each region with an open breaker counts once, however many entities it held.
            fellBackRegions += (int) breakerOpen.values().stream().filter(b -> b).count();
        }
        lastFellBackRegions = fellBackRegions;
    }

    /** Tick one region's candidates on its executor thread. */
    public static int run(class_3218 world, String regionId) {
        // A region split into several partitions is ticked per partition.
        List<String> partitions =
                RegionParallelTick.partitionsOf(regionId);
        // A region with a single partition falls through to the snapshot lookup by regionId below.
        if (partitions != null && partitions.size() > 1) {
            return RegionParallelTick.runPartitioned(
                    world, regionId, partitions);
        }
        List<class_1297> list = SNAPSHOT.perRegion().get(regionId);
        if (list == null || list.isEmpty()) return 0;

        // Pending repaths for this region, applied on this thread.
        long[] repathAt = RegionNavigationRepathQueue.drain(regionId);

        int count = 0;
        for (class_1297 entity : list) {
            // The entity may have been removed since the build.
            if (entity.method_31481()) continue;
            if (repathAt.length > 0 && entity instanceof class_1308 mob) {
                applyPendingRepaths(mob, repathAt);
            }
            RegionEntityProbation.entering(entity.method_5864());
            // Only Exception is caught. An Error leaves run, and the finally block still calls
            // leaving().
            try {
                if (((ServerWorldSpawnCancelInvoker) world)
                        .threadcore$shouldCancelSpawn(entity)) {
                    // Cancelled, skipped and vehicle-held entities all count, so the return value
                    // is entities handled, not entities ticked.
                    entity.method_31472(); count++; continue;
                }
                // The per-entity vanilla check.
                if (McVersion.shouldSkipTick(world, entity)) { count++; continue; }
                entity.method_5982();
                if (entity.method_31481()) { count++; continue; }
                class_1297 vehicle = entity.method_5854();
                if (vehicle != null) {
                    // A passenger whose vehicle is removed or fails method_5626 is detached with
                    // method_5848 and ticked on its own. Otherwise it is counted but not ticked
                    // here.
                    if (vehicle.method_31481() || !vehicle.method_5626(entity)) { entity.method_5848(); }
                    else { count++; continue; }
                }
                world.method_18762(entity);
                count++;
            } catch (Exception e) {
                // Swallowed: the entity type is demoted and the error counted; warnings are
                // budgeted per region.
                ERRORS.incrementAndGet();
                RegionEntityProbation.demote(entity.method_5864(),
                        "threw on a region thread: " + e);
                AtomicInteger budget = LOG_BUDGET.computeIfAbsent(regionId, k -> new AtomicInteger(LOG_BUDGET_PER_REGION));
                // The budget starts at 5, so values 5 through 1 pass and a region logs five
                // warnings. Later errors only drive the counter further below zero.
                if (budget.getAndDecrement() > 0) {
                    // There are four placeholders and five arguments. SLF4J treats the trailing
                    // exception as the throwable and logs its stack trace.
                    LOGGER.warn("[Threadcore/RegionEntityTick] region {} swallowed a cross-region tick error on {} ({}). "
                                    + "Further errors in this region are counted only (total so far {}). This is the "
                                    + "unprotected cross-region read surface (H2) \u2014 expected until the region-safe read model lands.",
                            regionId, entity.method_5864(), e.toString(), ERRORS.get(), e);
                }
            } finally {
                // Covers the early `continue`s too.
                RegionEntityProbation.leaving();
            }
        }
        if (count > 0) TICKED.addAndGet(count);
        return count;
    }

    /** Recompute the mob's path if it is affected by one of the recorded positions.
     * Whole-method guard: a repath must never break the entity tick. */
    private static void applyPendingRepaths(class_1308 mob, long[] positions) {
        // Catches Throwable, Errors included, unlike the Exception handler in run.
        try {
            class_1408 navigation = mob.method_5942();
            for (long packed : positions) {
                RegionNavigationRepathQueue.countEvaluated();
                if (navigation.method_18053(class_2338.method_10092(packed))) {
                    navigation.method_6356();
                    RegionNavigationRepathQueue.countRepath();
                    // Stops at the first affected position, so countEvaluated counts only the
                    // positions up to the hit.
                    return; // one recompute per tick
                }
            }
        } catch (Throwable ignored) { // never break the entity tick over a repath
        }
    }

    /**
     * Whether a region ticks {@code entityId} this tick, so the vanilla tick must be suppressed.
     * Counts each suppression.
     */
    public static boolean isRegionTicked(UUID entityId) {
        // Fast path: skip the map probe when nothing is offloaded.
        if (!ENABLED || !ANY_OFFLOADED) return false;
        boolean hit = SNAPSHOT.tickOwner().containsKey(entityId);
        // Every true result counts, so asking twice about the same entity counts twice.
        if (hit) SUPPRESSED.incrementAndGet();
        return hit;
    }

    /**
     * The region that currently owns ticking {@code entityId}, or {@code null} when no region
     * claims it.
     */
    public static String tickOwnerOf(UUID entityId) {
        if (!ENABLED || !ANY_OFFLOADED) return null;
        return SNAPSHOT.tickOwner().get(entityId);
    }

    /** Tear the published snapshot down. */
    public static void clearSnapshot() {
        // Leaves the published partitions and lastFellBackRegions as they are.
        SNAPSHOT = EMPTY; ANY_OFFLOADED = false;
    }

    /** Offloaded entities currently in {@code chunkPos}. */
    public static int ownedEntitiesInChunk(long chunkPos) {
        if (!ENABLED || !ANY_OFFLOADED) return 0;
        int n = 0;
        // Uses each entity's current chunk, while chunkHasOwnedEntities uses build-time positions,
        // so the two can disagree after an entity moves. This walks every published entity.
        for (List<class_1297> l : SNAPSHOT.perRegion().values())
            for (class_1297 e : l) if (e.method_31476().method_8324() == chunkPos) n++;
        return n;
    }

    /** Whether any region owns an entity in {@code chunkPos}. */
    public static boolean chunkHasOwnedEntities(long chunkPos) {
        if (!ENABLED || !ANY_OFFLOADED) return false;
        return SNAPSHOT.ownedChunks().contains(chunkPos);
    }

    /** Worlds skipped by the idle-world fast path. */
    public static long idleWorldsSkipped() { return IDLE_WORLDS_SKIPPED.get(); }
    private static final AtomicLong IDLE_WORLDS_SKIPPED = new AtomicLong();

    public static long tickedCount() { return TICKED.get(); }
    public static long suppressedCount() { return SUPPRESSED.get(); }
    /** Swallowed region tick errors. */
    public static long errorCount() { return ERRORS.get(); }

    /** Aggregate fell-back accounting: sum of CAP + GOVERNOR. */
    public static long fellBackCount() { return FELL_BACK_CAP.get() + FELL_BACK_GOVERNOR.get(); }
    /** Breakdown: entities that fell back because their region exceeded {@link #MAX_OFFLOAD_PER_REGION}. */
    public static long fellBackCapCount() { return FELL_BACK_CAP.get(); }
    /** Breakdown: entities that fell back because the {@link RegionLoadGovernor}
     * breaker was open. */
    public static long fellBackGovCount() { return FELL_BACK_GOVERNOR.get(); }

    /**
     * Reads the snapshot regardless of ENABLED.
     */
    public static boolean snapshotEmpty() { return SNAPSHOT.perRegion().isEmpty(); }
    public static int lastFellBackRegions() { return lastFellBackRegions; }
}
