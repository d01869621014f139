package net.callevia.core.audit;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.callevia.api.config.Props;

/** Conservation of {@linkplain #ITEMS items} and {@linkplain #XP experience}, in live totals,
 *  so a quantity can only leave with a cause, or arrive with one.
 *  We keep a live total and try to explain every change in it.  A change no event explains is a finding.
 *  <p>The live totals are matched entity to entity, by id and identity. */
public final class ConservationLedger {
    public static final ConservationLedger ITEMS = new ConservationLedger("items", true);
    public static final ConservationLedger XP = new ConservationLedger("xp", false);

    private final String name;
    private final boolean items;
    private final Int2ObjectOpenHashMap<Tracked> live = new Int2ObjectOpenHashMap<>();
    /**
     * Sorted, so the summary lists booking keys in a stable order.
     */
    private final Map<String, Long> booked = new TreeMap<>();
    private long unexplainedPlus;
    private long unexplainedMinus;

    /** Amounts added into existing entities, which may excuse a growth a later check sees.
     *  What is not spent within {@link #GRACE_SCANS} scans is written off. */
    private final List<long[]> spawnCredits = new ArrayList<>();
    private long expiredCredits;
    /** Entity ids this ledger's hooks are changing, so a nested hook does not change the books again.
     *  A list rather than a flag, because one event can involve two entities. */
    private final IntArrayList inEvent = new IntArrayList();
    /** Diagnostic: suppress the match (both entity and neighbour) and report every loss directly. */
    public static final boolean NO_TRANSFER_MATCH = Boolean.parseBoolean(Props.get("unsafeNoLedgerTransferMatch", "false"));

    private static final class Tracked {
        final class_1297 entity;
        long value;
        /** The item when this was last seen, so a change of item with no removal in between is a
         *  finding. */
        String item;
        Tracked(class_1297 entity, long value, String item) {
            this.entity = entity;
            this.value = value;
            this.item = item;
        }
    }

    /** How many scans a loss waits for a matching gain before it is reported, and how far away
     *  that gain may be. */
    private static final int GRACE_SCANS = 3;
    private static final double MATCH_RADIUS = 8.0;

    private static final class PendingLoss {
        final int entityId;
        /** The item the loser held, or empty for experience.  A match names the same one. */
        final String item;
        /** The loser's dimension.  A match stays in one world. */
        final String world;
        /** Where the loser was, for the distance to a gainer. */
        final double x, y, z;
        long amount;
        final long recordedAtScan;
        final String describe;
        final String when;
        /** The captured stack trace, for a {@code lost-without-cause} finding, taken when the loss
         *  is seen because it is reported only some scans later. */
        final String stack;
        PendingLoss(int entityId, String item, String world, double x, double y, double z,
                    long amount, long recordedAtScan, String describe, String when, String stack) {
            this.entityId = entityId;
            this.item = item;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.amount = amount;
            this.recordedAtScan = recordedAtScan;
            this.describe = describe;
            this.when = when;
            this.stack = stack;
        }
    }

    /** Losses that no gain has yet absorbed. */
    private final List<PendingLoss> pendingLosses = new ArrayList<>();

    private long scans;
    private long matchedByEntity;
    private long matchedByNeighbour;
    private long reportedUnmatched;
    private int stacksCaptured;
    private static final int MAX_CAPTURED_STACKS = 10;

    private ConservationLedger(String name, boolean items) {
        this.name = name;
        this.items = items;
    }

    /** Diagnostic: when set, each tracked item stack is mapped to its entity, so a count change or
     *  removal outside an event can be reported. */
    public static final boolean TRACE_ITEMS = Boolean.getBoolean("threadcore.auditTraceItems");
    /**
     * Keyed by identity, so two equal stacks still map to their own entities.
     */
    private final IdentityHashMap<Object, class_1297> stackOwner = new IdentityHashMap<>();

    /** Called with a traced stack's new count.  A change outside any event is a finding. */
    public synchronized void traceStackChange(Object stack, int newCount) {
        class_1297 owner = stackOwner.get(stack);
        // Changes made inside one of our events, or while spawning, are expected and not reported.
        if (owner == null || inEvent.contains(owner.method_5628())
                || AuditHooks.SPAWNING.get() > 0) {
            return;
        }
        Audit.finding("trace:item-count-changed-outside-event",
                describe(owner) + " -> " + newCount + " on " + Thread.currentThread().getName(), true);
    }

