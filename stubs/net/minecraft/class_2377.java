// Stand-in for Minecraft 1.20.1's net.minecraft.block.HopperBlock (class_2377), host stand-in: its FACING property, default DOWN.
package net.minecraft;

import java.util.Map;

public class class_2377 extends class_2248 {
    public static final class_2769<class_2350> field_11129 = new class_2769<>("facing");

    public class_2377() { defaultState = new class_2680(this, Map.of(field_11129, class_2350.field_11033)); }
}
