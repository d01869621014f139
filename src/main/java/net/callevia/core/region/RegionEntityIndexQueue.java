package net.callevia.core.region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_3218;
import net.minecraft.class_5569;
import net.callevia.api.config.Props;
import net.callevia.core.mixin.EntityListenerAccessor;
import net.callevia.core.mixin.ItemEntityMergeInvoker;

import org.slf4j.LoggerFactory;

/**
 * Entity-index mutations are deferred to the main thread during the tick so that the
 * entity manager maps are never written concurrently.
 */
public final class RegionEntityIndexQueue {

    public static volatile boolean ENABLED = false;
    private record Spawn(class_3218 world, class_1297 entity) {
        void apply() { world.method_8649(entity); }
    }

    private record Removal(class_1297 entity, class_1297.class_5529 reason) {
        void apply() { entity.method_31745(reason); }
    }

    private record Damage(class_1297 target, class_1282 source, float amount) {
        void apply() { if (!target.method_31481()) target.method_5643(source, amount); }
    }

    private record Push(class_1297 target, double x, double y, double z) {
        void apply() { if (!target.method_31481()) target.method_5762(x, y, z); }
    }

    private static final ConcurrentLinkedQueue<Spawn> SPAWNS = new ConcurrentLinkedQueue<>();
    /** Arbitrary main-thread tasks deferred off region threads. */
    private static final ConcurrentLinkedQueue<Runnable> TASKS = new ConcurrentLinkedQueue<>();
    private static final AtomicLong TASKS_DEFERRED = new AtomicLong();

    private static final AtomicLong TICKETS_DEFERRED = new AtomicLong();

    /** Like {@link #deferTask}, but counted separately as a chunk-ticket change. */
    public static void deferTicket(Runnable change) {
        TICKETS_DEFERRED.incrementAndGet();
        deferTask(change);
    }

    public static long ticketsDeferred() { return TICKETS_DEFERRED.get(); }
    private static final ConcurrentLinkedQueue<Damage> DAMAGES = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Removal> REMOVALS = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Push> PUSHES = new ConcurrentLinkedQueue<>();
    private static final Set<class_1542> ITEM_MERGES = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<class_5569> POSITION_SYNCS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static final AtomicLong SPAWNS_DEFERRED = new AtomicLong();
    private static final AtomicLong SPAWNS_APPLIED = new AtomicLong();
    private static final AtomicLong DAMAGES_DEFERRED = new AtomicLong();
    private static final AtomicLong DAMAGES_APPLIED = new AtomicLong();
    private static final AtomicLong REMOVALS_DEFERRED = new AtomicLong();
    private static final AtomicLong REMOVALS_APPLIED = new AtomicLong();
    private static final AtomicLong SYNCS_DEFERRED = new AtomicLong();
    private static final AtomicLong SYNCS_APPLIED = new AtomicLong();
    /** Pending position syncs whose owning entity was already removed — dropped. */
    private static final AtomicLong SYNCS_SKIPPED_DEAD = new AtomicLong();
    /** How many pending syncs found their owning entity already removed. */
    private static final AtomicLong SYNCS_STALE_SEEN = new AtomicLong();

    /**
     * How many pending syncs resolved back to their owning entity through
     * {@link EntityListenerAccessor}, and how many could not be resolved.
     */
    private static final AtomicLong SYNC_OWNER_RESOLVED   = new AtomicLong();
    private static final AtomicLong SYNC_OWNER_UNRESOLVED = new AtomicLong();

    /**
     * When true, stale position syncs are replayed anyway instead of being dropped.
     * Read from the {@code noStaleSyncGuard} property.
     */
    public static final boolean REPLAY_STALE_SYNCS = Props.getBoolean("noStaleSyncGuard");

    private static final AtomicLong PUSHES_DEFERRED = new AtomicLong();
    private static final AtomicLong PUSHES_APPLIED = new AtomicLong();
    private static final AtomicLong MERGES_DEFERRED = new AtomicLong();
    private static final AtomicLong MERGES_APPLIED = new AtomicLong();

    private RegionEntityIndexQueue() {}

    /**
     * Queue an arbitrary main-thread task, for world mutations and shared-state writes that no
     * region thread may make.
     */
    public static void deferTask(Runnable task) {
        TASKS.add(task);
        TASKS_DEFERRED.incrementAndGet();
    }

    public static long tasksDeferred() { return TASKS_DEFERRED.get(); }

    public static void deferSpawn(class_3218 world, class_1297 entity) {
        SPAWNS.add(new Spawn(world, entity));
        SPAWNS_DEFERRED.incrementAndGet();
    }

    public static void deferDamage(class_1297 target, class_1282 source, float amount) {
        DAMAGES.add(new Damage(target, source, amount));
        DAMAGES_DEFERRED.incrementAndGet();
    }

    public static void deferRemoval(class_1297 entity, class_1297.class_5529 reason) {
        REMOVALS.add(new Removal(entity, reason));
        REMOVALS_DEFERRED.incrementAndGet();
    }

