// Stand-in for Minecraft 1.20.1's net.minecraft.world.World (class_1937), host stand-in: only the members Threadcore calls.
// Blocks are read and written through the chunk that method_8497 returns; the height is the overworld's (-64 to 320).
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public abstract class class_1937 {
    public final class_5819 field_9229 = class_5819.method_43047(); // random
    public final boolean field_9236 = false;                        // isClient
    private final class_5321<class_1937> key;
    private final class_1928 gameRules = new class_1928();

    protected class_1937(class_5321<class_1937> key) { this.key = key; }

    public class_5321<class_1937> method_27983() { return key; } // getRegistryKey
    public class_1928 method_8450() { return gameRules; }        // getGameRules

    public int method_31607() { return -64; }  // getBottomY
    public int method_31605() { return 384; }  // getHeight
    public boolean method_31606(class_2338 pos) { // isOutOfHeightLimit
        return pos.method_10264() < method_31607() || pos.method_10264() >= method_31607() + method_31605();
    }

    /** getChunk(x, z): the loaded chunk, or null. */
    public class_2818 method_8497(int x, int z) { return null; }

    public class_2680 method_8320(class_2338 pos) { // getBlockState
        class_2818 chunk = method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4);
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.method_8320(pos);
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) { // setBlockState
        class_2818 chunk = method_31606(pos) ? null : method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4);
        return chunk != null && chunk.method_12010(pos, state, false) != null;
    }

    /** shouldTickBlockPos: true where a chunk is loaded. */
    public boolean method_41411(class_2338 pos) { return method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4) != null; }

    public List<? extends class_1657> method_18456() { return List.of(); } // getPlayers
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) { return List.of(); } // getEntitiesByClass

    public boolean method_8419() { return false; }              // isRaining
    public boolean method_8546() { return false; }              // isThundering
    public boolean method_8520(class_2338 pos) { return false; } // hasRain
    public class_1266 method_8404(class_2338 pos) { return new class_1266(); } // getLocalDifficulty

    /** getRandomPosInChunk */
    public class_2338 method_8536(int x, int y, int z, int mask) {
        int r = field_9229.method_43054();
        return new class_2338(x + (r & mask), y + (r >> 16 & mask), z + (r >> 8 & mask));
    }
}
