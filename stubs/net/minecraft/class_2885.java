// Stand-in for Minecraft 1.20.1's net.minecraft.network.packet.c2s.play.PlayerInteractBlockC2SPacket (class_2885): the type only.
package net.minecraft;

public class class_2885 {}
