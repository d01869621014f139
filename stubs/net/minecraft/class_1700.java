// Stand-in for Minecraft 1.20.1's net.minecraft.entity.vehicle.HopperMinecartEntity (class_1700): the type only (extends Entity directly here).
package net.minecraft;

public class class_1700 extends class_1297 implements class_2615 {
    public class_1700(class_1299<? extends class_1700> type, class_1937 world) { super(type, world); }
}
