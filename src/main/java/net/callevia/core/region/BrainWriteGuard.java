package net.callevia.core.region;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.callevia.api.config.Props;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.audit.Audit;
import net.callevia.core.thread.ThreadContextHolder;

/**
 * Prevents cross-region brain state mutation and records brain races for triage.
 *
 * <h3>Modes</h3>
 * <ul>
 *   <li><b>Default</b>: detect brain-state writes from a thread other than the
 *       entity's tick owner and defer them; count encounters.</li>
 *   <li><b>{@code unsafeNoBrainWriteDefer}</b>: detect and count only — cross-region
 *       writes proceed inline.</li>
 *   <li><b>{@code brainRaceProbe}</b>: additionally emit a
 *       {@code probe:brain-cross-write:<frame>} finding per cross-region write and
 *       count every guarded write.</li>
 * </ul>
 *
 * <p>Collisions and double ticks are reported as {@code race:*} audit findings.
 */
public final class BrainWriteGuard {

    public static final boolean UNSAFE_OFF =
            Props.getBoolean("unsafeNoBrainWriteDefer");
    public static final boolean TRACK = Audit.ENABLED
            || Props.getBoolean("brainRaceProbe");
    /** When true, count every guarded write and report each cross-region write. */
    public static final boolean PROBE = Props.getBoolean("brainRaceProbe");

    private static final AtomicLong ENCOUNTERS = new AtomicLong();
    private static final AtomicLong DEFERRED   = new AtomicLong();
    private static final AtomicLong REPLAYED   = new AtomicLong();
    private static final AtomicLong COLLISIONS = new AtomicLong();
    private static final AtomicLong DOUBLE_TICKS = new AtomicLong();
    /** Tally of guarded brain-state writes. Only written when {@link #PROBE}. */
    private static final LongAdder CALLS = new LongAdder();
    /** Set while a deferred write is replayed, so {@link #shouldDefer} passes it inline
     *  instead of deferring it again. */
    private static boolean replaying;

    private BrainWriteGuard() {}

    /** True when a brain-state write must not proceed inline and should be deferred
     *  instead. A region thread writing an entity it doesn't tick-own qualifies; so
     *  does a global-domain write to a tick-owned entity while regions are running
     *  and entities are offloaded. */
    public static boolean shouldDefer(final class_1309 owner) {
        if (PROBE) CALLS.increment();
        if (owner == null) return false;
        final String mine = ThreadContextHolder.regionId();
        if (mine == null) {
            // Replaying a deferred write — always allowed.
            if (replaying) return false;
            if (!RegionEntityTick.anyOffloaded()) return false;
            if (RegionManager.regionsQuiescent()) return false;
            if (ThreadContextHolder.get() != ThreadDomain.GLOBAL) return false;
            if (RegionEntityTick.tickOwnerOf(owner.method_5667()) == null) return false;
        } else if (mine.equals(RegionEntityTick.tickOwnerOf(owner.method_5667()))) {
            return false; // own entity on its owner-region turn — legitimate
        }
        ENCOUNTERS.incrementAndGet();
        if (PROBE) {
            // Name the writing frame so the finding identifies the call site.
            Audit.finding("probe:brain-cross-write:" + writerFrame(),
                    class_1299.method_5890(owner.method_5864())
                            + " owned by " + RegionEntityTick.tickOwnerOf(owner.method_5667())
                            + ", written by " + Thread.currentThread().getName(), true);
        }
        return !UNSAFE_OFF;
    }

    /** Defer a brain-state write through {@link RegionEntityIndexQueue}. The task is
     *  marked as a replay so {@link #shouldDefer} passes it inline. */
    public static void defer(final Runnable write) {
        DEFERRED.incrementAndGet();
        RegionEntityIndexQueue.deferTask(() -> {
            replaying = true;
            try { write.run(); REPLAYED.incrementAndGet(); }
            finally { replaying = false; }
        });
    }

    /** A DEFINITE race: a write to a brain while another thread is inside its tick. */
    public static void collision(final Object what, final class_1309 owner,
                                 final Thread ticker) {
        COLLISIONS.incrementAndGet();
        Audit.finding("race:brain-write",
                what + " on " + (owner == null ? "?" :
                        class_1299.method_5890(owner.method_5864()) + " " + owner.method_5667())
                        + " written by " + Thread.currentThread().getName()
                        + " at " + writerFrame()
                        + " while " + ticker.getName() + " is inside its Brain.tick", true);
    }

    /** A DEFINITE race: two threads inside the same entity's {@code Brain.tick}. */
    public static void doubleTick(final class_1309 owner, final Thread other) {
        DOUBLE_TICKS.incrementAndGet();
        Audit.finding("race:brain-double-tick",
                (owner == null ? "?" : class_1299.method_5890(owner.method_5864())
                        + " " + owner.method_5667())
                        + " entered by " + Thread.currentThread().getName()
                        + " while " + other.getName() + " is still inside", true);
    }

    /** The first stack frame above this guard / the Brain — i.e. who is writing. */
    private static final StackWalker WALKER =
            StackWalker.getInstance();

    static String writerFrame() {
        return WALKER.walk(frames -> frames
                .filter(f -> {
                    String c = f.getClassName();
                    return !c.equals(BrainWriteGuard.class.getName())
                            && !c.startsWith("net.minecraft.entity.ai.brain.Brain")
                            && !c.startsWith("net.minecraft.class_4095");
                })
                .findFirst()
                .map(f -> f.getClassName() + "." + f.getMethodName() + ":" + f.getLineNumber())
                .orElse("?"));
    }

    public static String report() {
        return "encounters=" + ENCOUNTERS.get() + " deferred=" + DEFERRED.get()
                + " replayed=" + REPLAYED.get() + " collisions=" + COLLISIONS.get()
                + " doubleTicks=" + DOUBLE_TICKS.get()
                + (PROBE ? " guardedWrites=" + CALLS.sum() : "")
                + " unsafeOff=" + UNSAFE_OFF + " tripwire=" + TRACK;
    }

    public static long encounters() { return ENCOUNTERS.get(); }
    public static long deferred()   { return DEFERRED.get(); }
    public static long replayed()   { return REPLAYED.get(); }
    public static long collisions() { return COLLISIONS.get(); }
    public static long doubleTicks() { return DOUBLE_TICKS.get(); }
}
