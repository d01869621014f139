// Stand-in for Minecraft 1.20.1's net.minecraft.entity.ExperienceOrbEntity (class_1303), host stand-in: its amount and picking count (implements ExperienceOrbAccessor, as Mixin adds at run time).
package net.minecraft;

import net.callevia.core.mixin.audit.ExperienceOrbAccessor;

public class class_1303 extends class_1297 implements ExperienceOrbAccessor {
    private int amount;
    private int pickingCount = 1;

    public class_1303(class_1299<? extends class_1303> type, class_1937 world) { super(type, world); }

    public class_1303(class_1937 world, double x, double y, double z, int amount) {
        this(class_1299.field_6044, world);
        method_5814(x, y, z);
        this.amount = amount;
    }

    public int method_5919() { return amount; } // getExperienceAmount
    @Override public int threadcore$pickingCount() { return pickingCount; }
}
