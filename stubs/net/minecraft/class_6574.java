// Stand-in for Minecraft 1.20.1's net.minecraft.util.math.random.RandomSplitter (class_6574): the type only.
package net.minecraft;

public interface class_6574 {}
