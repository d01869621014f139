package net.callevia.core.region;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_5819;
import net.minecraft.class_6574;
import net.callevia.api.config.Props;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;

/**
 * Thread-dispatching random delegator. The recognised main thread uses
 * {@link #global}; region workers use a per-thread random. Other threads use
 * the per-thread random as well, unless the main thread is not yet known or
 * the {@link #PER_THREAD_FOREIGN} kill-switch is off, in which case they use
 * {@link #global}.
 */
public final class RegionDispatchRandom implements class_5819 {

    private final class_5819 global;
    private final ThreadLocal<class_5819> perThread = ThreadLocal.withInitial(class_5819::method_43047);

    /** Whether foreign threads (neither main nor region) get a per-thread
     *  random. Disabled with the property {@code unsafeSharedWorldRandom},
     *  which routes them to the shared {@code global} instead. */
    public static final boolean PER_THREAD_FOREIGN =
            !Props.getBoolean("unsafeSharedWorldRandom");

    /** Diagnostics: cumulative count of {@code pick()} calls from foreign
     *  threads. */
    private static final LongAdder FOREIGN =
            new LongAdder();
    /** Subset of {@link #FOREIGN}: foreign calls that were routed to the shared
     *  {@code global} because {@link #PER_THREAD_FOREIGN} was false. */
    private static final LongAdder FOREIGN_SHARED =
            new LongAdder();

    public RegionDispatchRandom(class_5819 global) {
        this.global = global;
    }

    private class_5819 pick() {
        // The main thread always uses the shared world random.
        if (ThreadContext.isRecognisedMainThread()) return global;
        if (ThreadContext.current() == ThreadDomain.REGION) return perThread.get();
        // Until the main thread is known, every other caller uses the shared random.
        if (ThreadContext.mainThreadForDiagnostics() == null) return global;
        // Foreign thread: per-thread random, or the shared one when the kill-switch is set.
        FOREIGN.increment();
        if (!PER_THREAD_FOREIGN) {
            FOREIGN_SHARED.increment();
            return global;
        }
        return perThread.get();
    }

    /** Diagnostics accessor: cumulative count of foreign-thread random reads
     *  observed via this delegator. */
    public static long foreignCalls() { return FOREIGN.sum(); }
    /** Diagnostics: subset of {@link #foreignCalls} that hit the shared
     *  {@code global}. */
    public static long foreignSharedCalls() { return FOREIGN_SHARED.sum(); }

    @Override public class_5819 method_38420() { return pick().method_38420(); }
    @Override public class_6574 method_38421() { return pick().method_38421(); }
    @Override public void     method_43052(long seed)           { pick().method_43052(seed); }
    @Override public int      method_43054()                    { return pick().method_43054();       }
    @Override public int      method_43048(int bound)           { return pick().method_43048(bound);  }
    @Override public long     method_43055()                    { return pick().method_43055();       }
    @Override public boolean  method_43056()                    { return pick().method_43056();       }
    @Override public float    method_43057()                    { return pick().method_43057();       }
    @Override public double   method_43058()                    { return pick().method_43058();       }
    @Override public double   method_43059()                    { return pick().method_43059();       }
}
