// Stand-in for Minecraft 1.20.1's net.minecraft.world.WorldView (class_4538): the type only.
package net.minecraft;

public interface class_4538 {}
