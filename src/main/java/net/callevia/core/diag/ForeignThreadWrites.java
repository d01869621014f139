package net.callevia.core.diag;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.callevia.api.thread.ThreadDomain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects world writes from threads Threadcore has no claim on.
 *
 * <p>The caller counts the actual write call sites; this records that a write
 * came from a foreign thread, logs a stack trace <strong>once per
 * thread</strong>, and counts the rest, so a busy thread cannot flood the log
 * and a quiet one cannot pass unnoticed.
 */
public final class ForeignThreadWrites {
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/ForeignWrite");

    private static final AtomicLong COUNT = new AtomicLong();
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    private ForeignThreadWrites() {
    }

    /** Record one world write made from a thread Threadcore cannot place. */
    public static void record(ThreadDomain domain, String threadName) {
        COUNT.incrementAndGet();
        if (SEEN.add(threadName)) {
            // First sighting of this thread: the stack identifies who is writing.
            LOGGER.error("[Threadcore/ForeignWrite] world write from '{}' (domain {}) — neither a region thread nor the server thread. Threadcore's deferrals and guards do not apply to it, so its writes are unsynchronised against every region.",
                    threadName, domain, new Throwable("foreign world write"));
        }
    }

    public static long count() {
        return COUNT.get();
    }

    public static int distinctThreads() {
        return SEEN.size();
    }

    public static void reset() {
        COUNT.set(0);
        SEEN.clear();
    }
}
