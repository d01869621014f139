// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerPlayNetworkHandler (class_3244): the type only.
package net.minecraft;

public class class_3244 {}
