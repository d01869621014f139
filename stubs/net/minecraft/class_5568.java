// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityLike (Entity implements it) (class_5568): the type only.
package net.minecraft;

public interface class_5568 {}
