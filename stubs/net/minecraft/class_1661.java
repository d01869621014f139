// Stand-in for Minecraft 1.20.1's net.minecraft.entity.player.PlayerInventory (class_1661): the type only.
package net.minecraft;

public class class_1661 implements class_1263 {}
