// Stand-in for Minecraft 1.20.1's net.minecraft.registry.RegistryKey (class_5321), host stand-in: only the members Threadcore calls.
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 value;

    class_5321(class_2960 value) { this.value = value; }

    public class_2960 method_29177() { return value; }

    /**
     * The game's form also names the registry before the value.
     */
    @Override public String toString() { return "ResourceKey[" + value + "]"; }
}