    /** Reports the removal of a tracked entity and the thread it happened on. */
    public synchronized void traceRemoval(class_1297 e, class_1297.class_5529 reason) {
        if (live.containsKey(e.method_5628())) {
            Audit.finding("trace:item-removal",
                    describe(e) + " " + reason + " on " + Thread.currentThread().getName()
                            + (inEvent.contains(e.method_5628()) ? " (in event)" : ""),
                    true);
        }
    }

    private void own(class_1297 e) {
        if (TRACE_ITEMS && e instanceof net.minecraft.class_1542 item) {
            stackOwner.put(item.method_6983(), e);
        }
    }

    /** The ledger that counts what this object holds, if any. */
    public static ConservationLedger of(class_1297 e) {
        if (e instanceof net.minecraft.class_1542) {
            return ITEMS;
        }
        if (e instanceof net.minecraft.class_1303) {
            return XP;
        }
        return null;
    }

    // values

    /** What an entity holds: an item stack's count or an orb's experience, zero for anything else. */
    static long valueOf(class_1297 e) {
        if (e instanceof net.minecraft.class_1542 item) {
            return item.method_6983().method_7947();
        }
        if (e instanceof net.minecraft.class_1303 orb) {
            // Sum the Clumps map when that mod is present, otherwise value*count
            Method clumps = clumpsMap(orb);
            if (clumps != null) {
                try {
                    var map = clumps.invoke(orb);
                    if (map instanceof Map<?, ?> m) {
                        long v = 0;
                        for (var en : m.entrySet()) {
                            // Each entry's key is multiplied by its value and the products are
                            // summed.  Example: {3=2, 7=1} holds 3*2 + 7*1 = 13.
                            v += ((Number) en.getKey()).longValue() * ((Number) en.getValue()).longValue();
                        }
                        return v;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // fall through to the vanilla quantity
                }
            }
            // Any failure in the reflective path falls back to this product.
            return (long) orb.method_5919()
                    * ((net.callevia.core.mixin.audit.ExperienceOrbAccessor) orb).threadcore$pickingCount();
        }
        return 0;
    }

    private static volatile Method clumpsMap;
    private static volatile boolean clumpsLooked;

    private static Method clumpsMap(net.minecraft.class_1303 orb) {
        // Looked up once for the first orb seen and cached, null included.  The flag is written
        // after the method, so a reader that sees it set also sees the lookup's result.
        if (!clumpsLooked) {
            try {
                clumpsMap = orb.getClass().getMethod("clumps$getClumpedMap");
            } catch (NoSuchMethodException absent) {
                clumpsMap = null;
            }
            clumpsLooked = true;
        }
        return clumpsMap;
    }

    /** The item named for the books, keeping the last good name once a stack has emptied. */
    private static String lastItem(String previous, class_1297 e) {
        // An emptied stack keeps the previous name, so the books still say what it held.
        return (e instanceof net.minecraft.class_1542 item && item.method_6983().method_7960())
                ? previous : itemOf(e);
    }

    /** The registry name of the item, or null for anything that is not an item. */
    private static String itemOf(class_1297 e) {
        return e instanceof net.minecraft.class_1542 item
                ? class_7923.field_41178.method_10221(item.method_6983().method_7909()).toString()
                : null;
    }

    // events

    private boolean onMain() {
        MinecraftServer server = Audit.server();
        // A null server also counts as off the main thread, so nothing is booked before one is
        // set.
        if (server != null && server.method_18854()) {
            return true;
        }
        Audit.finding("off-main:ledger-" + name, "ledger event on " + Thread.currentThread().getName(), true);
        return false;
    }

    private void book(String key, long v) {
        if (v != 0) {
            booked.merge(key, v, Long::sum);
        }
    }

    /** Entities arrive this way when spawned or loaded.  What they hold is booked rather than
     *  questioned. */
    public synchronized void onAdd(class_1297 e, boolean spawned) {
        if (!Audit.ENABLED || !onMain()) {
            return;
        }
        // A second add for a key already live is ignored, so a value is never booked twice.
        if (live.containsKey(e.method_5628())) {
            return;
        }
        // Already removed entities are only noted, never made live or booked.
        if (e.method_31481()) {
            // An entity added already removed adds nothing live.
            Audit.note("added already removed: " + describe(e) + " (" + e.method_35049()
                    + ") value " + valueOf(e) + (spawned ? " spawned" : " loaded"));
            return;
        }
        long v = valueOf(e);
        live.put(e.method_5628(), new Tracked(e, v, itemOf(e)));
        own(e);
        book(spawned ? "created" : "loaded", v);
    }

    /** An entity is gone.  A change since it was last seen is checked, and what it still holds is
     *  booked as unloaded or destroyed. */
    public synchronized void onRemove(class_1297 e, class_1297.class_5529 reason) {
        if (!Audit.ENABLED) {
            return;
        }
        // Off the main thread nothing is checked or booked; only a tracked entity's removal is
        // reported.
        if (!onMain()) {
            // Off the main thread this is only reported; the live map is left alone.
            if (live.containsKey(e.method_5628())) {
                Audit.finding("off-main:" + name + "-removed",
                        describe(e) + " removed (" + reason + ") on " + Thread.currentThread().getName(), true);
            }
            return;
        }
        if (inEvent.contains(e.method_5628())) {
            // Our own event is ending this entity and settles it afterwards.
            return;
        }
        Tracked t = live.remove(e.method_5628());
        if (t == null) {
            return;
        }
        long now = valueOf(e);
        // Drift since the last scan is checked before the remaining value is booked.
        check(t, now, "at removal (" + reason + ")");
        // These three reasons are booked as unloaded; every other reason is booked as destroyed
        // under its own name.
        boolean unloaded = reason == class_1297.class_5529.field_27000
                || reason == class_1297.class_5529.field_27001
                || reason == class_1297.class_5529.field_27002;
        book(unloaded ? "unloaded" : "destroyed:" + reason, now);
    }

    /** Runs an event that changes what {@code a} and {@code b} hold (either may be null) and books
     *  the net change under {@code sink}.  A merge must leave the total as it was. */
    public synchronized <T> T around(class_1297 a, class_1297 b, String sink, Supplier<T> body) {
        // Drift since the last scan is checked before the values are captured, so it is not
        // charged to this event's sink.
        if (!Audit.ENABLED || !onMain()) {
            return body.get();
        }
        precheck(a);
        precheck(b);
        long beforeA = a == null ? 0L : valueOf(a);
        long beforeB = b == null ? 0L : valueOf(b);
        // Nested calls each truncate back to their own mark, so an inner event never clears the
        // ids an outer event still holds.
        int mark = inEvent.size();
        if (a != null) {
            inEvent.add(a.method_5628());
        }
        if (b != null) {
            inEvent.add(b.method_5628());
        }
        // When the body throws, the finally block still settles, with completed false, so the
        // books are booked as interrupted and the exception still propagates.
        boolean completed = false;
        try {
            T result = body.get();
            completed = true;
            return result;
        } finally {
            // The ids are released before settling, so removals the body triggered were skipped by
            // onRemove and are settled here instead.
            inEvent.size(mark);
            try {
                settleAround(a, b, sink, beforeA, beforeB, completed);
            } catch (Throwable ignored) {
                // the event's own outcome wins over the books
            }
        }
    }

    private void settleAround(class_1297 a, class_1297 b, String sink, long beforeA, long beforeB, boolean completed) {
        // A removed entity counts as zero afterwards, whatever its stack still reports.
        long afterA = a == null ? 0L : a.method_31481() ? 0L : valueOf(a);
        long afterB = b == null ? 0L : b.method_31481() ? 0L : valueOf(b);
        settle(a, afterA);
        settle(b, afterB);
        // The amount that left both entities, positive when the sum fell.  Example: a holds 5 and
        // b holds 3; a merge leaves a at 8 and removes b, so 8 - (8 + 0) = 0 and nothing is
        // reported.
        long removedTotal = beforeA + beforeB - (afterA + afterB);
        if (!completed) {
            // An interrupted event books whatever moved, either way.
            if (removedTotal > 0L) {
                book("sunk:" + sink + ":interrupted", removedTotal);
            } else if (removedTotal < 0L) {
                book("gained:" + sink + ":interrupted", -removedTotal);
            }
            return;
        }
        // A merge must move value, never sink it, so any change either way is a finding and goes
        // to the unexplained totals.
        if (sink.equals("merge")) {
            if (removedTotal != 0L) {
                Audit.finding("conservation:" + name + ":merge-changed-total",
                        "merge of " + describe(a) + " and " + describe(b) + " changed the total by " + -removedTotal,
                        false);
                if (removedTotal > 0L) {
                    unexplainedMinus += removedTotal;
                } else {
                    // removedTotal is negative here, so subtracting it adds the size of the gain.
                    unexplainedPlus -= removedTotal;
                }
            }
        } else if (removedTotal < 0L) {
            Audit.finding("conservation:" + name + ":" + sink + "-increased",
                    sink + " event INCREASED " + describe(a) + " by " + -removedTotal, false);
            unexplainedPlus -= removedTotal;
        } else {
            // A zero change books nothing, since book ignores zero.
            book("sunk:" + sink, removedTotal);
        }
    }

    /** Compares what a player gained from a pickup with what the orbs lost.  A gain within the
     *  soul_devourer bonus is booked, a larger one is a finding, and a smaller one went to mending. */
    public synchronized void checkXpPickup(class_1657 p, long orbLoss, long playerGain) {
        if (!Audit.ENABLED) {
            return;
        }
        // The enchantment lookup runs only when the player gained more than the orbs held.
        int bonusLevels = playerGain > orbLoss ? xpBonusLevels(p) : 0;
        // The bound is the orb loss times one plus the levels, with one unit of slack.  Example:
        // 10 lost with 2 levels allows a gain of up to 31, and 21 is booked as bonus.
        if (bonusLevels > 0 && playerGain <= orbLoss * (1L + bonusLevels) + 1L) {
            book("bonus:soul-devourer", playerGain - orbLoss);
        } else if (playerGain > orbLoss) {
            Audit.finding("conservation:xp:pickup-gave-more",
                    p.method_7334().getName() + " gained " + playerGain + " XP from orbs holding " + orbLoss, false);
        } else if (playerGain < orbLoss) {
            book("spent-on-mending", orbLoss - playerGain);
        }
    }

    /** The soul_devourer levels on both hands, summed. */
    private static int xpBonusLevels(class_1657 p) {
        int levels = 0;
        for (class_1799 s : new class_1799[]{p.method_6047(), p.method_6079()}) {
            for (Map.Entry<class_1887, Integer> en : class_1890.method_8222(s).entrySet()) {
                class_2960 id = class_7923.field_41176.method_10221(en.getKey());
                // Only the path is compared, so an enchantment of that name in any namespace
                // counts.
                if (id != null && id.method_12832().equals("soul_devourer")) {
                    levels += en.getValue();
                }
            }
        }
        return levels;
    }

    public synchronized void spawnedIntoExisting(long amount) {
        transferredIntoExisting(null, amount, "created");
    }

    public synchronized void loadedIntoExisting(long amount) {
        transferredIntoExisting(null, amount, "loaded");
    }

    /** An amount added into an existing entity, from {@code source} or from nowhere when it is null.
     *  Matched against the source's pending loss, otherwise booked under {@code key}. */
    public synchronized void transferredIntoExisting(class_1297 source, long amount, String key) {
        if (!Audit.ENABLED || amount <= 0) {
            return;
        }
        // Credit is added even when the amount is matched or booked below, so a later check that
        // sees the same growth can spend it.
        addSpawnCredit(amount);
        if (source == null || NO_TRANSFER_MATCH) {
            book(key, amount);
            return;
        }
        long claimed = claimLossOf(source.method_5628(), amount);
        Tracked t = live.get(source.method_5628());
        // The key alone is not enough: the tracked entry must hold this same object.
        boolean stillTracked = t != null && t.entity == source;
        // Either a pending loss of the source was absorbed, or the source is still tracked and its
        // drop is refreshed below, so the amount is a move in both cases.
        if (claimed > 0L || stillTracked) {
            matchedByEntity++;
            book("moved:into-existing-item", amount);
        } else {
            book(key, amount);
        }
        if (stillTracked) {
            // Refreshing the source's value keeps the next check from reporting the same drop as a
            // loss.
            t.value = valueOf(source);
            t.item = lastItem(t.item, source);
        }
    }

    public synchronized long liveSize() {
        return live.size();
    }

    /** Whether this exact entity is one the ledger is counting. */
    public synchronized boolean isTracked(class_1297 e) {
        // True only when the entry for this key holds this exact object.
        return live.containsKey(e.method_5628()) && live.get(e.method_5628()).entity == e;
    }

    // The tick

    private void precheck(class_1297 e) {
        if (e == null) {
            return;
        }
        Tracked t = live.get(e.method_5628());
        if (t != null) {
            check(t, valueOf(e), "before an event");
        }
    }

    private void settle(class_1297 e, long after) {
        if (e == null) {
            return;
        }
        if (e.method_31481()) {
            // Removal drops the entry without booking; the event's net change is booked by the
            // caller.
            live.remove(e.method_5628());
        } else {
            Tracked t = live.get(e.method_5628());
            own(e);
            if (t != null) {
                t.value = after;
                t.item = itemOf(e);
            } else {
                // A hook saw this one and we never did, so the books gain it now rather than at its next scan.
                live.put(e.method_5628(), new Tracked(e, after, itemOf(e)));
            }
        }
    }

    /** Between ticks: reports tracked entities gone without a removal, checks the rest, and expires
     *  credits and pending losses. */
    public synchronized void scan() {
        if (!Audit.ENABLED) {
            return;
        }
        scans++;
        // The fastutil entry iterator supports removal, which lets disappeared entities be dropped
        // during the loop.
        var it = live.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Tracked t = it.next().getValue();
            // An entity removed with no onRemove seen still holds its last value, which counts as
            // unexplained loss.
            if (t.entity.method_31481()) {
                Audit.finding("conservation:" + name + ":removed-untracked",
                        describe(t.entity) + " disappeared (" + t.entity.method_35049() + ") holding "
                                + t.value, false);
                unexplainedMinus += t.value;
                it.remove();
                continue;
            }
            check(t, valueOf(t.entity), "between ticks");
        }
        expireSpawnCredits();
        expirePendingLosses();
    }

