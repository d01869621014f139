package net.callevia.core.bench;

import java.util.Arrays;

import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-phase timing of the dispatched server tick: mean and maximum
 * nanoseconds per phase over a window of 200 ticks, logged and then reset.
 *
 * <p><b>Measurement only.</b> It times the phases, it does not change them.
 *
 * <p>Enabled via the {@code phaseProfile} property. When disabled,
 * {@link #begin()} returns 0 and {@link #end(Phase, long)} returns at once.
 *
 * <p>Usage pattern at a phase boundary:
 * <pre>
 *   long t0 = TickPhaseProfiler.begin();
 *   ... phase body ...
 *   TickPhaseProfiler.end(TickPhaseProfiler.Phase.DRAIN_BLOCKCHANGE, t0);
 * </pre>
 */
public final class TickPhaseProfiler {

    /** Master switch, read from the {@code phaseProfile} property. Mutable,
     *  like {@link ServerTickBenchmark#ENABLED}. */
    public static volatile boolean ENABLED = Props.getBoolean("phaseProfile");

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/PhaseProfiler");
    private static final int REPORT_INTERVAL = 200; // log every N ticks

    /** The timed phases of one dispatched server tick; {@code label} is the
     *  name used in the report. */
    public enum Phase {
        BARRIER("barrier"),
        DRAIN_WORLDEDIT("drain:blockWrites"),
        DRAIN_ENTITYINDEX("drain:entityIndex"),
        DRAIN_SCHEDULED("drain:scheduled"),
        DRAIN_BLOCKCHANGE("drain:blockChange"),
        BUILD_BE("build:blockEntitySnap"),
        BUILD_ENTITY("build:entitySnap"),
        BUILD_QUERY("build:querySnap"),
        DISPATCH("dispatch"),
        OWNERSHIP_REFRESH("ownershipRefresh");

        final String label;
        Phase(String label) { this.label = label; }
    }

    /**
     * The arrays are indexed by ordinal, so a new Phase gets its own slot and the report follows
     * declaration order.
     */
    private static final int N = Phase.values().length;

    private static final long[] SUM_NANOS = new long[N];
    private static final long[] MAX_NANOS = new long[N];

    private static long windowTicks = 0;

    private TickPhaseProfiler() {}

    /** Start timestamp for a phase, or 0 when the profiler is disabled. */
    public static long begin() {
        // 0 serves as the "not timed" marker that end() checks.
        return ENABLED ? System.nanoTime() : 0L;
    }

    /** Adds {@code now - startNanos} to the phase's sum and tracks the
     *  maximum within the current window; a start of 0 (profiler off at
     *  {@link #begin()}) is not timed. */
    public static void end(Phase phase, long startNanos) {
        // A phase begun while enabled is dropped if the profiler is turned off before end().
        if (!ENABLED || startNanos == 0L) return;
        final long dt = System.nanoTime() - startNanos;
        final int i = phase.ordinal();
        SUM_NANOS[i] += dt;
        // The maximum is per window, since onTickComplete clears it.
        if (dt > MAX_NANOS[i]) MAX_NANOS[i] = dt;
    }

    /** Called at the end of each server tick. Reports and resets the window
     *  every {@value #REPORT_INTERVAL} ticks. */
    public static void onTickComplete() {
        if (!ENABLED) return;
        // Pre-increment: the 200th call reports, with windowTicks still 200 as the divisor.
        if (++windowTicks < REPORT_INTERVAL) return;
        report();
        // Reset only after report(), which reads these sums and windowTicks.
        Arrays.fill(SUM_NANOS, 0L);
        Arrays.fill(MAX_NANOS, 0L);
        windowTicks = 0;
    }

    private static void report() {
        final StringBuilder sb = new StringBuilder(256);
        sb.append("[Threadcore/PhaseProfiler] mean/max ms over ").append(windowTicks).append(" ticks:");
        double totalMean = 0;
        for (Phase p : Phase.values()) {
            final int i = p.ordinal();
            // Mean per tick, not per call: repeated calls add up, and ticks without the phase
            // count as 0. For example, 100,000,000 ns over 200 ticks gives 0.5 ms.
            final double meanMs = (SUM_NANOS[i] / (double) windowTicks) / 1e6;
            final double maxMs  = MAX_NANOS[i] / 1e6;
            totalMean += meanMs;
            sb.append(String.format("  %s=%.3f/%.2f", p.label, meanMs, maxMs));
        }
        // Sum of the phase means, not a separately measured tick time.
        sb.append(String.format("  | TOTAL mean=%.3f ms", totalMean));
        LOGGER.info(sb.toString());
    }
}
