package net.callevia.core.region;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.callevia.api.region.RegionKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross-region entity migration queue.
 *
 * <p>Migration packets are queued per destination region and drained by that
 * region via {@link #drainInto}.
 */
public final class EntityMigrationQueue {

    public static final EntityMigrationQueue INSTANCE = new EntityMigrationQueue();

    private EntityMigrationQueue() {}

    private static final Logger LOGGER =
            LoggerFactory.getLogger("threadcore/EntityMigrationQueue");

    /**
     * A pending migration: opaque entity ID moving from one region to another.
     *
     * @param entityId    entity id string
     * @param sourceRegion region the entity is leaving
     * @param targetRegion region the entity is arriving in
     * @param callback    action to run on arrival
     */
    public record MigrationPacket(
            String entityId,
            RegionKey sourceRegion,
            RegionKey targetRegion,
            Runnable callback) {}

    /** Incoming migration queues, keyed by destination region. */
    private final Map<RegionKey, ConcurrentLinkedQueue<MigrationPacket>> intakes
            = new ConcurrentHashMap<>();

    /**
     * Enqueue a migration packet for the given target region.
     * Safe to call from any thread.
     */
    public void enqueue(final MigrationPacket packet) {
        intakes.computeIfAbsent(packet.targetRegion(), k -> new ConcurrentLinkedQueue<>())
               .offer(packet);
        LOGGER.debug("[Threadcore/Migration] Entity {} queued: {} -> {}",
                packet.entityId(), packet.sourceRegion(), packet.targetRegion());
    }

    /**
     * Drain all pending migration packets for {@code region}, passing each to
     * {@code handler}. A handler error is logged and draining continues.
     *
     * @param region the region accepting arrivals
     * @param handler callback invoked for each packet
     */
    public void drainInto(final RegionKey region,
                          final Consumer<MigrationPacket> handler) {
        final ConcurrentLinkedQueue<MigrationPacket> queue = intakes.get(region);
        if (queue == null) return;

        MigrationPacket packet;
        while ((packet = queue.poll()) != null) {
            try {
                handler.accept(packet);
            } catch (Exception e) {
                LOGGER.error("[Threadcore/Migration] Error handling migration packet "
                        + "for entity {}:", packet.entityId(), e);
            }
        }
    }

    /**
     * Request migration of an entity to a new region.
     * The packet is enqueued and will be picked up by the target region
     * on its next {@link #drainInto} call.
     */
    public void migrate(final String entityId,
                        final RegionKey source,
                        final RegionKey target,
                        final Runnable onArrive) {
        enqueue(new MigrationPacket(entityId, source, target, onArrive));
    }
}
