// Stand-in for Minecraft 1.20.1's net.minecraft.entity.EntityType (class_1299), host stand-in: a type created with an id
// registers itself in Registries.ENTITY_TYPE, and creates its entities through its factory.
package net.minecraft;

import java.util.function.BiFunction;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_1303> field_6044 = new class_1299<>("minecraft:experience_orb", class_1303::new);
    public static final class_1299<class_1542> field_6052 = new class_1299<>("minecraft:item", class_1542::new);
    public static final class_1299<class_1538> field_6112 = new class_1299<>("minecraft:lightning_bolt", class_1538::new);
    public static final class_1299<class_1506> field_6075 = new class_1299<>("minecraft:skeleton_horse", class_1506::new);

    private final BiFunction<class_1299<T>, class_1937, T> factory;

    /** Host side: the type {@code id} (e.g. "minecraft:zombie"), making entities with {@code factory}. */
    public class_1299(String id, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.factory = factory;
        class_2378.method_10230(class_7923.field_41177, new class_2960(id), this);
    }

    public T method_5883(class_1937 world) { return factory.apply(this, world); } // create

    public static class_2960 method_5890(class_1299<?> type) { return class_7923.field_41177.method_10221(type); } // getId

    @Override public String toString() {
        class_2960 id = method_5890(this);
        return "entity." + id.method_12836() + "." + id.method_12832();
    }
}
