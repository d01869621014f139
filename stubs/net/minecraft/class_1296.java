// Stand-in for Minecraft 1.20.1's net.minecraft.entity.passive.PassiveEntity (class_1296), host stand-in: only the members Threadcore calls (extends MobEntity directly here).
package net.minecraft;

public class class_1296 extends class_1308 {
    public class_1296(class_1299<? extends class_1296> type, class_1937 world) { super(type, world); }

    public void method_7217(boolean baby) {} // setBaby
}
