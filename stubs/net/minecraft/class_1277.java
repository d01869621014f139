// Stand-in for Minecraft 1.20.1's net.minecraft.inventory.SimpleInventory (class_1277): the type only.
package net.minecraft;

public class class_1277 implements class_1263 {}
