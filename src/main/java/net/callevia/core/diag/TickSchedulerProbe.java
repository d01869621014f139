package net.callevia.core.diag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures access to the tick scheduler, distinguishing calls from the server
 * thread from calls made on foreign threads, and noting foreign calls that land
 * while the server thread is iterating the scheduler.
 */
public final class TickSchedulerProbe {
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/TickSchedProbe");

    public static volatile boolean ENABLED = !Props.getBoolean("noTickSchedProbe");

    private static final Map<String, AtomicLong> BY_THREAD = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> FOREIGN_BY_METHOD = new ConcurrentHashMap<>();
    private static final AtomicLong TOTAL = new AtomicLong();
    private static final AtomicLong FOREIGN = new AtomicLong();
    /** Foreign calls made while the server thread was iterating the scheduler. */
    private static final AtomicLong FOREIGN_DURING_ITERATION = new AtomicLong();
    private static final AtomicLong DEFERRED = new AtomicLong();
    private static final AtomicBoolean ITERATING = new AtomicBoolean(false);
    private static final AtomicReference<String> FIRST_OFFENDER = new AtomicReference<>();

    private TickSchedulerProbe() {
    }

    /** @param method the scheduler entry point that was called */
    public static void record(String method) {
        if (!ENABLED) {
            return;
        }
        TOTAL.incrementAndGet();
        String name = Thread.currentThread().getName();
        BY_THREAD.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();

        // Server thread is the legitimate owner of the scheduler.
        if (name.startsWith("Server thread")) {
            return;
        }

        // A foreign thread reached a tick scheduler; counted here, and the
        // guard reports separately whether it deferred the call.
        FOREIGN.incrementAndGet();
        FOREIGN_BY_METHOD.computeIfAbsent(method + " @ " + name, k -> new AtomicLong())
                .incrementAndGet();

        if (ITERATING.get()) {
            // A foreign thread reached the scheduler while the server thread is
            // iterating it; only the first occurrence is logged.
            long n = FOREIGN_DURING_ITERATION.incrementAndGet();
            if (n == 1) {
                LOGGER.error("[Threadcore/TickSchedProbe] RACE OBSERVED — thread '{}' called {} while the server thread was iterating the tick scheduler. This is ISSUE-31's mechanism, caught without waiting for the crash.",
                        name, method);
            }
        }

        FIRST_OFFENDER.compareAndSet(null, method + " from " + name);
    }

    /** Mark the server thread as starting to iterate the tick scheduler. */
    public static void iterationStart() {
        if (ENABLED && Thread.currentThread().getName().startsWith("Server thread")) {
            ITERATING.set(true);
        }
    }

    /** Mark the server thread as done iterating the tick scheduler. */
    public static void iterationEnd() {
        if (ENABLED && Thread.currentThread().getName().startsWith("Server thread")) {
            ITERATING.set(false);
        }
    }

    public static void report(String reason) {
        LOGGER.info("[Threadcore/TickSchedProbe] ═════ tick-scheduler access ({}) ═════", reason);
        LOGGER.info("[Threadcore/TickSchedProbe]  totalCalls={} foreignThreadCalls={} deferred={} UNGUARDED={} foreignDuringIteration={}",
                TOTAL.get(), FOREIGN.get(), DEFERRED.get(), unguarded(), FOREIGN_DURING_ITERATION.get());
        BY_THREAD.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().get(), a.getValue().get()))
                .limit(8)
                .forEach(e -> LOGGER.info("[Threadcore/TickSchedProbe]   {} calls  thread '{}'",
                        e.getValue().get(), e.getKey()));
        if (unguarded() == 0 && FOREIGN.get() > 0) {
            LOGGER.info("[Threadcore/TickSchedProbe]  All {} foreign call(s) were deferred before touching the structure. That is the guard working, not a leak.",
                    FOREIGN.get());
        } else if (FOREIGN.get() == 0) {
            LOGGER.info("[Threadcore/TickSchedProbe]  Only the server thread touched the tick scheduler. ISSUE-31's mechanism did NOT occur in this run — which is evidence about this run, not a clean bill of health for the bug.");
        } else {
            LOGGER.error("[Threadcore/TickSchedProbe]  FOREIGN ACCESS CONFIRMED. First: {}", FIRST_OFFENDER.get());
            FOREIGN_BY_METHOD.forEach((k, v) ->
                    LOGGER.error("[Threadcore/TickSchedProbe]   {} x {}", v.get(), k));
            if (FOREIGN_DURING_ITERATION.get() > 0) {
                LOGGER.error("[Threadcore/TickSchedProbe]  {} of those landed DURING iteration — that is the crash mechanism, observed directly.",
                        FOREIGN_DURING_ITERATION.get());
            } else {
                LOGGER.warn("[Threadcore/TickSchedProbe]  None landed during iteration in this run. The access is still illegal and still the likely cause; it simply did not collide this time.");
            }
        }
        LOGGER.info("[Threadcore/TickSchedProbe] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    public static void deferred() {
        if (ENABLED) {
            DEFERRED.incrementAndGet();
        }
    }

    public static long foreign() {
        return FOREIGN.get();
    }

    public static long deferredCount() {
        return DEFERRED.get();
    }

    /**
     * Foreign calls that were not matched by a deferral. Zero means every
     * foreign call was deferred.
     */
    public static long unguarded() {
        return Math.max(0, FOREIGN.get() - DEFERRED.get());
    }

    public static long foreignDuringIteration() {
        return FOREIGN_DURING_ITERATION.get();
    }

    public static String firstOffender() {
        return FIRST_OFFENDER.get();
    }

    public static void reset() {
        BY_THREAD.clear();
        FOREIGN_BY_METHOD.clear();
        TOTAL.set(0);
        FOREIGN.set(0);
        FOREIGN_DURING_ITERATION.set(0);
        DEFERRED.set(0);
        FIRST_OFFENDER.set(null);
        ITERATING.set(false);
    }
}
