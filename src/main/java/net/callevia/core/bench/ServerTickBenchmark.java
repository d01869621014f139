/*
 * Times each server tick from the start hook to the end hook and stores the duration in a 200-slot
 * ring buffer, overwriting the oldest sample once the buffer is full. tickStartNanos carries the
 * start time from one hook to the other, so a sample is only meaningful when the start hook ran
 * earlier in the same tick. Every 200th tick, the stats are computed from a sorted copy of the
 * buffer and logged; ScheduledTickCost also reads them through snapshotStats.
 */
package net.callevia.core.bench;

import java.util.Arrays;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures server tick duration (MSPT) on the server thread.
 *
 * <p>Hooks {@code START_SERVER_TICK} and {@code END_SERVER_TICK}, keeps a
 * rolling window of the last 200 ticks, logs mean/p95/max MSPT and TPS every
 * 200 ticks and exposes the current figures through {@link #snapshotStats()}.
 */
public final class ServerTickBenchmark {

    public static final ServerTickBenchmark INSTANCE = new ServerTickBenchmark();

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/Bench");
    /**
     * snapshotStats reports 20 TPS for any mean at or below this budget; above it, TPS is 1000
     * divided by the mean, so an 80 ms mean gives 12.5.
     */
    private static final double TICK_BUDGET_MS = 50.0;  // 20 TPS
    private static final int WINDOW = 200;
    private static final int REPORT_INTERVAL = 200;

    /** Master switch, read on every tick. */
    public static volatile boolean ENABLED = true;

    private final long[] samplesNanos = new long[WINDOW];
    /**
     * writeIndex equals filled until the buffer wraps, so the samples always fill slots 0 to
     * filled-1.
     */
    private int writeIndex = 0;
    private int filled = 0;
    private long totalTicks = 0;

    private long tickStartNanos = 0;

    private ServerTickBenchmark() {}

    public void install() {
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            if (!ENABLED) return;
            tickStartNanos = System.nanoTime();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (!ENABLED) return;
            onTickEnd();
        });
        LOGGER.info("[Threadcore/Bench] Server-tick MSPT benchmark installed (window={} ticks).", WINDOW);
    }

    private void onTickEnd() {
        // Reads tickStartNanos, which the START_SERVER_TICK hook wrote earlier in this tick.
        samplesNanos[writeIndex] = System.nanoTime() - tickStartNanos;
        writeIndex = (writeIndex + 1) % WINDOW;
        if (filled < WINDOW) filled++;
        totalTicks++;

        if (totalTicks % REPORT_INTERVAL == 0) report();
    }

    /** Rolling-window stats snapshot. Cheap — copies the ring buffer and sorts the copy. */
    public record Stats(int samples, double meanMs, double p95Ms, double maxMs, double tps) {}

    public Stats snapshotStats() {
        // When there are no samples, the mean is 0, so ScheduledTickCost's mean-greater-than-zero
        // guard reports 0 percent.
        if (filled == 0) return new Stats(0, 0, 0, 0, 20.0);
        final long[] copy = Arrays.copyOf(samplesNanos, filled);
        Arrays.sort(copy);
        long sum = 0;
        for (long v : copy) sum += v;
        final double meanMs = (sum / (double) filled) / 1e6;
        final double maxMs  = copy[filled - 1] / 1e6;
        // With 200 samples this is index ceil(190)-1 = 189, the 190th smallest; with 1 sample it
        // is index 0.
        final double p95Ms  = copy[Math.min(filled - 1, (int) Math.ceil(0.95 * filled) - 1)] / 1e6;
        final double tps    = meanMs <= TICK_BUDGET_MS ? 20.0 : 1000.0 / meanMs;
        return new Stats(filled, meanMs, p95Ms, maxMs, tps);
    }

    private void report() {
        final Stats s = snapshotStats();
        if (s.samples() == 0) return;
        LOGGER.info("[Threadcore/Bench] last {} ticks | MSPT mean={} p95={} max={} | TPS={}",
                s.samples(),
                String.format("%.2f", s.meanMs()),
                String.format("%.2f", s.p95Ms()),
                String.format("%.2f", s.maxMs()),
                String.format("%.1f", s.tps()));
    }
}
