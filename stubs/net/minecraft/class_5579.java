// Stand-in for Minecraft 1.20.1's net.minecraft.server.world.ServerEntityManager (class_5579), host stand-in: only its Listener.
package net.minecraft;

import net.callevia.core.mixin.EntityListenerAccessor;
import net.callevia.core.mixin.audit.EntityManagerListenerAccessor;

public class class_5579 {
    /**
     * ServerEntityManager.Listener (named descriptively here): an entity's change listener. It keeps the entity's
     * section position and takes the entity out of its world on removal. Implements Threadcore's accessors,
     * as Mixin adds them at run time.
     */
    public static final class Listener implements class_5569, EntityListenerAccessor, EntityManagerListenerAccessor {
        private final class_3218 world;
        private final class_1297 entity;
        private volatile long sectionPos;

        Listener(class_3218 world, class_1297 entity) {
            this.world = world;
            this.entity = entity;
            method_31749();
        }

        @Override public void method_31749() { // updateEntityPosition
            // Only the section is recorded here; the game also moves the entity between sections.
            class_2338 p = entity.method_24515();
            sectionPos = class_4076.method_18685(p.method_10263() >> 4, p.method_10264() >> 4, p.method_10260() >> 4);
        }

        @Override public void method_31750(class_1297.class_5529 reason) { world.untrack(entity); } // remove

        @Override public class_5568 threadcore_entity() { return entity; }
        @Override public long threadcore$sectionPos() { return sectionPos; }
    }
}
