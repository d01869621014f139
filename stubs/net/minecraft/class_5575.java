// Stand-in for Minecraft 1.20.1's net.minecraft.util.TypeFilter (class_5575), host stand-in: only the members Threadcore calls.
package net.minecraft;

public interface class_5575<B, T extends B> {
    T method_31796(B obj); // downcast: obj as T, or null
}
