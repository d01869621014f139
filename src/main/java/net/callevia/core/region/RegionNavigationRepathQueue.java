package net.callevia.core.region;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2338;
import net.callevia.api.config.Props;

/**
 * Queue of deferred navigation repath positions: per region id, drained with
 * {@link #drain}, and per mob for the main thread, drained with {@link #drainMain}.
 */
public final class RegionNavigationRepathQueue {

    /** {@code navProbe}: count calls reported through {@link #countRedirectCall}. */
    private static final boolean COUNT_REDIRECTS = Props.getBoolean("navProbe");
    private static final AtomicLong REDIRECT_CALLS = new AtomicLong();

    public static void countRedirectCall() {
        // Without navProbe no count is kept, and redirectCalls reports -1.
        if (COUNT_REDIRECTS) REDIRECT_CALLS.incrementAndGet();
    }
    /** -1 = the probe was not on, not zero. */
    public static long redirectCalls() { return COUNT_REDIRECTS ? REDIRECT_CALLS.get() : -1; }

    public static final boolean DISABLED = Props.getBoolean("noNavDefer");

    /** region id -> packed block positions to repath toward. */
    private static final Map<String, it.unimi.dsi.fastutil.longs.LongOpenHashSet> PENDING =
        new ConcurrentHashMap<>();

    // ---- Main-thread entries, keyed by mob UUID ----------
    private record MainEntry(net.minecraft.class_1308 mob,
                             it.unimi.dsi.fastutil.longs.LongOpenHashSet positions) {}
    private static final Map<UUID, MainEntry> PENDING_MAIN = new ConcurrentHashMap<>();

    private static final AtomicLong DEFERRED      = new AtomicLong();
    private static final AtomicLong APPLIED       = new AtomicLong();
    private static final AtomicLong REPATHS       = new AtomicLong();
    private static final AtomicLong EVALUATED     = new AtomicLong();

    private RegionNavigationRepathQueue() {}

    /** Queue a position for a region. Duplicates are dropped. */
    public static void defer(String regionId, class_2338 pos) {
        // Null region ids are dropped without being counted.
        if (regionId == null) return;
        it.unimi.dsi.fastutil.longs.LongOpenHashSet set =
            PENDING.computeIfAbsent(regionId,
                k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
        long key = pos.method_10063();
        // LongOpenHashSet is not thread-safe, so every access goes through the set's own lock.
        synchronized (set) {
            // DEFERRED counts only positions new to the set.
            if (set.add(key)) DEFERRED.incrementAndGet();
        }
    }

    /** Snapshot-and-clear the positions queued for {@code regionId}, or an empty array. */
    public static long[] drain(String regionId) {
        it.unimi.dsi.fastutil.longs.LongOpenHashSet set = PENDING.get(regionId);
        if (set == null) return EMPTY;
        synchronized (set) {
            // Returns the shared EMPTY array, so callers must not write into it.
            if (set.isEmpty()) return EMPTY;
            long[] out = set.toLongArray();
            // Cleared inside the lock, so a concurrent defer lands either in this snapshot or in
            // the next.
            set.clear();
            // APPLIED counts positions handed out, whether or not they lead to a repath.
            APPLIED.addAndGet(out.length);
            return out;
        }
    }
    private static final long[] EMPTY = new long[0];

    /** Queue a position for a mob, to be handled by {@link #drainMain}. */
    public static void deferMain(net.minecraft.class_1308 mob, class_2338 pos) {
        if (mob == null) return;
        long key = pos.method_10063();
        // compute is atomic per UUID, so adding to the set inside it needs no further lock.
        PENDING_MAIN.compute(mob.method_5667(), (id, entry) -> {
            if (entry == null) {
                entry = new MainEntry(mob,
                    new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
            }
            if (entry.positions().add(key)) DEFERRED.incrementAndGet();
            return entry;
        });
    }

    public static boolean hasMainWork() { return !PENDING_MAIN.isEmpty(); }

    /**
     * Handle every main-thread entry. Entries for a mob ticked by a region are moved to
     * that region's queue; otherwise the mob's navigation is asked about each position
     * and repaths on the first that matches.
     */
    public static void drainMain() {
        if (PENDING_MAIN.isEmpty()) return;
        // Iterates a copy of the keys. Entries queued during the drain are handled on the next
        // call.
        for (UUID id : new ArrayList<>(PENDING_MAIN.keySet())) {
            // remove claims the entry, and a deferMain after this starts a fresh one.
            MainEntry entry = PENDING_MAIN.remove(id);
            if (entry == null) continue;
            net.minecraft.class_1308 mob = entry.mob();
            long[] positions = entry.positions().toLongArray();
            // Counted before the removed-mob check, so positions of removed mobs still count as
            // applied.
            APPLIED.addAndGet(positions.length);
            if (mob == null || mob.method_31481()) continue;
            String owner = RegionEntityTick.tickOwnerOf(mob.method_5667());
            if (owner != null) {
                // Moved positions are counted in APPLIED again when drain hands them out, and in
                // DEFERRED if new to that region's set.
                for (long packed : positions) defer(owner, class_2338.method_10092(packed));
                continue;
            }
            // No region owns the mob: apply here.
            try {
                net.minecraft.class_1408 navigation = mob.method_5942();
                for (long packed : positions) {
                    EVALUATED.incrementAndGet();
                    // Stops at the first accepted position, so there is at most one repath per mob
                    // per drain.
                    if (navigation.method_18053(class_2338.method_10092(packed))) {
                        navigation.method_6356();
                        REPATHS.incrementAndGet();
                        break;
                    }
                }
            } catch (Throwable ignored) {
                // A failing navigation must not stop the drain.
            }
        }
    }

    public static void countRepath() { REPATHS.incrementAndGet(); }
    public static void countEvaluated() { EVALUATED.incrementAndGet(); }

    public static long evaluated() { return EVALUATED.get(); }
    public static long deferred() { return DEFERRED.get(); }
    public static long applied() { return APPLIED.get(); }
    public static long repaths() { return REPATHS.get(); }

    public static void reset() {
        // Clears only queues and counters. navProbe and noNavDefer are read once at class load.
        PENDING.clear();
        PENDING_MAIN.clear();
        DEFERRED.set(0);
        APPLIED.set(0);
        REPATHS.set(0);
        EVALUATED.set(0);
        REDIRECT_CALLS.set(0);
    }
}
