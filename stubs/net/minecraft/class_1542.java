// Stand-in for Minecraft 1.20.1's net.minecraft.entity.ItemEntity (class_1542), host stand-in: its stack and tryMerge (implements ItemEntityMergeInvoker, as Mixin adds at run time).
package net.minecraft;

import net.callevia.core.mixin.ItemEntityMergeInvoker;

public class class_1542 extends class_1297 implements ItemEntityMergeInvoker {
    private class_1799 stack = class_1799.field_8037;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) { super(type, world); }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; } // getStack

    /** tryMerge: moves the stacks of nearby item entities of the same item into this one, up to 64. */
    @Override public void threadcore_tryMerge() {
        if (!(method_37908() instanceof class_3218 world) || stack.method_7960()) return;
        for (class_1297 e : world.method_27909()) {
            if (e == this || !(e instanceof class_1542 other) || other.method_31481() || method_5858(other) > 1.0
                    || other.stack.method_7960() || !other.stack.method_31574(stack.method_7909())) continue;
            int moved = Math.min(other.stack.method_7947(), 64 - stack.method_7947());
            if (moved <= 0) return;
            stack.method_7939(stack.method_7947() + moved);
            other.stack.method_7939(other.stack.method_7947() - moved);
            if (other.stack.method_7960()) other.method_31472();
        }
    }
}
