// Stand-in for Minecraft 1.20.1's net.minecraft.world.chunk.Chunk (class_2791): the type only.
package net.minecraft;

public abstract class class_2791 {}
