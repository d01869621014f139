/*
 * Tallies entity removals per reason in a concurrent map of adders, so any thread may record one.
 * summary adds up each counter into a map sorted by the reason's text, for the stop log.
 */
package net.callevia.core.audit;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_1297;

/** Counts server-side entity removals by reason; the totals are logged when the server stops. */
public final class BehaviourMonitor {

    private static final Map<class_1297.class_5529, LongAdder> REMOVALS = new ConcurrentHashMap<>();

    private BehaviourMonitor() {}

    public static void onRemoved(class_1297.class_5529 reason) {
        // A null reason is ignored. The first removal of a reason creates its counter.
        if (reason != null) REMOVALS.computeIfAbsent(reason, r -> new LongAdder()).increment();
    }

    static String summary() {
        Map<String, Long> out = new TreeMap<>();
        REMOVALS.forEach((r, n) -> out.put(String.valueOf(r), n.sum()));
        return out.toString();
    }
}
