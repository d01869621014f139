// Stand-in for Minecraft 1.20.1's net.minecraft.inventory.EnderChestInventory (class_1730): the type only.
package net.minecraft;

public class class_1730 extends class_1277 {}
