// Stand-in for Minecraft 1.20.1's net.minecraft.registry.Registries (class_7923), host stand-in: the registries Threadcore reads.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_1291> field_41174 = new class_2378<>(null);             // STATUS_EFFECT
    public static final class_2378<class_1887> field_41176 = new class_2378<>(null);             // ENCHANTMENT
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>("minecraft:pig"); // ENTITY_TYPE
    public static final class_2378<class_1792> field_41178 = new class_2378<>("minecraft:air");    // ITEM

    private class_7923() {}
}
