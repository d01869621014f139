// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerPlayerEntity (class_3222): the type only.
package net.minecraft;

public class class_3222 extends class_1657 {
    public class_3222(class_1299<? extends class_3222> type, class_1937 world) { super(type, world); }
}
