package net.callevia.core.region;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4076;
import net.minecraft.server.MinecraftServer;

/**
 * Per-world entity snapshot, built by {@link #buildAndPublish} and read by world id.
 *
 * <p>Each build creates a fresh {@link WorldView} with fresh section buckets and swaps it into
 * {@link #SNAPSHOTS}; a view already published is never mutated, so a reader holds either the
 * previous snapshot or the new one.
 *
 * <p>Each entity's bounding box is captured once at build time via {@code entity.method_5829()}.
 */
public final class RegionEntityQuerySnapshot {

    /** When off, no snapshots are built. */
    public static volatile boolean ENABLED = false;

    /** An entity with its bounding box captured at build time. */
    public record EntityView(class_1297 entity, class_238 box) {}

    /**
     * The maps and lists are filled only before publishing and are not touched afterwards.
     */
    public record WorldView(Long2ObjectMap<List<EntityView>> bySection,
                            List<class_3222> players,
                            Int2ObjectMap<class_1297> byId) {

        /**
         * Visits every cached {@link EntityView} within {@code area}'s section window, expanded by
         * 2 blocks horizontally, 4 below and 0 above.
         */
        public void forEachNearSections(class_238 area, Consumer<EntityView> visitor) {
            final int horizontalExpand = 2;
            final int belowExpand = 4;
            final int aboveExpand = 0;
            int minSX = class_4076.method_32204(area.field_1323 - horizontalExpand);
            int minSY = class_4076.method_32204(area.field_1322 - belowExpand);
            int minSZ = class_4076.method_32204(area.field_1321 - horizontalExpand);
            int maxSX = class_4076.method_32204(area.field_1320 + horizontalExpand);
            int maxSY = class_4076.method_32204(area.field_1325 + aboveExpand);
            int maxSZ = class_4076.method_32204(area.field_1324 + horizontalExpand);
            for (int sx = minSX; sx <= maxSX; sx++) {
                for (int sy = minSY; sy <= maxSY; sy++) {
                    for (int sz = minSZ; sz <= maxSZ; sz++) {
                        // Buckets are keyed by each entity's position, not its box. An entity
                        // whose position lies outside the expanded window is not visited even if
                        // its box reaches into area.
                        List<EntityView> bucket = bySection.get(class_4076.method_18685(sx, sy, sz));
                        if (bucket != null) {
                            // No box test happens here. The visitor gets every entity in the
                            // window and must check the intersection with area itself.
                            for (int i = 0, n = bucket.size(); i < n; i++) visitor.accept(bucket.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by every unknown world, so callers of get() never see null. Its maps are empty and
     * immutable.
     */
    private static final WorldView EMPTY = new WorldView(Long2ObjectMaps.emptyMap(), List.of(),
        Int2ObjectMaps.emptyMap());

    /** Keyed by {@code world.method_27983().method_29177().toString()}. */
    private static final Map<String, WorldView> SNAPSHOTS = new ConcurrentHashMap<>();

    private RegionEntityQuerySnapshot() {}

    public static long sectionKey(double x, double y, double z) {
        return class_4076.method_18685(class_4076.method_32204(x), class_4076.method_32204(y),
            class_4076.method_32204(z));
    }

    /**
     * Builds a fresh snapshot for every world in {@code server} and publishes it, replacing any
     * prior snapshot for the same world. Removed entities are left out.
     */
    public static void buildAndPublish(MinecraftServer server) {
        if (!ENABLED) return;
        // A world no longer in this list keeps its old snapshot until clear().
        for (class_3218 world : server.method_3738()) {
            String worldId = world.method_27983().method_29177().toString();
            // Pre-size from last tick's entity count for this world, with a floor of 256.
            WorldView previous = SNAPSHOTS.get(worldId);
            // With 1000 entities last tick, this pre-sizes byId for 1000 and bySection for 250.
            // With no prior snapshot, it uses 256 and 64.
            int expected = previous == null ? 256 : Math.max(256, previous.byId().size());
            // Per-section buckets are rebuilt fresh each tick rather than updated in place.
            Long2ObjectOpenHashMap<List<EntityView>> bySection = new Long2ObjectOpenHashMap<>(expected / 4);
            Int2ObjectOpenHashMap<class_1297> byId = new Int2ObjectOpenHashMap<>(expected);
            for (class_1297 e : world.method_27909()) {
                if (e.method_31481()) continue;
                EntityView view = new EntityView(e, e.method_5829());
                long key = sectionKey(e.method_23317(), e.method_23318(), e.method_23321());
                List<EntityView> bucket = bySection.get(key);
                if (bucket == null) {
                    bucket = new ArrayList<>(4);
                    bySection.put(key, bucket);
                }
                bucket.add(view);
                // Entities sharing an id keep only the last one seen.
                byId.put(e.method_5628(), e);
            }
            // Published only once fully built, so a reader's get() sees either the old view or
            // this complete one. The player list is copied to an immutable list.
            SNAPSHOTS.put(worldId, new WorldView(bySection, List.copyOf(world.method_18456()), byId));
        }
    }

    public static WorldView get(String worldId) {
        WorldView v = SNAPSHOTS.get(worldId);
        return v == null ? EMPTY : v;
    }

    /** Clears all snapshots. */
    public static void clear() {
        // Afterwards get() returns the empty view, and the next build sizes from the 256 floor.
        SNAPSHOTS.clear();
    }
}
