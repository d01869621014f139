package net.callevia.api.guard;

import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;

/** Checks on the calling thread's {@link ThreadDomain}. */
public final class ThreadGuard {

    private ThreadGuard() {}

    public static boolean is(ThreadDomain domain) {
        return ThreadContext.current() == domain;
    }

    /** Throws {@link IllegalStateException} if the caller is on a thread of {@code domain}. */
    public static void forbid(ThreadDomain domain) {
        if (is(domain)) {
            throw new IllegalStateException("[Threadcore/ThreadGuard] forbidden in domain " + domain
                    + " (thread '" + Thread.currentThread().getName() + "')");
        }
    }
}
