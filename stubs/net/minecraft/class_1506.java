// Stand-in for Minecraft 1.20.1's net.minecraft.entity.mob.SkeletonHorseEntity (class_1506), host stand-in: only the members Threadcore calls.
package net.minecraft;

public class class_1506 extends class_1496 {
    public class_1506(class_1299<? extends class_1506> type, class_1937 world) { super(type, world); }

    public void method_6813(boolean trapped) {} // setTrapped
}
