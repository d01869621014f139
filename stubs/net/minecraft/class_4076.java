// Stand-in for Minecraft 1.20.1's net.minecraft.util.math.ChunkSectionPos (class_4076), host stand-in: only the members Threadcore calls.
// asLong uses the real 22/20/22-bit layout (x << 42 | z << 20 | y).
package net.minecraft;

public class class_4076 {
    private final int x, y, z;

    public class_4076(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public long method_18694() { return method_18685(x, y, z); }

    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    /** getSectionCoord(double) */
    public static int method_32204(double coord) { return (int) Math.floor(coord) >> 4; }
}
