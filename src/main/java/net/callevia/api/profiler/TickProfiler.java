package net.callevia.api.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-region tick timing: {@link #start}/{@link #end} around each region tick. */
public final class TickProfiler {

    private static final Map<String, Long> STARTED = new ConcurrentHashMap<>();
    private static final Map<String, Long> TOTAL = new ConcurrentHashMap<>();

    private TickProfiler() {}

    public static void start(String regionId) {
        STARTED.put(regionId, System.nanoTime());
    }

    /** Adds the time since the matching {@link #start} to the region's total; ignored without one. */
    public static void end(String regionId) {
        Long t0 = STARTED.remove(regionId);
        if (t0 != null) TOTAL.merge(regionId, System.nanoTime() - t0, Long::sum);
    }

    /** Nanoseconds spent in this region's ticks so far; 0 for a region never timed. */
    public static long totalNanos(String regionId) {
        return TOTAL.getOrDefault(regionId, 0L);
    }
}
