// Stand-in for Minecraft 1.20.1's net.minecraft.server.world.ServerChunkManager (class_3215), host stand-in: the loaded chunks
// by packed ChunkPos, and the members Threadcore calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3215 {
    private final class_3218 world;
    final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();
    public final class_3898 field_17254 = new class_3898(chunks); // threadedAnvilChunkStorage
    private final class_3227 lightingProvider = new class_3227();

    class_3215(class_3218 world) { this.world = world; }

    public class_1937 method_16434() { return world; }                // getWorld
    public class_3227 method_17293() { return lightingProvider; }     // getLightingProvider
    public void method_14128(class_2338 pos) {}                       // markForUpdate: no clients here
}
