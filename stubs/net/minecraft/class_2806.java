// Stand-in for Minecraft 1.20.1's net.minecraft.world.chunk.ChunkStatus (class_2806): the type only.
package net.minecraft;

public class class_2806 {}
