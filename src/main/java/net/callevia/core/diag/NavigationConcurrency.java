package net.callevia.core.diag;

import java.util.concurrent.atomic.AtomicLong;

import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Direct detection of two threads inside a mob's pathfinder at once.
 *
 * <p>Every path search is counted, and every entry into a search already held
 * by another thread is reported as a violation, so the summary can tell
 * "no concurrent entries" apart from "nothing was observed".
 */
public final class NavigationConcurrency {
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/NavDetect");

    public static final boolean ENABLED = Props.getBoolean("navDetect");

    private static final AtomicLong VIOLATIONS = new AtomicLong();
    private static final AtomicLong SEARCHES = new AtomicLong();
    private static final int LOG_BUDGET = 8;
    private static final AtomicLong LOGGED = new AtomicLong();

    private NavigationConcurrency() { }

    /** One path search began. Counted unconditionally so "no violations" cannot mean "no searches". */
    public static void searchStarted() {
        SEARCHES.incrementAndGet();
    }

    /** A second thread entered a search that another thread already holds. */
    public static void violation(String holder, String intruder) {
        long n = VIOLATIONS.incrementAndGet();
        if (LOGGED.getAndIncrement() < LOG_BUDGET) {
            LOGGER.error("[Threadcore/NavDetect] CONCURRENT PATH SEARCH on one mob — held by '{}', entered by '{}'. "
                            + "This is the corruption that spins LandPathNodeMaker's open-addressed maps forever. (violation #{})",
                    holder, intruder, n);
            LOGGER.error("[Threadcore/NavDetect]   intruder stack:", new Throwable("intruder"));
        }
    }

    public static long violations() {
        return VIOLATIONS.get();
    }

    public static long searches() {
        return SEARCHES.get();
    }

    /** Summarise, and say out loud when the test proved nothing. */
    public static void report(String who) {
        if (!ENABLED) {
            return;
        }
        long v = violations();
        long s = searches();
        if (s == 0) {
            LOGGER.warn("[Threadcore/NavDetect] {}: no path searches observed at all — "
                    + "the detector proved nothing. Treat this as INCONCLUSIVE, not clean.", who);
        } else if (v == 0) {
            LOGGER.info("[Threadcore/NavDetect] {}: {} path searches, ZERO concurrent entries. "
                    + "No two threads pathfound the same mob.", who, s);
        } else {
            LOGGER.error("[Threadcore/NavDetect] {}: {} CONCURRENT path searches out of {} — "
                    + "mob pathfinding is still being entered from two threads.", who, v, s);
        }
    }
}
