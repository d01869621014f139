// Stand-in for Minecraft 1.20.1's net.minecraft.registry.entry.RegistryEntry (class_6880): the type only.
package net.minecraft;

public interface class_6880<T> {}
