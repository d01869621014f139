// Stand-in for Minecraft 1.20.1's net.minecraft.entity.passive.AbstractHorseEntity (class_1496): the type only (extends PassiveEntity directly here).
package net.minecraft;

public abstract class class_1496 extends class_1296 {
    protected class_1496(class_1299<? extends class_1496> type, class_1937 world) { super(type, world); }
}
