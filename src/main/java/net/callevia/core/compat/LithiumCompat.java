package net.callevia.core.compat;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1309;
import net.minecraft.class_2586;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3509;
import net.minecraft.class_4153;
import net.minecraft.class_5562;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lithium options that clash with Threadcore's offload.
 *
 * <p>Whether a hazard is live is decided from Lithium's own classes
 * ({@link #HAZARDS}): a marker class that Lithium's mixin adds to the target,
 * never a version number.
 *
 * <p>{@link #applyAutoFixEarly()} writes {@code key=false} for each hazard into
 * {@code lithium.properties}. Lithium has already read that file by then, so
 * the change takes effect on the next restart. Every other Lithium
 * optimisation keeps working.
 */
public final class LithiumCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/LithiumCompat");

    /**
     * One Lithium option Threadcore turns off: its config key, the class the
     * mixin applies to, marker classes the mixin adds to it, why it is turned
     * off, and whether a live hazard keeps offload off.
     */
    private record Hazard(String key, Supplier<Class<?>> target, String[] markers,
                          String why, boolean blocking) {}

    /**
     * The known hazards. A {@code blocking} hazard keeps offload off while it is
     * live; the non-blocking one is only a speed issue. Both kinds are written
     * off by {@link #applyAutoFixEarly()}.
     */
    private static final Hazard[] HAZARDS = {
        new Hazard("mixin.entity.inactive_navigations",
            () -> class_3218.class,
            new String[]{
                "net.caffeinemc.mods.lithium.common.world.ServerWorldExtended",
                "me.jellysquid.mods.lithium.common.world.ServerWorldExtended",
            },
            "keeps a fastutil set of pathing mobs, mutated when a path starts or "
                + "stops and iterated on the main thread. Threadcore ticks navigation "
                + "on region threads, so those collide and the iterator throws. "
                + "Measured 2026-09-02: hard crash in 3 runs out of 4.",
            true),
        new Hazard("mixin.ai.poi",
            () -> class_4153.class,
            new String[]{
                "net.caffeinemc.mods.lithium.common.world.interests.PointOfInterestStorageExtended",
                "me.jellysquid.mods.lithium.common.world.interests.PointOfInterestStorageExtended",
            },
            "replaces the point-of-interest query path with its own spliterator, "
                + "which bypasses Threadcore's PointOfInterestRegionGuardMixin "
                + "entirely -- the guard simply stops being on the path. Villager "
                + "brains then read a shared POI structure from several region "
                + "threads at once. Measured 2026-09-08 on a 335-mod pack: "
                + "ArrayIndexOutOfBoundsException 'Index -1 out of bounds for length "
                + "129' inside SphereChunkOrderedPoiSetSpliterator, minecraft:villager "
                + "demoted, and the region barrier timed out and held -- so offload "
                + "silently did nothing for the rest of the run.",
            true),
        new Hazard("mixin.chunk.entity_class_groups",
            () -> class_3509.class,
            new String[]{
                "net.caffeinemc.mods.lithium.common.world.chunk.ClassGroupFilterableList",
                "me.jellysquid.mods.lithium.common.world.chunk.ClassGroupFilterableList",
            },
            "adds a fastutil Reference2ReferenceArrayMap to every TypeFilterableList, "
                + "keyed by entity class group. add() iterates that map entry by entry, "
                + "and the read path (getAllOfGroupType -> createAllOfGroupType) PUTS "
                + "into the same map to memoise a group it has not seen. An array map "
                + "growing under an iterator hands the iterator a null key, and the "
                + "next call on it throws. Under Threadcore a region thread queries a "
                + "section while the main thread drains RegionEntityIndexQueue into "
                + "add(), so both happen at once. Measured 2026-09-08: "
                + "NullPointerException 'EntityClassGroup.contains(Entity) because "
                + "entityClassGroup is null' at ClassInstanceMultiMapMixin.add, twice "
                + "in about 35 server runs, each time a hard crash of the server tick "
                + "loop (ISSUE-39).",
            true),
        new Hazard("mixin.world.block_entity_ticking.world_border",
            LithiumCompat::directBlockEntityTickInvoker,
            new String[]{
                "net.caffeinemc.mods.lithium.common.world.listeners.WorldBorderListenerOnce",
                "me.jellysquid.mods.lithium.common.world.listeners.WorldBorderListenerOnce",
            },
            "caches 'is this block entity inside the world border' by registering a "
                + "listener in a WeakHashMap on the world border, the first time each "
                + "block entity ticks. Block entities Threadcore ticks on region threads "
                + "do that concurrently with the main thread; the map is corrupted and "
                + "put() then loops forever. Measured 2026-09-16 on the owner's 1.20.1 "
                + "server copy: the server thread hung in WorldBorderListenerOnceMulti.add "
                + "until the watchdog killed the server (ISSUE-46).",
            true),
        new Hazard("mixin.entity.collisions.unpushable_cramming",
            () -> class_1309.class,
            new String[]{
                "net.caffeinemc.mods.lithium.common.entity.pushable.BlockCachingEntity",
                "net.caffeinemc.mods.lithium.common.world.WorldHelper",
            },
            "redirects getOtherPushableEntities, the entity-cramming query. With "
                + "Threadcore's entity-tick injection present that query becomes "
                + "about twice as expensive: measured 2026-09-08 on 4000 entities in "
                + "one region, it went from 11.5% to 25.1% of server-thread time and "
                + "was the ENTIRE dense-load regression. Turning it off puts dense "
                + "load at parity (0.99x, from 0.81x) and improves spread load as "
                + "well (4.14x, from 3.55x), so it is written off by default for "
                + "Threadcore servers. It is a speed interaction, not a safety one, "
                + "so it never blocks: -Dthreadcore.noLithiumAutoFix=true keeps "
                + "Lithium's version.",
            false),
    };

    private static final boolean AUTO_FIX = !Props.getBoolean("noLithiumAutoFix");

    /** Set if this launch wrote the config, so {@link #reportHazard()} can say
     *  "fixed for next time" instead of making someone go and find Lithium's folder. */
    private static volatile boolean wroteConfig = false;

    private LithiumCompat() {}

    public enum Status {
        /** Lithium is not installed. */
        NOT_INSTALLED,
        /** Lithium is installed and none of the blocking hazards are live. */
        SAFE,
        /** A blocking hazard is live. */
        HAZARDOUS,
        /** A blocking hazard could not be checked: its target or marker classes did not resolve. */
        UNKNOWN
    }

    /** True when this launch wrote Lithium's config. */
    public static boolean wroteConfig() {
        return wroteConfig;
    }

    /** The blocking hazards that are live. Empty means nothing blocks offload. */
    public static List<Hazard> liveHazards() {
        List<Hazard> live = new ArrayList<>();
        for (Hazard hazard : HAZARDS) {
            if (!hazard.blocking()) continue;
            if (isLive(hazard) == Boolean.TRUE) live.add(hazard);
        }
        return live;
    }

    /**
     * The nested class of {@code class_2818} that implements {@code class_5562}
     * and holds a {@code class_2586} field: the direct block-entity ticker.
     * Found by its shape rather than its name; null if there is none.
     */
    private static Class<?> directBlockEntityTickInvoker() {
        for (Class<?> c : class_2818.class.getDeclaredClasses()) {
            if (!class_5562.class.isAssignableFrom(c)) continue;
            for (Field f : c.getDeclaredFields()) {
                if (class_2586.class.isAssignableFrom(f.getType())) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Is {@code hazard} active in this runtime?
     *
     *  @return {@code TRUE} if a marker class is implemented by the target,
     *          {@code FALSE} if markers resolved but none applies, {@code null}
     *          if the target or every marker failed to resolve. */
    private static Boolean isLive(Hazard hazard) {
        final Class<?> target;
        try {
            target = hazard.target().get();
        } catch (Throwable t) {
            // A missing class throws NoClassDefFoundError, which is not an Exception.
            return null;
        }
        if (target == null) return null;

        boolean sawMarker = false;
        for (String name : hazard.markers()) {
            try {
                // initialize=false: only look the class up, never run its static initialiser.
                Class<?> marker = Class.forName(name, false,
                        LithiumCompat.class.getClassLoader());
                sawMarker = true;
                if (marker.isAssignableFrom(target)) return Boolean.TRUE;
            } catch (Throwable ignored) {
                // Absent here; try the next name.
            }
        }
        // We found Lithium's own classes and the target is not among them: a
        // genuine negative. Only admit ignorance when we could ask nothing at all.
        return sawMarker ? Boolean.FALSE : null;
    }

    public static Status status() {
        if (!FabricLoader.getInstance().isModLoaded("lithium")) {
            return Status.NOT_INSTALLED;
        }
        boolean anyUnknown = false;
        for (Hazard hazard : HAZARDS) {
            if (!hazard.blocking()) continue;
            Boolean live = isLive(hazard);
            if (live == Boolean.TRUE) return Status.HAZARDOUS;
            if (live == null) anyUnknown = true;
        }
        return anyUnknown ? Status.UNKNOWN : Status.SAFE;
    }

    /**
     * Sets every hazard's key to {@code false} in {@code lithium.properties},
     * adding an explanatory block for keys not yet present. Does nothing
     * without Lithium or with {@code -Dthreadcore.noLithiumAutoFix=true}.
     */
    public static void applyAutoFixEarly() {
        if (!FabricLoader.getInstance().isModLoaded("lithium")) return;
        if (!AUTO_FIX) {
            LOGGER.info("[Threadcore/Lithium] auto-fix disabled by -Dthreadcore.noLithiumAutoFix=true.");
            return;
        }

        Path cfg = FabricLoader.getInstance().getConfigDir().resolve("lithium.properties");
        try {
            final List<String> lines = Files.exists(cfg)
                ? new ArrayList<>(Files.readAllLines(cfg, StandardCharsets.UTF_8))
                : new ArrayList<>();

            // A key already set to false is left alone; any other value for it is
            // rewritten to false; a missing key is appended.
            List<String> added = new ArrayList<>();
            for (Hazard hazard : HAZARDS) {
                boolean already = false;
                boolean rewrote = false;
                for (int i = 0; i < lines.size(); i++) {
                    String t = lines.get(i).trim();
                    if (t.startsWith("#") || !t.replace(" ", "").startsWith(hazard.key() + "=")) continue;
                    if (t.replace(" ", "").endsWith("=false")) { already = true; }
                    else { lines.set(i, hazard.key() + "=false"); rewrote = true; }
                }
                if (already && !rewrote) continue;

                if (!rewrote) {
                    lines.add("");
                    lines.add("# ---- added by Threadcore ------------------------------------------------");
                    for (String line : wrap(hazard.why())) lines.add("# " + line);
                    lines.add("# Every other Lithium optimisation keeps working. Remove this line and");
                    lines.add("# Threadcore will refuse to enable offload. Stop Threadcore managing it");
                    lines.add("# with -Dthreadcore.noLithiumAutoFix=true.");
                    lines.add(hazard.key() + "=false");
                }
                added.add(hazard.key());
            }
            if (added.isEmpty()) return;

            Files.write(cfg, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
            wroteConfig = true;

            // Report the written keys in two groups: safety-required and speed-only.
            List<String> mustList = new ArrayList<>();
            List<String> speedList = new ArrayList<>();
            for (Hazard hazard : HAZARDS) {
                if (!added.contains(hazard.key())) continue;
                (hazard.blocking() ? mustList : speedList).add(hazard.key());
            }

            if (!mustList.isEmpty()) {
                LOGGER.warn("[Threadcore/Lithium] wrote {} into {} -- REQUIRED for Threadcore "
                            + "and Lithium to run together safely. Lithium has ALREADY read its "
                            + "config this launch, so this takes effect on the next restart.",
                    mustList, cfg);
            }
            if (!speedList.isEmpty()) {
                LOGGER.warn("[Threadcore/Lithium] wrote {} into {} -- not a safety issue, a SPEED "
                            + "one: with Threadcore armed that optimisation makes dense entity loads "
                            + "about 20% slower rather than faster (measured 0.81x -> 0.99x with it "
                            + "off, and spread load 3.55x -> 4.14x). Keep Lithium's version with "
                            + "-Dthreadcore.noLithiumAutoFix=true.",
                    speedList, cfg);
            }
        } catch (Exception e) {
            LOGGER.error("[Threadcore/Lithium] could not update {}: {}. "
                        + "Set these to false by hand: {}.",
                cfg, e.toString(),
                Arrays.stream(HAZARDS).map(Hazard::key).toList());
        }
    }

    /** Splits {@code text} at spaces into lines of about 74 characters. */
    private static List<String> wrap(String text) {
        final List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() + word.length() > 74) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * Logs the live blocking hazards and how to fix them, for when offload
     * stays off because of them.
     */
    public static void reportHazard() {
        Path cfg = FabricLoader.getInstance()
            .getConfigDir().resolve("lithium.properties");
        final List<Hazard> live = liveHazards();
        LOGGER.error("");
        LOGGER.error("  ===========================================================================");
        LOGGER.error("   THREADCORE IS NOT DOING ANYTHING THIS RUN");
        LOGGER.error("  ===========================================================================");
        LOGGER.error("  {} Lithium optimisation(s) are active that Threadcore cannot run alongside.", live.size());
        LOGGER.error("  Offload stays OFF, so this server runs at vanilla speed.");
        LOGGER.error("");
        for (Hazard hazard : live) {
            LOGGER.error("   * {}", hazard.key());
            for (String line : wrap(hazard.why())) LOGGER.error("       {}", line);
        }
        LOGGER.error("");
        if (wroteConfig) {
            LOGGER.error("  FIXED FOR NEXT TIME. Threadcore has written the required lines into");
            LOGGER.error("      {}", cfg);
            LOGGER.error("  >>> RESTART THE SERVER and Threadcore will arm. <<<");
        } else {
            LOGGER.error("  TO FIX: add these lines to");
            LOGGER.error("      {}", cfg);
            for (Hazard hazard : live) {
                LOGGER.error("      {}=false", hazard.key());
            }
            LOGGER.error("  then restart. Every other Lithium optimisation keeps working.");
        }
        LOGGER.error("");
    }
}
