/*
 * Gathers game-version-specific checks behind static methods: two fixed answers about ticking, an
 * idle test for a server world that a property can switch off, and two entity lookups routed
 * through mixin accessors.
 */
package net.callevia.core.version;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.callevia.api.config.Props;
import net.callevia.core.mixin.ServerWorldEntityListAccessor;
import net.callevia.core.mixin.ServerWorldIdleAccessor;

public final class McVersion {
    public static final String TARGET = "1.20.1";
    public static final boolean REGION_WEATHER_SUPPORTED = false;

    private McVersion() {}

    public static boolean worldShouldTick(class_1937 world) {
        return true;
    }

    public static boolean shouldSkipTick(class_1937 world, class_1297 entity) {
        return false;
    }

    public static boolean worldIsIdle(class_3218 sw) {
        // With the unsafeNoIdleGate property set, no world is ever reported idle.
        if (IDLE_GATE_OFF) return false;
        // All three conditions must hold: both lists empty and the idle counter at 300 or more, so
        // a counter of 299 still counts as active.
        return sw.method_18456().isEmpty() && sw.method_17984().isEmpty()
                && ((ServerWorldIdleAccessor) sw).threadcore$idleTimeout() >= 300;
    }

    /**
     * This is set during class initialisation, before any method can run, even though it is
     * declared below its use.
     */
    private static final boolean IDLE_GATE_OFF = Props.getBoolean("unsafeNoIdleGate");

    public static boolean chunkTicksEntities(class_3218 world, class_1297 entity) {
        return world.method_14178().field_17254.method_17263().method_38630(entity.method_31476().method_8324());
    }

    public static boolean inVanillaTickList(class_3218 world, class_1297 entity) {
        return ((ServerWorldEntityListAccessor) world).threadcore$getEntityList().method_31793(entity);
    }
}