    private void check(Tracked t, long now, String when) {
        String item = itemOf(t.entity);
        // An emptied stack is not reported as a change of item.
        boolean emptied = t.entity instanceof net.minecraft.class_1542 droppedStack
                && droppedStack.method_6983().method_7960();
        // Only the items ledger names items.  The stored name is updated so the same change is
        // reported once.
        if (items && t.item != null && item != null && !emptied && !t.item.equals(item)) {
            Audit.finding("conservation:items:item-changed",
                    describe(t.entity) + " changed from " + t.item + " to " + item + " " + when, false);
            t.item = item;
        }
        long d = now - t.value;
        if (d == 0) {
            return;
        }
        // Spawn credit only excuses growth, never a loss, and is spent before any neighbour match.
        if (d > 0 && !spawnCredits.isEmpty()) {
            long use = takeSpawnCredit(d);
            d -= use;
            t.value += use;
            if (d == 0) {
                return;
            }
        }
        if (!NO_TRANSFER_MATCH) {
            if (d <= 0) {
                // A loss waits GRACE_SCANS scans for a nearby gain before it is reported.
                String here = stacksCaptured < MAX_CAPTURED_STACKS ? Audit.stackHere() : null;
                if (here != null) stacksCaptured++;
                String lastHeld = emptied
                        ? " (stack emptied; last held " + t.item + ")"
                        : (!items && now == 0L && t.value > 0L)
                                ? " (orb emptied; last held " + t.value + " xp)" : "";
                pendingLosses.add(new PendingLoss(t.entity.method_5628(), key(t.item), worldOf(t.entity),
                        t.entity.method_23317(), t.entity.method_23318(), t.entity.method_23321(), -d, scans,
                        describe(t.entity) + lastHeld + nearby(t.entity), when, here));
                // The baseline moves to the new value so the same loss is not queued again at the
                // next check.
                t.value = now;
                return;
            }
            // A gain first absorbs a pending loss nearby; what remains is reported.
            long claimed = claimLossNear(t.entity, item, d);
            if (claimed > 0) {
                matchedByNeighbour++;
                book("moved:item-to-item", claimed);
                d -= claimed;
                t.value += claimed;
                if (d == 0) {
                    return;
                }
            }
        }
        // With matching off every change reaches here at once; otherwise only the part of a gain
        // no pending loss covered does.
        report(d, describe(t.entity), when, t.entity, null);
        t.value = now;
    }

