package net.callevia.core.diag;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1297;
import net.callevia.api.thread.ThreadDomain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects entity add/remove attempted from the wrong thread, and counts chunk
 * lifecycle events delivered off the server thread.
 *
 * <p>The counts are published so the severity of these races is measurable;
 * only the first few occurrences of each are logged.
 */
public final class OffThreadTracking {
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/TrackGuard");

    private static final AtomicLong COUNT = new AtomicLong();
    private static final int LOG_BUDGET = 5;
    private static final AtomicLong LOGGED = new AtomicLong();

    private OffThreadTracking() {
    }

    /** @param which the tracking method that was called off-thread */
    public static void record(String which, ThreadDomain domain, class_1297 entity) {
        long n = COUNT.incrementAndGet();
        // getAndIncrement hands each caller a distinct slot, so exactly LOG_BUDGET reports are
        // logged even under concurrent calls. The counter keeps climbing afterwards, and only
        // reset() reopens logging.
        if (LOGGED.getAndIncrement() < LOG_BUDGET) {
            // A null entity is logged as "?". The Throwable carries the caller's stack trace,
            // since the log gives no other way to find who called.
            LOGGER.error("[Threadcore/TrackGuard] {} called from {} on {} — ServerWorld.loadedMobs is a plain Set that updateListeners iterates on every block change. "
                            + "An entity add/remove has escaped the main-thread deferral; this is a ConcurrentModificationException waiting for the right tick. (#{})",
                    which, domain, entity == null ? "?" : entity.method_5864(), n,
                    new Throwable("off-thread tracking"));
        }
    }

    public static long count() {
        return COUNT.get();
    }

    // --- chunk lifecycle delivery ---------------------------------------------
    // Counts every chunk lifecycle event, and separately those that arrive on a
    // thread outside the GLOBAL domain.

    private static final AtomicLong CHUNK_EVENTS_OFF_MAIN = new AtomicLong();
    private static final AtomicLong CHUNK_EVENTS_TOTAL = new AtomicLong();
    private static final AtomicLong CHUNK_LOGGED = new AtomicLong();

    /** @param which the kind of chunk event */
    public static void chunkEvent(String which, ThreadDomain domain, String threadName) {
        // Counted before the domain check, so the total includes GLOBAL-domain deliveries.
        CHUNK_EVENTS_TOTAL.incrementAndGet();
        // GLOBAL is treated as the server thread and is neither counted as off-main nor logged.
        if (domain == ThreadDomain.GLOBAL) {
            return;
        }
        long n = CHUNK_EVENTS_OFF_MAIN.incrementAndGet();
        if (CHUNK_LOGGED.getAndIncrement() < LOG_BUDGET) {
            LOGGER.error("[Threadcore/TrackGuard] chunk {} arrived on '{}' (domain {}), NOT the server thread. "
                            + "RegionChunkRegistry and region-executor lifecycle are driven from here and assume main-thread delivery. (#{})",
                    which, threadName, domain, n);
        }
    }

    public static long chunkEventsOffMain() {
        return CHUNK_EVENTS_OFF_MAIN.get();
    }

    public static long chunkEventsTotal() {
        return CHUNK_EVENTS_TOTAL.get();
    }

    /**
     * Each counter is cleared separately, so an event recorded during reset may survive in some
     * counters but not others.
     */
    public static void reset() {
        COUNT.set(0);
        LOGGED.set(0);
        CHUNK_EVENTS_OFF_MAIN.set(0);
        CHUNK_EVENTS_TOTAL.set(0);
        CHUNK_LOGGED.set(0);
    }
}
