/*
 * Returns whether a chunk unload should be held while region-owned entities remain in it, and
 * audits entity unloads that happen while a region still ticks the entity. hold keeps a per-chunk
 * hold count in HOLDS and stops holding after MAX_HOLDS. report summarizes all four counters with
 * the off switch.
 */
package net.callevia.core.region;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.audit.Audit;
import net.callevia.core.thread.ThreadContextHolder;

public final class RegionUnloadGuard {
    public static final boolean UNSAFE_OFF = net.callevia.api.config.Props.getBoolean("unsafeNoUnloadGuard");

    public static final int MAX_HOLDS = net.callevia.api.config.Props.getInt("unloadGuardMaxHolds", 20);

    private static final AtomicLong ENCOUNTERS = new AtomicLong();
    private static final AtomicLong HELD = new AtomicLong();
    private static final AtomicLong FORCED_THROUGH = new AtomicLong();
    private static final AtomicLong ENTITY_UNLOADS_UNDER_TICK = new AtomicLong();

    private static final Long2IntOpenHashMap HOLDS = new Long2IntOpenHashMap();

    private RegionUnloadGuard() {}

    public static boolean hold(long chunkPos) {
        // Returns false and drops any stored count, so a chunk that later regains owned entities
        // starts again from zero.
        if (!RegionEntityTick.chunkHasOwnedEntities(chunkPos)) {
            // Forget the hold count once the chunk no longer has region-owned entities.
            if (!HOLDS.isEmpty()) HOLDS.remove(chunkPos);
            return false;
        }
        ENCOUNTERS.incrementAndGet();
        // Encounters are still counted when the guard is switched off, but no hold is recorded.
        if (UNSAFE_OFF) return false;
        // addTo returns the previous count, which is 0 for a new key, hence the +1.
        int holds = HOLDS.addTo(chunkPos, 1) + 1;
        // With the default cap of 20, calls 1 through 20 return true. The 21st call removes the
        // count, records a forced-through finding and returns false, and a 22nd call starts over
        // at 1.
        if (holds > MAX_HOLDS) {
            HOLDS.remove(chunkPos);
            FORCED_THROUGH.incrementAndGet();
            Audit.finding("race:unload-held-too-long",
                "chunk " + new class_1923(chunkPos) + " still had " + RegionEntityTick.ownedEntitiesInChunk(chunkPos)
                    + " region-owned entit(ies) after " + MAX_HOLDS + " holds; letting the unload through rather than pinning it",
                true);
            return false;
        }
        HELD.incrementAndGet();
        return true;
    }

    /** Observer-only: records a vanilla-side entity unload while a region still ticks the entity. */
    public static void noteEntityUnload(class_1297 e) {
        if (!RegionEntityTick.ENABLED || !RegionEntityTick.anyOffloaded()) return;
        // Unloads performed on a region thread are not reported, so only other threads trigger the
        // finding.
        if (ThreadContextHolder.get() == ThreadDomain.REGION) return;
        if (RegionEntityTick.tickOwnerOf(e.method_5667()) == null) return;
        ENTITY_UNLOADS_UNDER_TICK.incrementAndGet();
        Audit.finding("race:unload-while-region-ticks", class_1299.method_5890(e.method_5864()) + " " + e.method_5667()
            + " unloaded by " + Thread.currentThread().getName()
            + " while region " + RegionEntityTick.tickOwnerOf(e.method_5667()) + " ticks it", true);
    }

    public static long encounters() { return ENCOUNTERS.get(); }
    public static long held() { return HELD.get(); }
    public static long forcedThrough() { return FORCED_THROUGH.get(); }
    public static long entityUnloadsUnderTick() { return ENTITY_UNLOADS_UNDER_TICK.get(); }

    public static String report() {
        return "encounters=" + encounters() + " held=" + held() + " forcedThrough=" + forcedThrough() +
            " entityUnloadsUnderTick=" + entityUnloadsUnderTick() + " unsafeOff=" + UNSAFE_OFF;
    }
}