    private void report(long d, String describe, String when,
                        class_1297 at, String captured) {
        // d is never zero here, so a negative d adds its size to the minus total.
        if (d > 0) {
            unexplainedPlus += d;
        } else {
            unexplainedMinus -= d;
        }
        Audit.finding("conservation:" + name + (d > 0 ? ":created-from-nothing" : ":lost-without-cause"),
                describe + " changed by " + d + " " + when + " with no event to explain it"
                        + (at == null ? "" : nearby(at))
                        + (captured == null ? "" : System.lineSeparator() + captured), captured == null);
    }

    /** Callers already noted, so each is noted once. */
    private final Set<String> drainNoted = new HashSet<>();

    /** A tracked entity that lost value outside any event, drained by a third-party caller.
     *  The loss is booked to that caller. */
    public synchronized void drainedByMod(class_1297 e, long now) {
        if (!Audit.ENABLED || NO_TRANSFER_MATCH) {
            return;
        }
        Tracked t = live.get(e.method_5628());
        // The same rules as a traced change: this exact tracked object, not inside one of our
        // events, not while spawning.
        if (t == null || t.entity != e || inEvent.contains(e.method_5628())
                || AuditHooks.SPAWNING.get() > 0) {
            return;
        }
        // Only a drop is handled; a rise is left for the next check.
        long d = t.value - now;
        if (d <= 0) {
            return;
        }
        String who = Audit.thirdPartyCaller();
        // With no third-party caller found, the drop is left for the next check to treat as a
        // loss.
        if (who == null) {
            return;
        }
        book("sunk:mod:" + who, d);
        // Any pending loss this drop already queued is absorbed, so it is not reported later as
        // lost.
        claimLossOf(e.method_5628(), d);  // it took, so nothing arrives elsewhere for it
        t.value = now;
        t.item = lastItem(t.item, e);
        if (drainNoted.add(who)) {
            Audit.note("dropped item drained outside any known event by " + who + ": "
                    + describe(e) + " now holds " + now + "\n" + Audit.stackHere());
        }
    }

