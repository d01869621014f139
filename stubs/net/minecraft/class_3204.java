// Stand-in for Minecraft 1.20.1's net.minecraft.server.world.ChunkTicketManager (class_3204), host stand-in: every loaded chunk ticks entities.
package net.minecraft;

import java.util.Map;

public class class_3204 {
    private final Map<Long, class_2818> chunks;

    class_3204(Map<Long, class_2818> chunks) { this.chunks = chunks; }

    /**
     * Any loaded chunk passes here; the game checks the chunk's ticket level.
     */
    public boolean method_38630(long chunkPos) { return chunks.containsKey(chunkPos); } // shouldTickEntities
}
