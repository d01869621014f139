/*
 * Process-wide counters for pathfinding diagnostics: callers record path starts, navigator tick
 * entries, repairs and empty results through static methods, and readers fetch the totals. Each
 * counter is an AtomicLong, so concurrent callers never lose increments.
 */
package net.callevia.core.region;

import java.util.concurrent.atomic.AtomicLong;

public final class RegionPathfindingStats {

    /**
     * Read once at class load, so changing the property afterwards has no effect.
     */
    public static final boolean PROBE_ENABLED = net.callevia.api.config.Props.getBoolean("pathProbe");

    /** startMovingTo calls that produced a valid path. */
    private static final AtomicLong START_OK = new AtomicLong();
    /** startMovingTo calls that produced no path. */
    private static final AtomicLong START_NULL = new AtomicLong();
    /** Times the navigator tick was entered. */
    private static final AtomicLong NAV_ENTERED = new AtomicLong();

    private static final AtomicLong REPAIRED = new AtomicLong();
    private static final AtomicLong LEFT_EMPTY = new AtomicLong();

    private RegionPathfindingStats() {}

    public static void countRepaired() { REPAIRED.incrementAndGet(); }
    public static void countLeftEmpty() { LEFT_EMPTY.incrementAndGet(); }

    public static void recordStart(boolean nonNullPath) {
        if (nonNullPath) START_OK.incrementAndGet(); else START_NULL.incrementAndGet();
    }

    public static void recordNavigatorEntered() { NAV_ENTERED.incrementAndGet(); }

    public static long navigatorEntered() { return NAV_ENTERED.get(); }

    public static long startOk() { return START_OK.get(); }
    public static long startNull() { return START_NULL.get(); }
    public static long repaired() { return REPAIRED.get(); }
    public static long leftEmpty() { return LEFT_EMPTY.get(); }

    /**
     * Zeroes only the repaired and left-empty counters, while the start and navigator counts keep
     * accumulating.
     */
    public static void reset() { REPAIRED.set(0); LEFT_EMPTY.set(0); }
}