    private static String key(String item) {
        // Experience has no item name, so every orb shares the empty key and orbs match each
        // other.
        return item == null ? "" : item;
    }

    /** Claim up to {@code d} of pending loss that can have fed the gainer: another entity in the
     *  same world, with the same item, within {@link #MATCH_RADIUS}. */
    private long claimLossNear(class_1297 gainer, String item, long d) {
        if (pendingLosses.isEmpty()) {
            return 0;
        }
        String world = worldOf(gainer);
        String k = key(item);
        long claimed = 0;
        for (int i = 0; i < pendingLosses.size() && claimed < d; i++) {
            PendingLoss p = pendingLosses.get(i);
            // A loss is never matched to the entity that recorded it.
            if (p.entityId == gainer.method_5628() || !world.equals(p.world) || !k.equals(p.item)) {
                continue;
            }
            double dx = p.x - gainer.method_23317();
            double dy = p.y - gainer.method_23318();
            double dz = p.z - gainer.method_23321();
            // Squared distances are compared, so the radius of 8 means a limit of 64.
            if (dx * dx + dy * dy + dz * dz > MATCH_RADIUS * MATCH_RADIUS) {
                continue;
            }
            // A loss can be partly used; its remainder stays pending for other gainers or for
            // expiry.
            long use = Math.min(d - claimed, p.amount);
            p.amount -= use;
            claimed += use;
            if (p.amount == 0) {
                // Stepping the index back keeps the next entry from being skipped after the
                // removal.
                pendingLosses.remove(i--);
            }
        }
        return claimed;
    }

