// Stand-in for Minecraft 1.20.1's net.minecraft.world.chunk.PalettedContainer (class_2841), host stand-in:
// a 16x16x16 array (allocated on first write) instead of a palette.
package net.minecraft;

import java.util.Arrays;

public final class class_2841<T> implements class_7522<T> {
    private final T empty;
    private Object[] data;
    private int filled; // entries that are not {@code empty}

    class_2841(T empty) { this.empty = empty; }

    @SuppressWarnings("unchecked")
    @Override public T method_12321(int x, int y, int z) {
        Object v = data == null ? null : data[y << 8 | z << 4 | x];
        return v == null ? empty : (T) v;
    }

    /** Host side: stores {@code value}, returns what was there. */
    T set(int x, int y, int z, T value) {
        // Unlocked here, unlike the game's swap, which fails on concurrent access.
        T old = method_12321(x, y, z);
        if (data == null) {
            if (value == empty) return old;
            data = new Object[4096];
        }
        data[y << 8 | z << 4 | x] = value == empty ? null : value;
        filled += (value != empty ? 1 : 0) - (old != empty ? 1 : 0);
        return old;
    }

    boolean isAllEmpty() { return filled == 0; }

    /** copy */
    public class_2841<T> method_39957() {
        class_2841<T> c = new class_2841<>(empty);
        c.data = data == null ? null : Arrays.copyOf(data, data.length);
        c.filled = filled;
        return c;
    }
}
