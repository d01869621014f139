// Stand-in for Minecraft 1.20.1's net.minecraft.fluid.Fluids (class_3612), host stand-in: the fluid Threadcore names.
package net.minecraft;

public final class class_3612 {
    public static final class_3611 field_15906 = new class_3611(); // EMPTY

    private class_3612() {}
}
