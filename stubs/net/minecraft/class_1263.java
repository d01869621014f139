// Stand-in for Minecraft 1.20.1's net.minecraft.inventory.Inventory (class_1263): the type only.
package net.minecraft;

public interface class_1263 {}
