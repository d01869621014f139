// Stand-in for Minecraft 1.20.1's net.minecraft.block.entity.HopperBlockEntity (class_2614): the type only.
package net.minecraft;

public class class_2614 extends class_2621 implements class_2615 {
    public class_2614(class_2338 pos, class_2680 state) { super(pos, state); }
}
