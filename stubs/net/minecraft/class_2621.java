// Stand-in for Minecraft 1.20.1's net.minecraft.block.entity.LootableContainerBlockEntity (class_2621): the type only (extends class_2586 directly here).
package net.minecraft;

public abstract class class_2621 extends class_2586 {
    protected class_2621(class_2338 pos, class_2680 state) { super(pos, state); }
}
