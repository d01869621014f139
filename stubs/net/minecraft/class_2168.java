// Stand-in for Minecraft 1.20.1's net.minecraft.server.command.ServerCommandSource (class_2168): the type only.
package net.minecraft;

public class class_2168 {}
