/*
 * Records, per world and per chunk key, a 64-bit mask in which bit i flags section i as changed
 * since it was last copied into a snapshot, and also keeps counters of marks, copies and reuses.
 * Writers set bits with markDirty or markAllDirty. The snapshot copier checks isDirty and calls
 * clearDirty after copying a section, and a row with no bits left is dropped from the map. Every
 * access to the map is synchronized on DIRTY, while the counters are atomic and read without that
 * lock.
 */
package net.callevia.core.snapshot;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

public final class ChunkDirtyTracker {
    /** Per world (by its registry key, as snapshots are kept per dimension), the dirty bits of each chunk. */
    private static final Map<class_5321<class_1937>, Long2LongMap> DIRTY = new HashMap<>();

    /**
     * Every bit is set, so each section index from 0 to 63 reads as dirty; this is stored when a
     * chunk's prior copy cannot be reused.
     */
    private static final long ALL_DIRTY = -1L;

    private static final AtomicLong MARKS = new AtomicLong();
    private static final AtomicLong SECTIONS_COPIED = new AtomicLong();
    private static final AtomicLong SECTIONS_REUSED = new AtomicLong();

    private ChunkDirtyTracker() {}

    /** The world's rows; callers hold the lock on {@link #DIRTY}. */
    private static Long2LongMap rows(class_1937 world) {
        return DIRTY.computeIfAbsent(world.method_27983(), k -> new Long2LongOpenHashMap());
    }

    public static void markDirty(class_1937 world, long chunkKey, int sectionIndex) {
        // Only indices 0 to 63 fit in the long mask, so other indices are ignored here, whereas
        // isDirty reports them as dirty.
        if (sectionIndex < 0 || sectionIndex >= 64) {
            return;
        }
        long bit = 1L << sectionIndex;
        synchronized (DIRTY) {
            Long2LongMap rows = rows(world);
            // A missing chunk key reads as 0, the fastutil default return value, so the first mark
            // of section 3 stores 8.
            rows.put(chunkKey, rows.get(chunkKey) | bit);
        }
        MARKS.incrementAndGet();
    }

    public static void markAllDirty(class_1937 world, class_1923 chunk) {
        synchronized (DIRTY) {
            rows(world).put(chunk.method_8324(), ALL_DIRTY);
        }
    }

    public static boolean isDirty(class_1937 world, long chunkKey, int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= 64) {
            // Sections outside the mask cannot be tracked, so they count as dirty and are never
            // reused.
            return true;
        }
        synchronized (DIRTY) {
            return (rows(world).get(chunkKey) & (1L << sectionIndex)) != 0;
        }
    }

    public static void clearDirty(class_1937 world, long chunkKey, int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= 64) {
            return;
        }
        synchronized (DIRTY) {
            Long2LongMap rows = rows(world);
            long row = rows.get(chunkKey);
            long cleared = row & ~(1L << sectionIndex);
            // A missing key and a zero row read the same, so an empty row is removed. For example,
            // row 0b1010 with section 1 cleared leaves 0b1000, and clearing section 3 after that
            // leaves 0 and removes the key.
            if (cleared == 0) {
                rows.remove(chunkKey);
            } else {
                rows.put(chunkKey, cleared);
            }
        }
    }

    public static void countCopied() {
        SECTIONS_COPIED.incrementAndGet();
    }

    public static void countReused() {
        SECTIONS_REUSED.incrementAndGet();
    }

    public static long marks() {
        return MARKS.get();
    }

    public static long sectionsCopied() {
        return SECTIONS_COPIED.get();
    }

    public static long sectionsReused() {
        return SECTIONS_REUSED.get();
    }

    public static double reuseRatio() {
        long copied = SECTIONS_COPIED.get();
        long reused = SECTIONS_REUSED.get();
        // This is the fraction of sections taken from a prior snapshot, and it is 0.0 when nothing
        // has been counted, which avoids dividing by zero. For example, 3 reused and 1 copied give
        // 0.75.
        return copied + reused == 0 ? 0.0 : (double) reused / (copied + reused);
    }

    /**
     * Drops the dirty rows of every world and zeroes all three counters.
     */
    public static void reset() {
        synchronized (DIRTY) {
            DIRTY.clear();
        }
        MARKS.set(0);
        SECTIONS_COPIED.set(0);
        SECTIONS_REUSED.set(0);
    }
}
