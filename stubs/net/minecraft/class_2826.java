// Stand-in for Minecraft 1.20.1's net.minecraft.world.chunk.ChunkSection (class_2826), host stand-in: the block states of a 16-block section.
package net.minecraft;

public class class_2826 {
    private final class_2841<class_2680> states = new class_2841<>(class_2246.field_10124.method_9564());

    public class_2841<class_2680> method_12265() { return states; } // getBlockStateContainer
    public boolean method_38292() { return states.isAllEmpty(); } // isEmpty: air only
    /**
     * Always false here; the game counts the section's random-ticking blocks.
     */
    public boolean method_12262() { return false; }               // hasRandomTicks: no block here random-ticks
}
