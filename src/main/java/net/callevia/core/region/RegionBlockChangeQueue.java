package net.callevia.core.region;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2338;
import net.minecraft.class_3215;

/**
 * Queue of block-update marks deferred from region threads and applied later
 * on the main thread.
 *
 * <p>Both counters tick so the deferral volume can be inspected.
 */
public final class RegionBlockChangeQueue {

    /** Off by default. */
    public static volatile boolean ENABLED = false;

    private record Deferred(class_3215 manager, class_2338 pos) {
        void apply() { manager.method_14128(pos); }
    }

    private static final ConcurrentLinkedQueue<Deferred> QUEUE =
            new ConcurrentLinkedQueue<>();

    private static final AtomicLong DEFERRED = new AtomicLong();
    private static final AtomicLong APPLIED  = new AtomicLong();

    private RegionBlockChangeQueue() {}

    /** Queue a deferred block update. Safe to call from any thread. */
    public static void defer(final class_3215 manager, final class_2338 pos) {
        QUEUE.add(new Deferred(manager, pos.method_10062()));
        DEFERRED.incrementAndGet();
    }

    /** Apply every queued update; meant for the main thread. */
    public static int drainToMain() {
        int n = 0;
        Deferred d;
        while ((d = QUEUE.poll()) != null) {
            d.apply();
            n++;
        }
        if (n > 0) APPLIED.addAndGet(n);
        return n;
    }

    public static long deferredCount() { return DEFERRED.get(); }
    public static long appliedCount()  { return APPLIED.get(); }
    public static int  pending()       { return QUEUE.size(); }
}
