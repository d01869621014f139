/*
 * Collects scheduler and tick pairs from any thread in a lock-free queue and later applies them,
 * in arrival order, on whichever thread calls drainToMain. Counters track how many pairs were
 * deferred and how many were applied.
 */
package net.callevia.core.region;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_6757;
import net.minecraft.class_6760;
import net.callevia.core.diag.TickSchedulerProbe;

public final class RegionScheduledTickQueue {
    // Off by default.
    public static volatile boolean ENABLED = false;

    /**
     * The raw cast lets apply pass the wildcard-typed tick back to its own scheduler's
     * method_39363.
     */
    private record Deferred(class_6757<?> scheduler, class_6760<?> tick) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        void apply() {
            ((class_6757) scheduler).method_39363(tick);
        }
    }

    private static final ConcurrentLinkedQueue<Deferred> QUEUE = new ConcurrentLinkedQueue<>();

    private static final AtomicLong DEFERRED = new AtomicLong();
    private static final AtomicLong APPLIED = new AtomicLong();

    private RegionScheduledTickQueue() {}

    public static void defer(class_6757<?> scheduler, class_6760<?> tick) {
        TickSchedulerProbe.deferred();
        QUEUE.add(new Deferred(scheduler, tick));
        DEFERRED.incrementAndGet();
    }

    public static int drainToMain() {
        int n = 0;
        Deferred d;
        // Polling continues until the queue is empty, so pairs that other threads add during the
        // drain are applied in the same call.
        while ((d = QUEUE.poll()) != null) {
            d.apply();
            n++;
        }
        if (n > 0) APPLIED.addAndGet(n);
        return n;
    }

    public static long deferredCount() {
        return DEFERRED.get();
    }

    public static long appliedCount() {
        return APPLIED.get();
    }

    public static int pending() {
        return QUEUE.size();
    }
}
