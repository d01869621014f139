package net.callevia.core.region;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2315;
import net.minecraft.class_2325;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2377;
import net.minecraft.class_2586;
import net.minecraft.class_2614;
import net.callevia.api.config.Props;
import net.callevia.api.math.ChunkVec;

/**
 * Gate for letting a hopper block entity be offloaded to a region thread.
 *
 * <p>A hopper is only offloaded when its item-transfer neighbourhood — the block
 * above it, the block it faces, and every item-moving neighbour — lies in its own
 * region. Anything that cannot be resolved fails closed. A hopper that reaches
 * across a region border is never offloaded.
 *
 * <p>With {@link #ENABLED} false, no hopper is offloaded.
 */
public final class HopperRegionSafety {

    /** Master switch — default OFF; enabled by the {@code regionHoppers} property. */
    public static volatile boolean ENABLED =
            Props.getBoolean("regionHoppers");

    private static final AtomicLong ALLOWED = new AtomicLong();
    private static final AtomicLong REJECTED_SPAN = new AtomicLong();
    private static final AtomicLong REJECTED_MOVER = new AtomicLong();

    private HopperRegionSafety() {}

    /**
     * True iff {@code be} is a hopper whose item-transfer neighbourhood lies in one
     * region.
     */
    public static boolean mayOffload(final class_1937 world, final class_2338 pos,
                                     final class_2586 be) {
        if (!ENABLED || world == null || !(be instanceof class_2614)) return false;
        final String worldKey = world.method_27983().method_29177().toString();
        final String home = regionOf(worldKey, pos);
        if (home == null) {                                  // unresolvable region — fail closed
            REJECTED_SPAN.incrementAndGet();
            return false;
        }
        // The block above must be in the same region.
        if (!sameRegion(worldKey, home, pos.method_10084())) {
            REJECTED_SPAN.incrementAndGet();
            return false;
        }
        // The block the hopper faces must be in the same region.
        class_2350 facing;
        try {
            facing = world.method_8320(pos).method_11654(class_2377.field_11129);
        } catch (Exception e) {
            REJECTED_SPAN.incrementAndGet();
            return false;
        }
        if (!sameRegion(worldKey, home, pos.method_10093(facing))) {
            REJECTED_SPAN.incrementAndGet();
            return false;
        }
        // Every item-moving neighbour must be in the same region.
        for (class_2350 d : class_2350.values()) {
            class_2338 n = pos.method_10093(d);
            if (isItemMover(world, n) && !sameRegion(worldKey, home, n)) {
                REJECTED_MOVER.incrementAndGet();
                return false;
            }
        }
        ALLOWED.incrementAndGet();
        return true;
    }

    /** True if the block at {@code pos} moves items. If the state can't be read, it
     *  counts as a mover (fail closed). */
    private static boolean isItemMover(class_1937 world, class_2338 pos) {
        try {
            class_2248 block = world.method_8320(pos).method_26204();
            return block instanceof class_2377
                    || block instanceof class_2325
                    || block instanceof class_2315;
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean sameRegion(final String worldKey, final String home,
                                      final class_2338 pos) {
        final String r = regionOf(worldKey, pos);
        return r != null && r.equals(home);
    }

    private static String regionOf(final String worldKey, final class_2338 pos) {
        try {
            class_1923 cp = new class_1923(pos);
            return FixedGridOwnershipResolver
                    .resolve(worldKey, ChunkVec.of(cp.field_9181, cp.field_9180)).id();
        } catch (Exception e) {
            return null;
        }
    }

    /** Audit: hoppers the gate admitted. */
    public static long allowed() { return ALLOWED.get(); }
    public static long rejectedSpan() { return REJECTED_SPAN.get(); }
    public static long rejectedMover() { return REJECTED_MOVER.get(); }
    public static void reset() { ALLOWED.set(0); REJECTED_SPAN.set(0); REJECTED_MOVER.set(0); }
}
