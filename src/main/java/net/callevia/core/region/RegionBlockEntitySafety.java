package net.callevia.core.region;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1657;
import net.minecraft.class_1700;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2315;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2377;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2589;
import net.minecraft.class_2614;
import net.minecraft.class_3720;
import net.minecraft.class_3723;
import net.minecraft.class_3866;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classifies which block entities are safe to tick on their region's own
 * thread.
 *
 * <p>With {@link #ENABLED} on (the default), a block entity is offloaded only if
 * its exact class is on the built-in allow-list or was registered through
 * {@link #allow(Class)}, no player is within {@link #PLAYER_EXCLUSION_RADIUS}
 * blocks, and no hopper, dispenser or {@code class_1700} entity sits next to it.
 * Hoppers are judged separately by {@link HopperRegionSafety}.
 *
 * <p>{@link #UNSAFE_OFFLOAD_ALL} (property {@code unsafeOffloadAllBlockEntities})
 * skips every check and allows all block entities.
 */
public final class RegionBlockEntitySafety {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionBlockEntitySafety");

    /** Master switch for the safety checks. When off, every block entity is
     *  allowed. */
    public static volatile boolean ENABLED = true;

    /** Escape hatch: skips every check and allows all block entities. */
    public static volatile boolean UNSAFE_OFFLOAD_ALL =
            Props.getBoolean("unsafeOffloadAllBlockEntities");

    /** Distinct branch counters so a diagnostic can tell which gate fired. */
    private static final AtomicLong ALLOWED = new AtomicLong();
    private static final AtomicLong REJECTED_TYPE = new AtomicLong();
    private static final AtomicLong REJECTED_NEIGHBOR = new AtomicLong();
    private static final AtomicLong SCREEN_GATED = new AtomicLong();

    private static final double PLAYER_EXCLUSION_RADIUS = 16.0;
    private static final double PLAYER_EXCLUSION_SQ = PLAYER_EXCLUSION_RADIUS * PLAYER_EXCLUSION_RADIUS;

    private RegionBlockEntitySafety() {}

    /** Returns true if any player in {@code world} is closer than
     *  {@link #PLAYER_EXCLUSION_RADIUS} blocks to the centre of {@code pos}. */
    public static boolean isNearAnyPlayer(class_1937 world, class_2338 pos) {
        for (class_1657 p : world.method_18456()) {
            if (p.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                    pos.method_10260() + 0.5) < PLAYER_EXCLUSION_SQ) return true;
        }
        return false;
    }

    /** Returns true only if the block entity may be ticked on its chunk's
     *  region thread. The cheap checks run before the neighbour and entity
     *  scan. */
    public static boolean mayOffload(class_1937 world, class_2338 pos, class_2586 be) {
        if (UNSAFE_OFFLOAD_ALL) { ALLOWED.incrementAndGet(); return true; }
        if (!ENABLED) { ALLOWED.incrementAndGet(); return true; }  // checks disabled: allow everything
        if (be == null) { REJECTED_TYPE.incrementAndGet(); return false; }
        // Hoppers have their own safety rules.
        if (be instanceof class_2614) {
            if (HopperRegionSafety.mayOffload(world, pos, be)) {
                ALLOWED.incrementAndGet(); return true;
            }
            REJECTED_TYPE.incrementAndGet(); return false;
        }
        // Exact-type allow-list.
        if (!isSelfContained(be.getClass())) { REJECTED_TYPE.incrementAndGet(); return false; }
        // A nearby player keeps the block entity on main.
        if (world != null && isNearAnyPlayer(world, pos)) { SCREEN_GATED.incrementAndGet(); return false; }
        // A neighbouring item mover keeps the block entity on main.
        if (world != null && isReachableByItemMover(world, pos)) {
            REJECTED_NEIGHBOR.incrementAndGet(); return false;
        }
        ALLOWED.incrementAndGet();
        return true;
    }

    /**
     * The exact-type allow-list: the built-in classes plus any class
     * registered through {@link #allow(Class)}. Subclasses do not match.
     */
    public static boolean isSelfContained(Class<?> type) {
        return type == class_3866.class
            || type == class_3720.class
            || type == class_3723.class
            || type == class_2589.class
            || REGISTERED.contains(type);
    }

    /** Classes added by mods through {@link #allow(Class)}. */
    private static final Set<Class<?>> REGISTERED = ConcurrentHashMap.newKeySet();

    /** Register a block-entity class as self-contained. */
    public static void allow(Class<?> blockEntityClass) {
        if (blockEntityClass == null) return;
        REGISTERED.add(blockEntityClass);
        LOGGER.info("[Threadcore/RegionBlockEntitySafety] {} registered as self-contained by a mod.",
                blockEntityClass.getName());
    }

    /**
     * Returns true if a hopper or dispenser block is one of the six neighbours,
     * or if any {@code class_1700} entity is within a one-block margin around
     * {@code pos}.
     */
    public static boolean isReachableByItemMover(class_1937 world, class_2338 pos) {
        for (class_2350 dir : class_2350.values()) {
            class_2248 neighbor = world.method_8320(pos.method_10093(dir)).method_26204();
            if (neighbor instanceof class_2377 || neighbor instanceof class_2315) {
                return true;
            }
        }
        // Any class_1700 entity within a one-block margin.
        class_238 reach = new class_238(
                pos.method_10263() - 1, pos.method_10264() - 1, pos.method_10260() - 1,
                pos.method_10263() + 2, pos.method_10264() + 2, pos.method_10260() + 2);
        return !world.method_8390(class_1700.class, reach, e -> true).isEmpty();
    }

    public static long allowedCount()         { return ALLOWED.get(); }
    public static long rejectedTypeCount()    { return REJECTED_TYPE.get(); }
    public static long rejectedNeighborCount() { return REJECTED_NEIGHBOR.get(); }
    public static long screenGatedCount()     { return SCREEN_GATED.get(); }
    /** Aggregate: types + neighbours (excludes the player gate). */
    public static long rejectedCount()        { return REJECTED_TYPE.get() + REJECTED_NEIGHBOR.get(); }

    /** Resets all counters. */
    public static void resetCounters() {
        ALLOWED.set(0); REJECTED_TYPE.set(0); REJECTED_NEIGHBOR.set(0);
        SCREEN_GATED.set(0);
    }
}
