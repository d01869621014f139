// Stand-in for Minecraft 1.20.1's net.minecraft.world.EntityList (class_5574), host stand-in: a world's entities by id.
package net.minecraft;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_5574 {
    private final Map<Integer, class_1297> entities = new ConcurrentHashMap<>();

    public boolean method_31793(class_1297 entity) { return entities.get(entity.method_5628()) == entity; } // has

    void add(class_1297 entity) { entities.put(entity.method_5628(), entity); }
    void remove(class_1297 entity) { entities.remove(entity.method_5628(), entity); }
    Collection<class_1297> values() { return entities.values(); }
}
