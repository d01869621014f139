// Stand-in for Minecraft 1.20.1's net.minecraft.fluid.Fluid (class_3611), host stand-in: its default state.
package net.minecraft;

public class class_3611 {
    private final class_3610 defaultState = new class_3610();

    public final class_3610 method_15785() { return defaultState; }
}