    /** Claim the loss of one specific entity.  One id can have several losses waiting, and sums them. */
    private long claimLossOf(int entityId, long amount) {
        long claimed = 0;
        for (int i = 0; i < pendingLosses.size() && claimed < amount; i++) {
            PendingLoss p = pendingLosses.get(i);
            if (p.entityId != entityId) {
                continue;
            }
            long use = Math.min(amount - claimed, p.amount);
            p.amount -= use;
            claimed += use;
            if (p.amount == 0) {
                pendingLosses.remove(i--);
            }
        }
        return claimed;
    }

    private void addSpawnCredit(long amount) {
        // Each credit holds its remaining amount and the scan count when it was added.
        spawnCredits.add(new long[]{amount, scans});
    }

    /** Spend spawn credit against a growth that the event did not book, so each credited unit can
     *  excuse at most one unit of growth, oldest first, and the excess ends up in {@link #expireSpawnCredits}. */
    private long takeSpawnCredit(long want) {
        long used = 0;
        for (int i = 0; i < spawnCredits.size() && used < want; i++) {
            long[] c = spawnCredits.get(i);
            long use = Math.min(want - used, c[0]);
            c[0] -= use;
            used += use;
            if (c[0] == 0) {
                spawnCredits.remove(i--);
            }
        }
        return used;
    }

