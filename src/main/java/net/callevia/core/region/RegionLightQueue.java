package net.callevia.core.region;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.server.MinecraftServer;

/**
 * Lighting-commit routing: defers lighting-engine block checks to the server thread instead of
 * applying them from a region worker. Positions are deduplicated until the next drain.
 */
public final class RegionLightQueue {

    private static final Map<class_3218, LongOpenHashSet> PENDING = new ConcurrentHashMap<>();
    /** Packed positions awaiting a light check; guarded by its own monitor. */
    private static final LongOpenHashSet GLOBAL_PENDING = new LongOpenHashSet();
    private static final AtomicLong DEFERRED = new AtomicLong();
    private static final AtomicLong APPLIED = new AtomicLong();

    private RegionLightQueue() {}

    /** Defer one light check at {@code pos} to the server thread. */
    public static void defer(class_2338 pos) {
        if (pos == null) return;
        long key = pos.method_10063();
        synchronized (GLOBAL_PENDING) {
            if (GLOBAL_PENDING.add(key)) {
                DEFERRED.incrementAndGet();
            }
        }
    }

    /**
     * Apply every deferred position on the server thread, in each world's lighting provider.
     * Failures of single checks are ignored.
     */
    public static void drainToMain(MinecraftServer server) {
        long[] pending;
        synchronized (GLOBAL_PENDING) {
            if (GLOBAL_PENDING.isEmpty()) return;
            pending = GLOBAL_PENDING.toLongArray();
            GLOBAL_PENDING.clear();
        }
        APPLIED.addAndGet(pending.length);
        for (class_3218 world : server.method_3738()) {
            class_3227 lighting = world.method_14178().method_17293();
            if (lighting == null) continue;
            for (long packed : pending) {
                try {
                    lighting.method_15513(class_2338.method_10092(packed));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Distinct positions deferred. */
    public static long deferred() { return DEFERRED.get(); }

    /** Positions drained for application. */
    public static long applied() { return APPLIED.get(); }

    /** Reset for a fresh arm. */
    public static void reset() {
        synchronized (GLOBAL_PENDING) {
            GLOBAL_PENDING.clear();
        }
        PENDING.clear();
        DEFERRED.set(0); APPLIED.set(0);
    }
}
