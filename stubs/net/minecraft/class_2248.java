// Stand-in for Minecraft 1.20.1's net.minecraft.block.Block (class_2248), host stand-in: a block and its default state.
package net.minecraft;

import java.util.Map;

public class class_2248 {
    class_2680 defaultState = new class_2680(this, Map.of());

    /** getDefaultState */
    public final class_2680 method_9564() { return defaultState; }
}