    private void expireSpawnCredits() {
        for (int i = 0; i < spawnCredits.size(); i++) {
            long[] c = spawnCredits.get(i);
            // scans is incremented before expiry runs, so a credit added when scans was 5 expires
            // during the scan that makes it 8.
            if (scans - c[1] >= GRACE_SCANS) {
                expiredCredits += c[0];
                spawnCredits.remove(i--);
            }
        }
    }

    /** Reports every loss left unclaimed for {@link #GRACE_SCANS} scans. */
    private void expirePendingLosses() {
        for (int i = 0; i < pendingLosses.size(); i++) {
            PendingLoss p = pendingLosses.get(i);
            // The same age rule as credits; the stored amount is always positive, so the report
            // counts as a loss.
            if (scans - p.recordedAtScan >= GRACE_SCANS) {
                reportedUnmatched++;
                report(-p.amount, p.describe, p.when, null, p.stack);
                pendingLosses.remove(i--);
            }
        }
    }

    private static String worldOf(class_1297 e) {
        return e.method_37908().method_27983().method_29177().toString();
    }

    private static String describe(class_1297 e) {
        // A null entity, as an absent second party, prints as a dash.
        if (e == null) {
            return "-";
        }
        String what = e instanceof net.minecraft.class_1542 item
                ? item.method_6983().method_7947() + "x "
                + class_7923.field_41178.method_10221(item.method_6983().method_7909())
                : "xp orb(" + valueOf(e) + ")";
        return what + " #" + e.method_5628() + " at " + e.method_37908().method_27983().method_29177()
                + " " + (int) e.method_23317() + "," + (int) e.method_23318() + "," + (int) e.method_23321();
    }

    private static String nearby(class_1297 e) {
        StringBuilder sb = new StringBuilder();
        for (var p : e.method_37908().method_18456()) {
            double d = Math.sqrt(p.method_5858(e));
            // Players within 32 are listed, with the distance truncated to whole units.
            if (d < 32) {
                sb.append(sb.isEmpty() ? " (players near: " : ", ").append(p.method_7334().getName())
                        .append(" ").append((int) d).append("m");
            }
        }
        return sb.isEmpty() ? "" : sb.append(")").toString();
    }

    public synchronized List<String> summary() {
        List<String> out = new ArrayList<>();
        out.add(String.format("%s ledger: tracking %d | unexplained +%d / -%d | %s",
                name, live.size(), unexplainedPlus, unexplainedMinus, booked));
        out.add(String.format("%s transfers: matched by entity %d, by neighbour %d, "
                        + "reported unmatched %d, held now %d, credits waiting %d, credits expired %d%s",
                name, matchedByEntity, matchedByNeighbour, reportedUnmatched,
                pendingLosses.size(), pendingSpawnMerge(), expiredCredits,
                NO_TRANSFER_MATCH ? " (MATCHING OFF -- control arm)" : ""));
        return out;
    }

    /** Expires all spawn credits and pending losses now, as if the grace period had passed. */
    public synchronized void flushPendingLosses() {
        // Advancing the counter by the grace period makes every entry old enough.  The counter
        // stays advanced for later scans.
        scans += GRACE_SCANS;
        expireSpawnCredits();
        expirePendingLosses();
    }

    public synchronized long matchedByEntity() {
        return matchedByEntity;
    }

    public synchronized long matchedByNeighbour() {
        return matchedByNeighbour;
    }

    public synchronized long reportedUnmatched() {
        return reportedUnmatched;
    }

    public synchronized long unexplainedMinus() {
        return unexplainedMinus;
    }

    public synchronized long unexplainedPlus() {
        return unexplainedPlus;
    }

    public synchronized long pendingSpawnMerge() {
        long total = 0;
        for (long[] c : spawnCredits) {
            total += c[0];
        }
        return total;
    }

    public synchronized long expiredCredits() {
        return expiredCredits;
    }

    public synchronized long booked(String key) {
        return booked.getOrDefault(key, 0L);
    }
}
