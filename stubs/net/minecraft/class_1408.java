// Stand-in for Minecraft 1.20.1's net.minecraft.entity.ai.pathing.EntityNavigation (class_1408), host stand-in: no paths here.
package net.minecraft;

public class class_1408 {
    /**
     * Always false here; the game checks the block against the current path.
     */
    public boolean method_18053(class_2338 pos) { return false; } // shouldRecalculatePath
    public void method_6356() {}                                   // recalculatePath
}