    /** Is this listener already pending? */
    public static boolean isPositionSyncPending(class_5569 listener) {
        return POSITION_SYNCS.contains(listener);
    }

    /** Dedupes per listener, so each listener is synced at most once per drain. */
    public static void deferPositionSync(class_5569 listener) {
        if (POSITION_SYNCS.add(listener)) SYNCS_DEFERRED.incrementAndGet();
    }

    public static void deferPush(class_1297 target, double x, double y, double z) {
        PUSHES.add(new Push(target, x, y, z));
        PUSHES_DEFERRED.incrementAndGet();
    }

    public static void deferItemMerge(class_1542 item) {
        if (ITEM_MERGES.add(item)) MERGES_DEFERRED.incrementAndGet();
    }

    public static void drainToMain() {
        Spawn s;
        while ((s = SPAWNS.poll()) != null) {
            s.apply();
            SPAWNS_APPLIED.incrementAndGet();
        }
        // Deferred world mutations. A failure here is contained: one bad task must never take
        // the tick with it.
        Runnable t;
        while ((t = TASKS.poll()) != null) {
            try {
                t.run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("threadcore/RegionEntityIndexQueue")
                    .warn("[Threadcore/RegionEntityIndexQueue] deferred task failed: {}", e.toString());
            }
        }
        if (!POSITION_SYNCS.isEmpty()) {
            // Take the whole pending set; anything deferred meanwhile waits for the next drain.
            List<class_5569> batch = new ArrayList<>(POSITION_SYNCS.size());
            POSITION_SYNCS.removeIf(batch::add);
            for (class_5569 l : batch) {
                // Resolve the owning entity through the accessor.
                Object owner = l instanceof EntityListenerAccessor acc
                    ? acc.threadcore_entity() : null;
                if (owner instanceof class_1297) SYNC_OWNER_RESOLVED.incrementAndGet();
                else SYNC_OWNER_UNRESOLVED.incrementAndGet();
                boolean stale = owner instanceof class_1297 e && e.method_31481();
                // A sync pending from an earlier tick can come due after its entity was removed.
                // Degrade to a no-op instead of an NPE.
                if (stale) SYNCS_STALE_SEEN.incrementAndGet();
                if (stale && !REPLAY_STALE_SYNCS) {
                    SYNCS_SKIPPED_DEAD.incrementAndGet();
                    continue;
                }
                l.method_31749();
                SYNCS_APPLIED.incrementAndGet();
            }
        }
        Push p;
        while ((p = PUSHES.poll()) != null) {
            p.apply();
            PUSHES_APPLIED.incrementAndGet();
        }
        if (!ITEM_MERGES.isEmpty()) {
            List<class_1542> items = new ArrayList<>(ITEM_MERGES.size());
            ITEM_MERGES.removeIf(items::add);
            for (class_1542 item : items) {
                if (item.method_31481()) continue;
                ((ItemEntityMergeInvoker) item).threadcore_tryMerge();
                MERGES_APPLIED.incrementAndGet();
            }
        }
        Damage d;
        while ((d = DAMAGES.poll()) != null) {
            d.apply();
            DAMAGES_APPLIED.incrementAndGet();
        }
        Removal r;
        while ((r = REMOVALS.poll()) != null) {
            r.apply();
            REMOVALS_APPLIED.incrementAndGet();
        }
    }

    public static long spawnsDeferred() { return SPAWNS_DEFERRED.get(); }
    public static long spawnsApplied() { return SPAWNS_APPLIED.get(); }
    public static long damagesDeferred() { return DAMAGES_DEFERRED.get(); }
    public static long damagesApplied() { return DAMAGES_APPLIED.get(); }
    public static long removalsDeferred() { return REMOVALS_DEFERRED.get(); }
    public static long removalsApplied() { return REMOVALS_APPLIED.get(); }
    public static long syncsDeferred() { return SYNCS_DEFERRED.get(); }
    public static long syncsApplied() { return SYNCS_APPLIED.get(); }
    public static int pendingSpawns() { return SPAWNS.size(); }
    public static int pendingRemovals() { return REMOVALS.size(); }
    public static int pendingSyncs() { return POSITION_SYNCS.size(); }
    public static long syncsSkippedDead() { return SYNCS_SKIPPED_DEAD.get(); }
    public static long syncsStaleSeen() { return SYNCS_STALE_SEEN.get(); }
    public static long syncOwnerResolved() { return SYNC_OWNER_RESOLVED.get(); }
    public static long syncOwnerUnresolved() { return SYNC_OWNER_UNRESOLVED.get(); }

    public static long pushesDeferred() { return PUSHES_DEFERRED.get(); }
    public static long pushesApplied() { return PUSHES_APPLIED.get(); }
    public static long mergesDeferred() { return MERGES_DEFERRED.get(); }
    public static long mergesApplied() { return MERGES_APPLIED.get(); }

    public static int pendingPushes() { return PUSHES.size(); }
}
