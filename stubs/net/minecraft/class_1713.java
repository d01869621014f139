// Stand-in for Minecraft 1.20.1's net.minecraft.screen.slot.SlotActionType (class_1713): the type only.
package net.minecraft;

public enum class_1713 {}
