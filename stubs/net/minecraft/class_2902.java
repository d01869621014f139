// Stand-in for Minecraft 1.20.1's net.minecraft.world.Heightmap (class_2902): the type only, with its Type.
package net.minecraft;

public class class_2902 {
    public enum class_2903 {}
}
