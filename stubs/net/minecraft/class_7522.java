// Stand-in for Minecraft 1.20.1's net.minecraft.world.chunk.ReadableContainer (class_7522), host stand-in: only the members Threadcore calls.
package net.minecraft;

public interface class_7522<T> {
    T method_12321(int x, int y, int z); // get
}
