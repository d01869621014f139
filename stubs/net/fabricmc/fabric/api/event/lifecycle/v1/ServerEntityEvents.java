// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

/**
 * Only ENTITY_LOAD is imitated. Fabric API's class also has ENTITY_UNLOAD.
 */
public final class ServerEntityEvents {
    /** Fired when an entity is added to a server world. */
    public static final Event<Load> ENTITY_LOAD = new Event<>(cs -> (e, w) -> cs.forEach(c -> c.onLoad(e, w)));

    private ServerEntityEvents() {}

    public interface Load { void onLoad(class_1297 entity, class_3218 world); }
}
