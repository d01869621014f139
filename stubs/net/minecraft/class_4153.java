// Stand-in for Minecraft 1.20.1's net.minecraft.world.poi.PointOfInterestStorage (class_4153): the type only, with its OccupationStatus.
package net.minecraft;

public class class_4153 {
    public enum class_4155 {}
}
