// Stand-in for Minecraft 1.20.1's net.minecraft.world.LocalDifficulty (class_1266), host stand-in: only the members Threadcore calls.
package net.minecraft;

public class class_1266 {
    public float method_5457() { return 0.0F; } // getLocalDifficulty
}
