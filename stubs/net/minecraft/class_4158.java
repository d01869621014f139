// Stand-in for Minecraft 1.20.1's net.minecraft.world.poi.PointOfInterestType (class_4158): the type only.
package net.minecraft;

public final class class_4158 {}
