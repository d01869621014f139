// Stand-in for Minecraft 1.20.1's net.minecraft.server.world.ServerLightingProvider (class_3227), host stand-in: no light engine here.
package net.minecraft;

public class class_3227 {
    public void method_15513(class_2338 pos) {} // checkBlock
}
