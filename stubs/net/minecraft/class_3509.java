// Stand-in for Minecraft 1.20.1's net.minecraft.util.collection.TypeFilterableList (class_3509): the type only.
package net.minecraft;

public class class_3509<T> {}
