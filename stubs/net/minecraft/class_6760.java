// Stand-in for Minecraft 1.20.1's net.minecraft.world.tick.OrderedTick (class_6760): the type only.
package net.minecraft;

public final class class_6760<T> {}
