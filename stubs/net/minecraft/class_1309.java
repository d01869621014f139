// Stand-in for Minecraft 1.20.1's net.minecraft.entity.LivingEntity (class_1309), host stand-in: only the members Threadcore calls.
package net.minecraft;

import java.util.Map;

public class class_1309 extends class_1297 {
    public class_1309(class_1299<? extends class_1309> type, class_1937 world) { super(type, world); }

    /**
     * Hands and effects are always empty here; the game returns the entity's own.
     */
    public class_1799 method_6047() { return class_1799.field_8037; } // getMainHandStack: nothing held here
    public class_1799 method_6079() { return class_1799.field_8037; } // getOffHandStack
    public Map<class_1291, class_1293> method_6088() { return Map.of(); } // getActiveStatusEffects: none here
}
