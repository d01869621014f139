// Stand-in for Minecraft 1.20.1's net.minecraft.block.BlockState (class_2680), host stand-in: its block and property values.
package net.minecraft;

import java.util.Map;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public class_2248 method_26204() { return block; }
    public boolean method_27852(class_2248 b) { return block == b; }

    /** get(Property): throws for a property the state does not have, like the real one. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    public boolean method_26229() { return false; } // hasRandomTicks
    public void method_26199(class_3218 world, class_2338 pos, class_5819 random) {} // randomTick
    public boolean method_31709() { return false; } // hasBlockEntity
}
