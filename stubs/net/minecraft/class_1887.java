// Stand-in for Minecraft 1.20.1's net.minecraft.enchantment.Enchantment (class_1887): the type only.
package net.minecraft;

public abstract class class_1887 {}
