package net.callevia.core.region;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1266;
import net.minecraft.class_1299;
import net.minecraft.class_1506;
import net.minecraft.class_1538;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.callevia.api.config.Props;
import net.callevia.core.mixin.ServerWorldLightningPosAccessor;
import net.callevia.core.version.McVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weather ticking (lightning rolls) for the chunks a region owns, run on the
 * region's own thread.
 *
 * <h2>Not available on this Minecraft version</h2>
 * {@code -Dthreadcore.regionWeatherTicks=true} only logs a warning: there is no
 * {@code tickIceAndSnow} to call here, so {@link #ENABLED} always resolves to
 * false and weather stays on the main thread.
 */
public final class RegionWeatherTick {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionWeatherTick");
    /**
     * Always false, because resolveEnabled never returns true. The field is volatile, so an
     * assignment from another thread is seen by region threads on their next run.
     */
    public static volatile boolean ENABLED = resolveEnabled();

    private static boolean resolveEnabled() {
        boolean requested = Props.getBoolean("regionWeatherTicks");
        if (requested) {
            LoggerFactory.getLogger("threadcore/RegionWeather")
                    .warn("[Threadcore/RegionWeather] -Dthreadcore.regionWeatherTicks is not available on Minecraft {}: it has no tickIceAndSnow to call. Weather stays on the main thread.",
                            McVersion.TARGET);
        }
        // False whatever the property says. The property only decides whether the warning above is
        // logged.
        return false;
    }

    private static final AtomicLong ICE_SNOW_ROLLS = new AtomicLong();
    private static final AtomicLong LIGHTNING_STRIKES = new AtomicLong();
    private static final AtomicLong CHUNKS_TICKED = new AtomicLong();
    private static final AtomicLong ERRORS = new AtomicLong();

    private RegionWeatherTick() {}

    /**
     * Run the weather roll for every owned chunk of one region.
     * Returns chunks ticked. No-op when disabled, when owned-chunk ticks are
     * not suppressed, or when the world should not tick.
     */
    public static int run(class_3218 world, Iterable<class_1923> ownedChunks) {
        if (!ENABLED) return 0;
        if (!RegionTickSuppression.SUPPRESS_OWNED_CHUNK_TICKS) return 0;
        if (!McVersion.worldShouldTick(world)) return 0;

        int n = 0;
        // Cache rain state — it is uniform across the whole world.
        boolean raining = world.method_8419();
        // Thunder counts only while it is raining. The short-circuit also skips the second world
        // query in dry weather.
        boolean thundering = raining && world.method_8546();

        for (class_1923 cp : ownedChunks) {
            // Chunks with no registry entry are skipped and do not count toward n.
            if (RegionChunkRegistry.get(world, cp.field_9181, cp.field_9180) == null) {
                continue;
            }
            int x = cp.method_8326();
            int z = cp.method_8328();
            try {
                // One draw per chunk per run, with odds of 1 in 100,000 (a draw of 0 out of
                // 0..99,999). No random draw is made unless it is thundering.
                if (thundering && world.field_9229.method_43048(100_000) == 0) {
                    strikeLightning(world, x, z);
                }
                // tickIceAndSnow is not reachable here, so only lightning is rolled.
                n++;
            } catch (Exception e) {
                ERRORS.incrementAndGet();
            }
        }
        CHUNKS_TICKED.addAndGet(n);
        return n;
    }

    private static void strikeLightning(class_3218 world, int x, int z) {
        class_2338 pos = ((ServerWorldLightningPosAccessor) world).threadcore_getLightningPos(
                world.method_8536(x, 0, z, 15));
        // If this check fails, neither a horse nor a bolt is spawned, and LIGHTNING_STRIKES stays
        // unchanged.
        if (!world.method_8520(pos)) {
            return;
        }
        class_1266 difficulty = world.method_8404(pos);
        // The chance scales linearly with the difficulty value. For example, 3.0 × 0.01 gives a 3%
        // chance per strike.
        boolean horseTrap = world.method_8450().method_8355(class_1928.field_19390)
                && world.field_9229.method_43058() < difficulty.method_5457() * 0.01
                && !world.method_8320(pos.method_10074()).method_27852(class_2246.field_27171);
        if (horseTrap) {
            class_1506 horse = class_1299.field_6075.method_5883(world);
            if (horse != null) {
                horse.method_6813(true);
                horse.method_7217(false);
                horse.method_5725(pos, 0.0F, 0.0F);
                world.method_8649(horse);
            }
        }
        class_1538 bolt = class_1299.field_6112.method_5883(world);
        if (bolt != null) {
            bolt.method_29495(class_243.method_24955(pos));
            bolt.method_29498(horseTrap);
            world.method_8649(bolt);
            // Counted only when a bolt entity was actually created.
            LIGHTNING_STRIKES.incrementAndGet();
        }
    }

    public static long iceSnowRolls() { return ICE_SNOW_ROLLS.get(); }
    public static long lightningStrikes() { return LIGHTNING_STRIKES.get(); }
    public static long chunksTicked() { return CHUNKS_TICKED.get(); }
    public static long errorCount() { return ERRORS.get(); }

    /**
     * The four counters are reset one by one. A run on another thread can update some of them
     * between these sets.
     */
    public static void reset() {
        ICE_SNOW_ROLLS.set(0); LIGHTNING_STRIKES.set(0); CHUNKS_TICKED.set(0); ERRORS.set(0);
    }
}
