// Stand-in for Minecraft 1.20.1's net.minecraft.block.DispenserBlock (class_2315): the type only.
package net.minecraft;

public class class_2315 extends class_2248 {}
