// Stand-in for Minecraft 1.20.1's net.minecraft.fluid.FluidState (class_3610): the type only.
package net.minecraft;

public final class class_3610 {}
