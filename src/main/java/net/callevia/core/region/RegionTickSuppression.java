/*
 * Holds the switch for suppressing ticks of region-owned chunks, plus seen and suppressed counters
 * that callers increment; this class makes no suppression decision itself.
 */
package net.callevia.core.region;

import java.util.concurrent.atomic.AtomicLong;

public final class RegionTickSuppression {
    public static volatile boolean SUPPRESS_OWNED_CHUNK_TICKS = net.callevia.api.config.Props.getBoolean("suppressOwnedChunkTicks");

    private static final AtomicLong SUPPRESSED = new AtomicLong();
    private static final AtomicLong SEEN = new AtomicLong();

    private RegionTickSuppression() {}

    public static void recordSeen() {
        SEEN.incrementAndGet();
    }

    public static void recordSuppressed() {
        SUPPRESSED.incrementAndGet();
    }

    public static long seenCount() {
        return SEEN.get();
    }

    public static long suppressedCount() {
        return SUPPRESSED.get();
    }
}
