package net.callevia.core.region;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.callevia.api.config.Props;

/**
 * Per-region tick-time tracking plus a per-region circuit breaker.
 *
 * <ul>
 *   <li>{@code CLOSED} -- normal. {@link #OVERRUN_STREAK} consecutive over-budget ticks
 *       open the breaker.</li>
 *   <li>{@code OPEN} -- the region falls back for {@link #COOLDOWN_TICKS} ticks.</li>
 *   <li>{@code HALF_OPEN} -- after the cooldown one tick is measured. Within budget the
 *       breaker closes; over budget it opens again.</li>
 * </ul>
 *
 * Tunable via {@code regionBudgetMs}, {@code regionOverrunStreak} and
 * {@code regionCooldownTicks}; {@code noLoadGovernor} disables the breaker.
 */
public final class RegionLoadGovernor {
    /** Per-region tick budget, ms. Over it = an overrun. */
    public static volatile long    BUDGET_MS        = Props.getLong("regionBudgetMs",
        25L);
    /** Consecutive over-budget ticks before the breaker opens. */
    public static volatile int     OVERRUN_STREAK   = Props.getInt("regionOverrunStreak",
        5);
    /** Disables measurement and the breaker. */
    public static final boolean    DISABLED         = Props.getBoolean("noLoadGovernor");

    private enum Mode { CLOSED, OPEN, HALF_OPEN }

    private static final class State {
        volatile Mode mode = Mode.CLOSED;
        volatile int  overruns   = 0;     // consecutive over-budget ticks
        volatile int  cooldown   = 0;     // ticks until the next probe
        volatile long lastMs     = 0;     // most recent tick
        volatile long peakMs     = 0;     // slowest ever
        volatile int  trialScale = 1;
        volatile boolean measured = false; // a real tick has been timed
    }

    private static final Map<String, State> STATE = new ConcurrentHashMap<>();
    private static final AtomicLong FALLBACKS_ENGAGED = new AtomicLong();
    private static final AtomicLong FALLBACKS_RELEASED = new AtomicLong();

    /** Ticks an opened region stays fallen back before it is probed again. */
    public static volatile int  COOLDOWN_TICKS    = Props.getInt("regionCooldownTicks",
        600);

    private RegionLoadGovernor() {}

    // ---- measurement (feeds the breaker) ----------------------------------------

    /** Record one tick's duration and advance that region's breaker. */
    public static void recordTickDuration(String regionId, long nanos) {
        // Null ids are ignored and never get state.
        if (DISABLED || regionId == null) return;
        State s = STATE.computeIfAbsent(regionId, k -> new State());
        // Integer division truncates: 25_999_999 ns is 25 ms, which does not exceed the default 25
        // ms budget.
        long ms = nanos / 1_000_000;
        s.lastMs = ms;
        if (ms > s.peakMs) s.peakMs = ms;
        s.measured = true;

        // A tick measured while OPEN does not count toward the breaker.
        if (s.mode == Mode.OPEN) { s.trialScale = 1; return; }

        // The measured time is scaled by the noted trial scale before it is
        // compared with the budget.
        int scale = s.trialScale;
        // The scale covers one tick only; it is consumed here, so the tick after is measured
        // unscaled.
        s.trialScale = 1;
        // Example: 10 ms at scale 3 projects to 30 ms, over the default 25 ms budget.
        long projected = ms * scale;
        // Strictly greater: a tick exactly at the budget counts as within it.
        boolean overran = projected > BUDGET_MS;

        // The probe decides alone: one overrun reopens for a full cooldown, and one good tick
        // closes with a fresh streak.
        if (s.mode == Mode.HALF_OPEN) {
            if (overran) open(s); else { s.mode = Mode.CLOSED; s.overruns = 0; }
            return;
        }
        // Only consecutive overruns count, since any tick within budget resets the streak. With
        // the default 5, the fifth overrun in a row opens.
        if (overran) { if (++s.overruns >= OVERRUN_STREAK) open(s); }
        else s.overruns = 0;
    }

    /** Open the breaker and arm the cooldown. */
    private static void open(State s) {
        s.mode = Mode.OPEN;
        // Cleared so the streak starts from zero once the breaker closes again.
        s.overruns = 0;
        // Read at open time, so a change to COOLDOWN_TICKS affects only breakers opened after it.
        s.cooldown = COOLDOWN_TICKS;
        FALLBACKS_ENGAGED.incrementAndGet();
    }

    // ---- queries ----------------------------------------------------------------

