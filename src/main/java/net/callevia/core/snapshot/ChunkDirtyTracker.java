package net.callevia.core.snapshot;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;

public final class ChunkDirtyTracker {
    private static final Long2LongMap DIRTY = new Long2LongOpenHashMap();

    private static final long ALL_DIRTY = -1L;

    private static final AtomicLong MARKS = new AtomicLong();
    private static final AtomicLong SECTIONS_COPIED = new AtomicLong();
    private static final AtomicLong SECTIONS_REUSED = new AtomicLong();

    private ChunkDirtyTracker() {}

    public static void markDirty(long slotKey, int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= 64) {
            return;
        }
        long bit = 1L << sectionIndex;
        synchronized (DIRTY) {
            DIRTY.put(slotKey, DIRTY.get(slotKey) | bit);
        }
        MARKS.incrementAndGet();
    }

    public static void markAllDirty(class_1923 chunk) {
        synchronized (DIRTY) {
            DIRTY.put(chunk.method_8324(), ALL_DIRTY);
        }
    }

    public static boolean isDirty(long slotKey, int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= 64) {
            return true;
        }
        synchronized (DIRTY) {
            return (DIRTY.get(slotKey) & (1L << sectionIndex)) != 0;
        }
    }

    public static void clearDirty(long slotKey, int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= 64) {
            return;
        }
        synchronized (DIRTY) {
            long row = DIRTY.get(slotKey);
            long cleared = row & ~(1L << sectionIndex);
            if (cleared == 0) {
                DIRTY.remove(slotKey);
            } else {
                DIRTY.put(slotKey, cleared);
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
        return copied + reused == 0 ? 0.0 : (double) reused / (copied + reused);
    }

    public static void reset() {
        synchronized (DIRTY) {
            DIRTY.clear();
        }
        MARKS.set(0);
        SECTIONS_COPIED.set(0);
        SECTIONS_REUSED.set(0);
    }
}
