// Stand-in for Minecraft 1.20.1's net.minecraft.state.property.Property (class_2769), host stand-in: a named property.
package net.minecraft;

public class class_2769<T extends Comparable<T>> {
    private final String name;

    class_2769(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
