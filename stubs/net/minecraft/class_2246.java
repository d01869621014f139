// Stand-in for Minecraft 1.20.1's net.minecraft.block.Blocks (class_2246), host stand-in: the blocks Threadcore names.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248(); // AIR
    public static final class_2248 field_27171 = new class_2248(); // LIGHTNING_ROD

    private class_2246() {}
}
