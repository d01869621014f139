package net.callevia.core.region;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Maps every live entity's UUID to the region that owns it. The map is rebuilt
 * by a full scan of all worlds on each {@link #refresh} call, so {@link #ownerOf}
 * stays a plain {@link Map} read.
 */
public final class RegionEntityRegistry {
    public static volatile boolean ENABLED = false;

    private static final Map<UUID, String> OWNER = new ConcurrentHashMap<>();
    private static final AtomicLong MIGRATIONS = new AtomicLong();
    private static final AtomicLong ASSIGNMENTS = new AtomicLong();
    private static volatile int lastEntityCount = 0;
    private static volatile int lastMismatch = 0;

    private RegionEntityRegistry() {}

    /** Scratch set of the UUIDs seen during a refresh, reused between calls. */
    private static final Set<UUID> SEEN = new HashSet<>(4096);

    /**
     * Rebuild the entity->region map from a fresh scan of all live entities
     * across every world, dropping entries for entities no longer present.
     */
    public static void refresh(MinecraftServer server) {
        if (!ENABLED) return;
        Set<UUID> seen = SEEN;
        seen.clear();
        int count = 0;
        for (class_3218 world : server.method_3738()) {
            String worldId = world.method_27983().method_29177().toString();
            for (class_1297 entity : world.method_27909()) {
                if (entity.method_31481()) continue;
                UUID id = entity.method_5667();
                seen.add(id);
                count++;
                String region = RegionManager.INSTANCE.resolveRegionId(worldId, entity.method_31476());
                String prev = OWNER.put(id, region);
                if (prev == null) {
                    ASSIGNMENTS.incrementAndGet();
                } else if (!prev.equals(region)) {
                    MIGRATIONS.incrementAndGet();
                }
            }
        }
        OWNER.keySet().retainAll(seen);
        lastEntityCount = count;
        lastMismatch = count - OWNER.size();
    }

    /** Owner region id for an entity, or null if it is not tracked. */
    public static String ownerOf(UUID entityId) {
        return OWNER.get(entityId);
    }

    public static int trackedCount() { return OWNER.size(); }
    public static int lastEntityCount() { return lastEntityCount; }
    public static int lastMismatch() { return lastMismatch; }
    public static long migrations() { return MIGRATIONS.get(); }
    public static long assignments() { return ASSIGNMENTS.get(); }

    /** Clears all tracked entities and counters. */
    public static void reset() {
        OWNER.clear();
        MIGRATIONS.set(0);
        ASSIGNMENTS.set(0);
        lastEntityCount = 0;
        lastMismatch = 0;
    }
}
