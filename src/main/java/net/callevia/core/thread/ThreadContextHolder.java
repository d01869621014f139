/*
 * Holds each thread's domain tag and region id in thread-locals and keeps one registered server
 * thread apart from the rest. Tagging that thread as anything but GLOBAL is refused, and it
 * reports no region id. markMainThread must run before either check has any effect.
 */
package net.callevia.core.thread;

import java.util.concurrent.atomic.AtomicReference;

import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadContextHolder extends ThreadContext {
    public static final ThreadContextHolder INSTANCE = new ThreadContextHolder();

    /**
     * A thread that was never tagged, or was cleared, reads UNKNOWN rather than null.
     */
    private static final ThreadLocal<ThreadDomain> DOMAIN = ThreadLocal.withInitial(() -> ThreadDomain.UNKNOWN);
    private static final ThreadLocal<String> REGION_ID = new ThreadLocal<>();

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/ThreadContext");
    private static final AtomicReference<Thread> MAIN = new AtomicReference<>();

    private ThreadContextHolder() {}

    @Override
    public ThreadDomain getCurrentDomain() {
        return DOMAIN.get();
    }

    // The server thread is always GLOBAL; any other tag on it is refused and logged.
    public static void set(ThreadDomain domain) {
        // Until markMainThread is called, MAIN holds null, so this comparison never matches and
        // every tag is accepted. A refusal also leaves the earlier tag in place rather than
        // forcing GLOBAL.
        if (domain != ThreadDomain.GLOBAL && Thread.currentThread() == MAIN.get()) {
            LOGGER.error("[Threadcore/ThreadContext] REFUSED to tag the server thread as {} \u2014 it is GLOBAL by construction and ThreadContext.current() short-circuits on that. Something is running region or async work on the server thread; that work would bypass every ownership guard in the mod.",
                    domain, new Throwable("tagging site"));
            return;
        }
        DOMAIN.set(domain);
    }

    public static void markMainThread(Thread t) {
        MAIN.set(t);
    }

    public static void clear() {
        // Using remove rather than set(null) lets DOMAIN fall back to its UNKNOWN initial value on
        // the next read.
        DOMAIN.remove();
        REGION_ID.remove();
    }

    public static void setRegionId(String id) {
        REGION_ID.set(id);
    }

    public static String regionId() {
        if (Thread.currentThread() == MAIN.get()) return null;
        return REGION_ID.get();
    }

    public static ThreadDomain get() {
        return DOMAIN.get();
    }
}
