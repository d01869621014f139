// Stand-in for Minecraft 1.20.1's net.minecraft.registry.Registry (class_2378), host stand-in: id/value pairs (a class here, an interface in the game).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2378<T> {
    private final Map<T, class_2960> ids = new ConcurrentHashMap<>();
    private final class_2960 defaultId;

    /** A registry; {@code defaultId} (nullable) is what a defaulted registry answers for unknown values. */
    class_2378(String defaultId) { this.defaultId = defaultId == null ? null : new class_2960(defaultId); }

    /** getId */
    public class_2960 method_10221(T value) {
        class_2960 id = value == null ? null : ids.get(value);
        return id != null ? id : defaultId;
    }

    /** get: the value registered under {@code id}, or null */
    public T method_10223(class_2960 id) {
        for (Map.Entry<T, class_2960> e : ids.entrySet()) if (e.getValue().equals(id)) return e.getKey();
        return null;
    }

    /** register */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        // No frozen or duplicate-id check here; the game throws on both.
        registry.ids.put(value, id);
        return value;
    }
}
