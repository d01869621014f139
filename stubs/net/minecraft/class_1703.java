// Stand-in for Minecraft 1.20.1's net.minecraft.screen.ScreenHandler (class_1703): the type only.
package net.minecraft;

public abstract class class_1703 {}
