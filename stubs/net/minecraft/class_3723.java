// Stand-in for Minecraft 1.20.1's net.minecraft.block.entity.SmokerBlockEntity (class_3723): the type only (extends class_2586 directly here).
package net.minecraft;

public class class_3723 extends class_2586 {
    public class_3723(class_2338 pos, class_2680 state) { super(pos, state); }
}
