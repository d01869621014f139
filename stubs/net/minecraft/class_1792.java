// Stand-in for Minecraft 1.20.1's net.minecraft.item.Item (an item is registered by putting it in Registries.ITEM) (class_1792): the type only.
package net.minecraft;

public class class_1792 {}
