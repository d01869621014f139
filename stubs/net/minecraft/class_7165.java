// Stand-in for Minecraft 1.20.1's net.minecraft.world.block.NeighborUpdater (class_7165), host stand-in: the methods RegionDispatchNeighborUpdater overrides.
package net.minecraft;

public interface class_7165 {
    void method_42392(class_2350 direction, class_2680 neighborState, class_2338 pos, class_2338 neighborPos, int flags, int maxUpdateDepth);
    void method_41704(class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos);
    void method_41703(class_2680 state, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify);
}
