package net.callevia.core.region;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * Drain queue for deferred main-thread state edits. A region task defers a
 * block-state edit here instead of applying it inline; the main thread
 * applies every queued edit when it drains the queue.
 *
 * <h2>Thread safety</h2>
 * The queue is a lock-free {@link ConcurrentLinkedQueue}. Any thread may
 * enqueue; the main thread drains. The drain applies every queued edit
 * directly via {@code world.setBlockState}; no global world lock is taken
 * here.
 */
public final class RegionWorldEditQueue {

    /** Default OFF. */
    public static volatile boolean ENABLED = false;

    /**
     * One deferred state edit. Every queued entry captures all the info
     * needed to re-apply it later on the main thread.
     */
    private record Edit(class_1937 world, class_2338 pos,
                        class_2680 state, int flags) {
        void apply() {
            world.method_8652(pos, state, flags);
        }
    }

    private static final ConcurrentLinkedQueue<Edit> QUEUE = new ConcurrentLinkedQueue<>();
    private static final AtomicLong DEFERRED = new AtomicLong();
    private static final AtomicLong APPLIED = new AtomicLong();

    private RegionWorldEditQueue() {}

    /**
     * Enqueue a deferred state edit. Called from a region owner thread.
     * The {@code pos} is snapshotted (class_2338 is mutable in MC so we freeze it
     * via {@link class_2338#method_10062}).
     */
    public static void defer(class_1937 world, class_2338 pos,
                             class_2680 state, int flags) {
        QUEUE.add(new Edit(world, pos.method_10062(), state, flags));
        DEFERRED.incrementAndGet();
    }

    /**
     * Drain the queue; called by the main-thread tick. Applies every
     * queued edit. Returns the count applied this drain.
     */
    public static int drainToMain() {
        int n = 0;
        Edit e;
        while ((e = QUEUE.poll()) != null) {
            e.apply();
            n++;
        }
        if (n > 0) {
            APPLIED.addAndGet(n);
            MAX_DRAIN.accumulate(n);
        }
        return n;
    }

    /** Largest number of deferred edits ever drained in a single main-thread pass. */
    private static final LongAccumulator MAX_DRAIN =
            new LongAccumulator(Math::max, 0);

    public static long maxDrainPerTick() { return MAX_DRAIN.get(); }

    public static long deferredCount() { return DEFERRED.get(); }
    public static long appliedCount() { return APPLIED.get(); }
    public static int pending() { return QUEUE.size(); }
}
