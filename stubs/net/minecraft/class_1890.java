// Stand-in for Minecraft 1.20.1's net.minecraft.enchantment.EnchantmentHelper (class_1890), host stand-in: stacks carry no enchantments here.
package net.minecraft;

import java.util.Map;

public final class class_1890 {
    private class_1890() {}

    /**
     * Always empty here; the game reads the enchantments stored on the stack.
     */
    public static Map<class_1887, Integer> method_8222(class_1799 stack) { return Map.of(); } // get
}
