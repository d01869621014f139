// Stand-in for Minecraft 1.20.1's net.minecraft.world.chunk.WorldChunk (class_2818), host stand-in: position, block states
// by section, block entities and the block-entity ticker map (implements WorldChunkBlockEntityAccessor, as Mixin adds at run time).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.callevia.core.mixin.WorldChunkBlockEntityAccessor;

public class class_2818 extends class_2791 implements WorldChunkBlockEntityAccessor {
    private final class_1937 world;
    private final class_1923 pos;
    private final class_2826[] sections;
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final Map<class_2338, class_5562> blockEntityTickers = new HashMap<>();

    public class_2818(class_1937 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
        sections = new class_2826[world.method_31605() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new class_2826();
    }

    public class_1923 method_12004() { return pos; }             // getPos
    public class_1937 method_12200() { return world; }           // getWorld
    public class_2826[] method_12006() { return sections; }      // getSectionArray
    public int method_31607() { return world.method_31607(); }   // getBottomY
    public int method_32891() { return method_31607() >> 4; }    // getBottomSectionCoord
    public int method_31602(int y) { return (y >> 4) - method_32891(); } // getSectionIndex

    public class_2680 method_8320(class_2338 p) {
        int i = method_31602(p.method_10264());
        if (i < 0 || i >= sections.length) return class_2246.field_10124.method_9564();
        return sections[i].method_12265().method_12321(p.method_10263() & 15, p.method_10264() & 15, p.method_10260() & 15);
    }

    /** setBlockState: the previous state, or null when nothing changed. */
    public class_2680 method_12010(class_2338 p, class_2680 state, boolean moved) {
        int i = method_31602(p.method_10264());
        if (i < 0 || i >= sections.length) return null;
        // Only the section store changes here; the game also updates heightmaps, block entities
        // and block callbacks.
        class_2680 old = sections[i].method_12265().set(p.method_10263() & 15, p.method_10264() & 15, p.method_10260() & 15, state);
        return old == state ? null : old;
    }

    public class_2586 method_8321(class_2338 p) { return blockEntities.get(p); }
    /**
     * The creation type is ignored here; the game can create a missing block entity on request.
     */
    public class_2586 method_12201(class_2338 p, class_2819 creationType) { return blockEntities.get(p); }

    @Override public Map<class_2338, class_5562> threadcore_getBlockEntityTickers() { return blockEntityTickers; }

    /** Host side: puts a block entity in this chunk at its position, with a ticker that ticks it. */
    public void addTickingBlockEntity(class_2586 be) {
        blockEntities.put(be.method_11016(), be);
        blockEntityTickers.put(be.method_11016(), new class_5563(be));
    }

    /** WorldChunk.CreationType */
    public enum class_2819 { field_12859 }

    /** WorldChunk.DirectBlockEntityTickInvoker: holds its block entity and ticks it. */
    static final class class_5563 implements class_5562 {
        private final class_2586 blockEntity;

        class_5563(class_2586 blockEntity) { this.blockEntity = blockEntity; }

        @Override public void method_31703() { if (!blockEntity.method_11015()) blockEntity.tick(); }
        @Override public boolean method_31704() { return blockEntity.method_11015(); }
        @Override public class_2338 method_31705() { return blockEntity.method_11016(); }
    }
}