    /** Whether this region's next tick should be measured as a trial. */
    public static boolean wantsTrial(String regionId) {
        if (DISABLED) return false;
        State s = STATE.get(regionId);
        // A region with no state is measured, so its first tick creates a baseline.
        if (s == null) return true;                      // never seen
        return !s.measured                               // never timed yet
            || s.mode == Mode.HALF_OPEN                  // probe tick
            || s.overruns > 0;                           // mid-streak
    }

    /** Record the scale of the upcoming tick, so {@link #recordTickDuration} can
     *  apply it to the measurement. */
    public static void noteTrialScale(String regionId, int scale) {
        // Zero or negative scales are stored as 1, so a scale never shrinks a measurement.
        STATE.computeIfAbsent(regionId, k -> new State())
             .trialScale = Math.max(1, scale);
    }

    /**
     * Count down an open region's cooldown and say whether this tick should fall back.
     * When the cooldown runs out the region goes HALF_OPEN and this tick is the probe.
     */
    public static boolean shouldFallBack(String regionId) {
        if (DISABLED) return false;
        State s = STATE.get(regionId);
        if (s == null) return false;

        if (s.mode == Mode.OPEN) {
            // With the default 600, calls 1-599 return true and the 600th flips to HALF_OPEN.
            // advanceClock decrements the same counter.
            if (--s.cooldown <= 0) {
                s.mode = Mode.HALF_OPEN;
                FALLBACKS_RELEASED.incrementAndGet();
                return false;            // this tick is the probe
            }
            return true;
        }
        return false;
    }

    /** Whether this region is fallen back, mid-streak, or has ever been over budget. */
    public static boolean isHot(String regionId) {
        State s = STATE.get(regionId);
        // peakMs is cleared only by forget or reset, so after one tick over budget the region
        // reports hot from then on.
        return s != null && (s.mode == Mode.OPEN || s.overruns > 0
            || s.peakMs > BUDGET_MS);
    }

    /** Count down the cooldown of every fallen-back region. */
    public static void advanceClock() {
        if (DISABLED) return;
        for (State s : STATE.values()) {
            // Same transition as shouldFallBack, and either path counts one release.
            if (s.mode == Mode.OPEN && --s.cooldown <= 0) {
                s.mode = Mode.HALF_OPEN;
                FALLBACKS_RELEASED.incrementAndGet();
            }
        }
    }

    /** Drop a region's state (it unloaded). */
    public static void forget(String regionId) {
        if (regionId != null) STATE.remove(regionId);
    }

    // ---- stats ------------------------------------------------------------------

    public static long fallbacksEngaged()   { return FALLBACKS_ENGAGED.get(); }
    public static long fallbacksReleased()  { return FALLBACKS_RELEASED.get(); }

    /** Regions currently fallen back (OPEN). */
    public static int currentlyFallenBack() {
        int n = 0;
        for (State s : STATE.values()) if (s.mode == Mode.OPEN) n++;
        return n;
    }

    public static int trackedRegions() { return STATE.size(); }

    /**
     * Short tick-time distribution across tracked regions, slowest first, at most six
     * entries. Keys are the region id after its last ':'.
     */
    public static String distribution() {
        ArrayList<Map.Entry<String, Long>> rows = new ArrayList<>();
        for (Map.Entry<String, State> e : STATE.entrySet())
            rows.add(Map.entry(e.getKey(), e.getValue().lastMs));
        // Ordered by the most recent tick, not the peak.
        rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Map.Entry<String, Long> r : rows) {
            // n counts rows already written. With 8 rows, six are shown followed by " +2 more".
            if (n++ >= 6) { sb.append(" +").append(rows.size() - 6).append(" more"); break; }
            if (n > 1) sb.append(' ');
            // The greedy match strips up to the last ':', so "minecraft:overworld:3,-2" becomes
            // "3,-2".
            sb.append(r.getKey().replaceAll(".*:", "")).append('=').append(r.getValue()).append("ms");
        }
        // An empty map yields "(none)", never an empty string.
        return sb.length() == 0 ? "(none)" : sb.toString();
    }

    /** Largest peak tick time over all tracked regions, ms. */
    public static long slowestRegionMs() {
        long worst = 0;
        // Zero when no region is tracked.
        for (State s : STATE.values()) worst = Math.max(worst, s.peakMs);
        return worst;
    }

    public static void reset() {
        // Clears state and counters; the tunables keep their values.
        STATE.clear();
        FALLBACKS_ENGAGED.set(0);
        FALLBACKS_RELEASED.set(0);
    }
}
