package net.callevia.core.bench;

import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the cost on the main server thread of processing scheduled block
 * ticks and scheduled fluid ticks.
 *
 * <p>The measured work is bracketed by {@link #begin()} and {@link #end()}.
 * An {@code END_SERVER_TICK} hook then logs the accumulated time every 200
 * ticks, as ms per tick and as a share of the mean MSPT reported by
 * {@link ServerTickBenchmark}.
 *
 * <p>Measurement only: it does not change what scheduled ticks do or when
 * they run.
 */
public final class ScheduledTickCost {

    /** Set to true by {@link #installIfEnabled()}. */
    public static volatile boolean ENABLED = false;

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/ScheduledTickCost");

    private static final ThreadLocal<Long> START = ThreadLocal.withInitial(() -> 0L);
    private static final AtomicLong TICK_NANOS = new AtomicLong();
    private static final AtomicLong TOTAL_NANOS = new AtomicLong();
    private static final AtomicLong CALLS = new AtomicLong();

    private static long windowNanos = 0;
    private static int windowTicks = 0;

    private ScheduledTickCost() {}

    public static void installIfEnabled() {
        if (!Props.getBoolean("scheduledTickCost")) return;
        ENABLED = true;
        ServerTickEvents.END_SERVER_TICK.register(ScheduledTickCost::onTickEnd);
        LOGGER.info("[Threadcore/ScheduledTickCost] Armed — measuring main-thread scheduled block/fluid tick cost.");
    }

    public static void begin() {
        START.set(System.nanoTime());
    }

    /** Adds the time since the matching {@link #begin()} on this thread. */
    public static void end() {
        long s = START.get();
        if (s == 0L) return; // no begin() since the last end() — skip
        final long dt = System.nanoTime() - s;
        TICK_NANOS.addAndGet(dt);
        TOTAL_NANOS.addAndGet(dt);
        CALLS.incrementAndGet();
        START.set(0L);
    }

    private static void onTickEnd(MinecraftServer server) {
        windowNanos += TICK_NANOS.getAndSet(0L);
        if (++windowTicks < 200) return; // log every 200 ticks

        final double msPerTick = windowNanos / 1e6 / windowTicks;
        final ServerTickBenchmark.Stats stats = ServerTickBenchmark.INSTANCE.snapshotStats();
        final double pctOfMspT = (stats.meanMs() > 0) ? (msPerTick / stats.meanMs()) * 100.0 : 0;

        LOGGER.info("[Threadcore/ScheduledTickCost] last {} ticks | scheduled-tick processing {} ms/tick = {}% of {} ms MSPT | scheduler calls {}",
                windowTicks, String.format("%.4f", msPerTick),
                String.format("%.2f", pctOfMspT), String.format("%.2f", stats.meanMs()),
                CALLS.get());

        windowNanos = 0; windowTicks = 0;
    }

    /** Total measured scheduled-tick cost since boot, in milliseconds. */
    public static double totalMs() {
        return TOTAL_NANOS.get() / 1e6;
    }
}
