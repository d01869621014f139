// Stand-in for Minecraft 1.20.1's net.minecraft.entity.LightningEntity (class_1538), host stand-in: only the members Threadcore calls.
package net.minecraft;

public class class_1538 extends class_1297 {
    public class_1538(class_1299<? extends class_1538> type, class_1937 world) { super(type, world); }

    public void method_29498(boolean cosmetic) {} // setCosmetic
}
