// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityChangeListener (class_5569), host stand-in: only the members Threadcore calls.
package net.minecraft;

public interface class_5569 {
    void method_31749();                            // updateEntityPosition
    void method_31750(class_1297.class_5529 reason); // remove
}
