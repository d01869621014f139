// Stand-in for Minecraft 1.20.1's net.minecraft.block.DropperBlock (class_2325): the type only.
package net.minecraft;

public class class_2325 extends class_2315 {}
