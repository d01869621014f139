// Stand-in for Minecraft 1.20.1's net.minecraft.entity.effect.StatusEffectInstance (class_1293): the type only.
package net.minecraft;

public class class_1293 {}
