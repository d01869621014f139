// Stand-in for Minecraft 1.20.1's net.minecraft.entity.projectile.ProjectileEntity (class_1676), host stand-in: only the members Threadcore calls.
package net.minecraft;

public class class_1676 extends class_1297 {
    public class_1676(class_1299<? extends class_1676> type, class_1937 world) { super(type, world); }

    /**
     * Always null here; the game returns the shooter when it has one.
     */
    public class_1297 method_24921() { return null; } // getOwner: no owner here
}
