// Stand-in for Minecraft 1.20.1's net.minecraft.world.chunk.BlockEntityTickInvoker (class_5562), host stand-in: only the members Threadcore calls.
package net.minecraft;

public interface class_5562 {
    void method_31703();         // tick
    boolean method_31704();      // isRemoved
    class_2338 method_31705();   // getPos
}
