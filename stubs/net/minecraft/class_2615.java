// Stand-in for Minecraft 1.20.1's net.minecraft.block.entity.Hopper (class_2615): the type only.
package net.minecraft;

public interface class_2615 extends class_1263 {}
