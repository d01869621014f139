// Stand-in for Minecraft 1.20.1's net.minecraft.server.command.CommandManager (class_2170): the type only.
package net.minecraft;

public class class_2170 {}
