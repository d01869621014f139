package net.callevia.api.thread;

/**
 * The calling thread's {@link ThreadDomain}, as told by the provider Threadcore registers.
 *
 * <p>The server thread becomes known the first time the provider reports {@link ThreadDomain#GLOBAL}
 * on it (Threadcore tags it at the start of each server tick); from then on {@link #current()}
 * answers GLOBAL for that thread without asking the provider.
 */
public abstract class ThreadContext {

    private static volatile ThreadContext provider;
    private static volatile Thread mainThread;

    protected ThreadContext() {}

    /** The calling thread's domain, as this provider tracks it. */
    public abstract ThreadDomain getCurrentDomain();

    public static void setProvider(ThreadContext p) {
        provider = p;
    }

    /** GLOBAL on the server thread, otherwise the provider's answer; UNKNOWN with no provider. */
    public static ThreadDomain current() {
        Thread self = Thread.currentThread();
        if (self == mainThread) return ThreadDomain.GLOBAL;
        ThreadContext p = provider;
        ThreadDomain d = p == null ? null : p.getCurrentDomain();
        if (d == null) return ThreadDomain.UNKNOWN;
        if (d == ThreadDomain.GLOBAL) {
            Thread known = mainThread;
            if (known == null || !known.isAlive()) mainThread = self;
        }
        return d;
    }

    /** Whether the caller is the known server thread. Probed by name at pre-launch; keep the name. */
    public static boolean isRecognisedMainThread() {
        return current() == ThreadDomain.GLOBAL && Thread.currentThread() == mainThread;
    }

    /** The server thread, or null until it is known. For diagnostics only. */
    public static Thread mainThreadForDiagnostics() {
        return mainThread;
    }
}
