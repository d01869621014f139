// Stand-in for Minecraft 1.20.1's net.minecraft.entity.damage.DamageSource (class_1282): the type only.
package net.minecraft;

public class class_1282 {}
