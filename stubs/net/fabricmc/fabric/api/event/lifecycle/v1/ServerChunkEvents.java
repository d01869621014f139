// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(cs -> (w, c) -> cs.forEach(l -> l.onChunkLoad(w, c)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(cs -> (w, c) -> cs.forEach(l -> l.onChunkUnload(w, c)));

    private ServerChunkEvents() {}

    public interface Load { void onChunkLoad(class_3218 world, class_2818 chunk); }
    public interface Unload { void onChunkUnload(class_3218 world, class_2818 chunk); }
}
