package net.callevia.core.region;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Self-expanding / contracting region worker pool.
 *
 * <p>Every {@link #WINDOW_TICKS} recorded barrier waits, average them and decide
 * whether to grow or shrink the {@link RegionWorkerPool} executor. Hill-climbing +
 * hysteresis + floor:
 * <ul>
 *   <li>Hysteresis: a resize only fires if the windowed metric moved by
 *       &ge; {@link #DEAD_BAND} relative to the last window. Prevents
 *       flip-flopping on noisy barrier times.</li>
 *   <li>Floor: never below {@link #MIN_SIZE} (default: 3).</li>
 *   <li>Ceiling: never above the available processor count (or the floor, if higher).</li>
 *   <li>Step: 1 to 4 workers, scaled by the size of the change.</li>
 * </ul>
 */
public final class AdaptivePoolSizer {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/PoolSizer");

    /** Master switch (default on; the {@code noAdaptivePool} property disables it). */
    public static volatile boolean ENABLED = !Props.getBoolean("noAdaptivePool");

    /** Sample window in global ticks (≈ 5 seconds at 20 TPS). */
    public static volatile int WINDOW_TICKS =
            Props.getInt("poolWindowTicks", 100);

    /** Minimum relative change against the last window to fire a resize. */
    public static volatile double DEAD_BAND = 0.08;

    /** If barrier signal stays below this many ms for two windows, hold. */
    public static volatile double MIN_SIGNAL_MS = 1.0;

    /** Hard floor on workers. */
    public static volatile int MIN_SIZE =
            Props.getInt("poolMinSize", 3);

    // ── State ────────────────────────────────────────────────────────────────

    private static final AtomicLong ADJUSTMENTS = new AtomicLong();
    private static final AtomicLong REVERSALS   = new AtomicLong();
    private static final AtomicLong HELD_NO_SIGNAL = new AtomicLong();

    private static int ticks = 0;
    private static long barrierNanosThisWindow = 0L;
    private static int samplesThisWindow = 0;
    private static double lastMeanMs = -1.0;
    private static int direction = 1;          // +1 grow, -1 shrink
    private static int currentSize = -1;       // tracks executor core; -1 = unset

    private AdaptivePoolSizer() {}

    /**
     * Per-tick hook, fed with the tick's barrier wait duration in nanoseconds.
     * Cheap inline aggregator; the resize decision only runs on the window boundary.
     */
    public static void recordBarrierWait(final long nanos) {
        if (!ENABLED) return;
        barrierNanosThisWindow += nanos;
        samplesThisWindow++;
        ticks++;
        if (ticks < WINDOW_TICKS) return;

        final double meanMs = samplesThisWindow == 0
                ? 0.0 : (barrierNanosThisWindow / (double) samplesThisWindow) / 1_000_000.0;
        ticks = 0;
        barrierNanosThisWindow = 0;
        samplesThisWindow = 0;
        decide(meanMs);
    }

    private static void decide(final double meanMs) {
        final ThreadPoolExecutor pool = RegionWorkerPool.poolForResize();
        if (pool == null) return;
        if (currentSize < 0) currentSize = pool.getCorePoolSize();

        if (lastMeanMs < 0) {
            lastMeanMs = meanMs;
            return;
        }
        if (meanMs < MIN_SIGNAL_MS && lastMeanMs < MIN_SIGNAL_MS) {
            // No signal — both this window and the last were under threshold.
            HELD_NO_SIGNAL.incrementAndGet();
            lastMeanMs = meanMs;
            return;
        }
        final double change = (meanMs - lastMeanMs) / Math.max(lastMeanMs, 0.001);
        if (Math.abs(change) < DEAD_BAND) {
            lastMeanMs = meanMs;
            return;
        }

        if (change > 0) {
            // Barrier got slower since last window — try the opposite move.
            direction = -direction;
            REVERSALS.incrementAndGet();
        }

        // Step size scales with the size of the change: single-worker
        // steps for small changes, up to 4-worker jumps for large ones.
        final int step = Math.min(4, 1 + (int) (Math.abs(change) / 0.10));
        final int max = Math.max(MIN_SIZE, Runtime.getRuntime().availableProcessors());
        final int next = Math.max(MIN_SIZE, Math.min(max, currentSize + direction * step));

        if (next != currentSize) {
            resize(pool, next);
            LOGGER.info("[Threadcore/PoolSizer] barrier {}ms -> {}ms ({}%), "
                            + "workers {} -> {}",
                    String.format("%.1f", lastMeanMs),
                    String.format("%.1f", meanMs),
                    Math.round(change * 100),
                    currentSize, next);
            currentSize = next;
            ADJUSTMENTS.incrementAndGet();
        }
        lastMeanMs = meanMs;
    }

    private static void resize(final ThreadPoolExecutor pool, final int size) {
        // Ensure maxPoolSize stays >= corePoolSize (ThreadPoolExecutor invariant).
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
    }

    // ── Diagnostic accessors ─────────────────────────────────────────────────

    public static int   currentSize()      { return currentSize; }
    public static long  adjustments()      { return ADJUSTMENTS.get(); }
    public static long  reversals()        { return REVERSALS.get(); }
    public static long  heldNoSignal()     { return HELD_NO_SIGNAL.get(); }
    public static double lastBarrierMs()   { return lastMeanMs; }

    public static void reset() {
        ticks = 0;
        barrierNanosThisWindow = 0;
        samplesThisWindow = 0;
        lastMeanMs = -1.0;
        direction = 1;
        currentSize = -1;
        ADJUSTMENTS.set(0);
        REVERSALS.set(0);
        HELD_NO_SIGNAL.set(0);
    }
}
