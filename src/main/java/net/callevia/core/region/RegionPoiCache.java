/*
 * Maps a long section position to an int level in a ConcurrentHashMap shared across threads, and
 * counts hits, misses, publishes, clears and evictions. Writers call put, readers call get and
 * receive UNKNOWN for absent keys, and forgetChunk drops one chunk's sections. Size is bounded by
 * wiping the whole map when a new key arrives at MAX_ENTRIES, rather than by evicting single
 * entries.
 */
package net.callevia.core.region;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RegionPoiCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionPoiCache");

    /**
     * Returned by get for any absent key, so a caller cannot tell it apart from a stored level of
     * the same value.
     */
    public static final int UNKNOWN = 7;
    public static final int MAX_ENTRIES = net.callevia.api.config.Props.getInt("poiCacheMax", 20_000);

    private static final ConcurrentHashMap<Long, Integer> CACHE = new ConcurrentHashMap<>();

    private static final AtomicLong CLEARS = new AtomicLong();
    private static final AtomicLong EVICTED = new AtomicLong();
    private static final AtomicLong HITS = new AtomicLong();
    private static final AtomicLong MISSES = new AtomicLong();
    private static final AtomicLong PUBLISHED = new AtomicLong();

    private RegionPoiCache() {}

    /** A position never seen reads as {@link #UNKNOWN}. */
    public static int get(long sectionPos) {
        Integer v = CACHE.get(sectionPos);
        if (v == null) { MISSES.incrementAndGet(); return UNKNOWN; }
        HITS.incrementAndGet();
        return v;
    }

    public static void put(long sectionPos, int level) {
        PUBLISHED.incrementAndGet();
        // Only a new key triggers the wipe. With the default cap of 20,000, putting a fresh key at
        // 20,000 entries clears everything and leaves size 1, while updating an existing key at
        // the cap just overwrites it.
        if (CACHE.size() >= MAX_ENTRIES && !CACHE.containsKey(sectionPos)) {
            CACHE.clear();
            CLEARS.incrementAndGet();
            LOGGER.info("[Threadcore/RegionPoiCache] Cleared at the {}-entry cap ({} time(s) so far). " +
                "Expected only on a server that explores continuously; if this is frequent, raise -Dthreadcore.poiCacheMax.",
                MAX_ENTRIES, CLEARS.get());
        }
        CACHE.put(sectionPos, level);
    }

    public static void forgetChunk(int chunkX, int chunkZ) {
        // Covers section y from -8 through 23, which is 32 keys per chunk, and EVICTED counts only
        // keys that were actually present.
        for (int sy = -8; sy <= 23; sy++) {
            if (CACHE.remove(net.minecraft.class_4076.method_18685(chunkX, sy, chunkZ)) != null) EVICTED.incrementAndGet();
        }
    }

    public static long hits() { return HITS.get(); }
    public static long misses() { return MISSES.get(); }
    public static long published() { return PUBLISHED.get(); }
    public static long clears() { return CLEARS.get(); }
    public static long evicted() { return EVICTED.get(); }
    public static int size() { return CACHE.size(); }

    /** Clears the cache and all counters. */
    public static void reset() {
        CACHE.clear();
        HITS.set(0); MISSES.set(0); PUBLISHED.set(0); CLEARS.set(0); EVICTED.set(0);
    }
}
