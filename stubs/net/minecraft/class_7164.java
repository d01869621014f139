// Stand-in for Minecraft 1.20.1's net.minecraft.world.block.SimpleNeighborUpdater (class_7164), host stand-in: updates do nothing here.
package net.minecraft;

public class class_7164 implements class_7165 {
    public class_7164(class_1937 world) {}

    @Override public void method_42392(class_2350 direction, class_2680 neighborState, class_2338 pos, class_2338 neighborPos, int flags, int maxUpdateDepth) {}
    @Override public void method_41704(class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos) {}
    @Override public void method_41703(class_2680 state, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify) {}
}
