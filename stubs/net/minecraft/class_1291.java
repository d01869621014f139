// Stand-in for Minecraft 1.20.1's net.minecraft.entity.effect.StatusEffect (class_1291): the type only.
package net.minecraft;

public class class_1291 {}
