package net.callevia.core.region;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1303;
import net.minecraft.class_1309;
import net.minecraft.class_1496;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2615;
import net.minecraft.class_2960;
import net.minecraft.class_3988;
import net.minecraft.class_7923;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A central, conservative safety gate deciding which entities may be ticked
 * off the main thread. Vanilla types are offloaded by default, except for a
 * set of main-only types and entities that carry main-only mod content.
 * Modded types stay on the main thread unless allowed.
 *
 * <p>Opt in:
 * <ul>
 *   <li>skip the main-only pins and the player gate: {@code -Dthreadcore.unsafeXpOrbOffload=true}</li>
 *   <li>specific entity types: {@code -Dthreadcore.entityAllow=mod:entity,otherid}</li>
 *   <li>every modded type: {@code -Dthreadcore.offloadModdedEntities=true}</li>
 * </ul>
 */
public final class RegionEntitySafety {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionEntitySafety");

    /** When set, modded entity types are offloaded without an allow-list entry. */
    public static volatile boolean OFFLOAD_MODDED = Props.getBoolean("offloadModdedEntities");
    /**
     * A concurrent set, since allow() adds to it at runtime while other threads read it.
     */
    private static final Set<String> ALLOW = parse(Props.get("entityAllow", null));
    /** When set, the main-only pins and the player gate are skipped. */
    public static final boolean SKIP_MAIN_ONLY_PINS = Props.getBoolean("unsafeXpOrbOffload");
    /** Radius in blocks around non-spectator players inside which entities stay on main;
        0 or less disables the gate. */
    public static final double PLAYER_GATE =
            Props.getInt("entityPlayerGate", 10);
    /** Types pinned to main without any opt-in. */
    private static final Set<String> MAIN_ONLY_IDS = Set.of(
            "minecraft:item",
            "minecraft:experience_orb",
            "minecraft:villager",
            "minecraft:wandering_trader",
            "minecraft:hopper_minecart",
            "minecraft:chest_minecart",
            "minecraft:chest_boat",
            "minecraft:horse",
            "minecraft:donkey",
            "minecraft:mule",
            "minecraft:llama",
            "minecraft:trader_llama",
            "minecraft:skeleton_horse",
            "minecraft:zombie_horse",
            "minecraft:camel",
            "simplyskills:wraith"
    );
    /**
     * Mod namespaces whose entities, held items or active effects pin an entity
     * to the main thread regardless of allow-list or flags.
     */
    private static final Set<String> MAIN_ONLY_CONTENT_MODS = Set.of("simplyswords", "dungeonnowloading");

    /**
     * True if the entity must not leave the main thread: items, XP orbs,
     * merchants, hoppers, inventories, horses, player-owned projectiles and
     * carriers of main-only mod content.
     */
    public static boolean mustStayOnMain(class_1297 e) {
        // Each instanceof also pins subclasses; the projectile check applies only when the owner
        // result is a class_1657.
        return e instanceof class_1542
                || e instanceof class_1303
                || e instanceof class_3988
                || e instanceof class_2615
                || e instanceof class_1263
                || e instanceof class_1496
                || (e instanceof class_1676 proj && proj.method_24921() instanceof class_1657)
                || carriesMainOnlyModContent(e);
    }

    /**
     * Content rule, see {@link #MAIN_ONLY_CONTENT_MODS}: true when the entity's
     * own type, its main-hand or off-hand item, or any of its active effects
     * comes from one of those namespaces.
     */
    private static boolean carriesMainOnlyModContent(class_1297 e) {
        if (mainOnlyNamespace(class_7923.field_41177.method_10221(e.method_5864()))) return true;
        if (e instanceof class_1309 living) {
            if (mainOnlyNamespace(class_7923.field_41178.method_10221(living.method_6047().method_7909()))
                    || mainOnlyNamespace(class_7923.field_41178.method_10221(living.method_6079().method_7909()))) return true;
            // Only effect keys are checked; amplifier and duration are ignored.
            for (var ei : living.method_6088().keySet()) {
                if (mainOnlyNamespace(class_7923.field_41174.method_10221(ei))) return true;
            }
        }
        return false;
    }

    /**
     * An unregistered item, effect or type yields a null id and does not pin the entity.
     */
    private static boolean mainOnlyNamespace(class_2960 id) {
        return id != null && MAIN_ONLY_CONTENT_MODS.contains(id.method_12836());
    }

    /**
     * True when a non-spectator player sits within {@link #PLAYER_GATE} blocks.
     */
    private static boolean nearPlayer(class_1297 e) {
        // A gate of 0 or less disables the player check entirely.
        if (PLAYER_GATE <= 0) return false;
        // Squared distances are compared; with the default gate of 10 the limit is 100.
        double r2 = PLAYER_GATE * PLAYER_GATE;
        for (class_1657 p : e.method_37908().method_18456()) {
            if (!p.method_7325() && p.method_5858(e) <= r2) return true;
        }
        return false;
    }
    private static final Set<String> DENY = parse(Props.get("entityDeny", null));

    /** Per entity TYPE decision cache, computed once per type. */
    private static final Map<class_1299<?>, Boolean> CACHE = new ConcurrentHashMap<>();
    /** Decision counters. */
    private static final AtomicLong ALLOWED = new AtomicLong();
    private static final AtomicLong REFUSED = new AtomicLong();
    private static final AtomicLong REFUSED_MODDED_TYPES = new AtomicLong();
    private static final AtomicLong REFUSED_DENY_TYPES = new AtomicLong();
    /** Modded type ids held on main, each logged once. */
    private static final Set<String> SEEN_MODDED = ConcurrentHashMap.newKeySet();

    private RegionEntitySafety() {
    }

    /**
     * Whether this entity may migrate to a region thread. Conservative: anything
     * not known-safe stays on the main thread.
     */
    public static boolean mayOffload(class_1297 entity) {
        // A null entity is never offloaded.
        if (entity == null) return false;
        // Pins and the player gate depend on the instance (held items, effects, owner, nearby
        // players), so they run on every call before the per-type cache, which stores only the
        // type outcome.
        if (!SKIP_MAIN_ONLY_PINS && (mustStayOnMain(entity) || nearPlayer(entity))) {
            REFUSED.incrementAndGet();
            return false;
        }
        var type = entity.method_5864();
        Boolean cached = CACHE.get(type);
        if (cached == null) {
            // The cached result is keyed by type, so whichever entity class first reaches this
            // point is the one passed to decide for that type.
            cached = decide(type, entity.getClass());
            CACHE.put(type, cached);
        }
        if (cached) ALLOWED.incrementAndGet(); else REFUSED.incrementAndGet();
        return cached;
    }

    /** Whether an entity type may be offloaded, cached per type. Used by callers
     *  that hold a type but no entity instance. */
    public static boolean mayOffloadType(class_1299<?> type) {
        if (type == null) return false;
        Boolean cached = CACHE.get(type);
        if (cached != null) return cached;
        // No instance is available here, so probation receives a null class.
        boolean d = decide(type, null);
        CACHE.put(type, d);
        return d;
    }

    private static boolean decide(class_1299<?> type, Class<?> entityClass) {
        class_2960 id;
        try {
            // A failing registry lookup refuses the type and counts it as modded; the false result
            // is then cached like any other decision.
            id = class_7923.field_41177.method_10221(type);
        } catch (Throwable t) {
            REFUSED_MODDED_TYPES.incrementAndGet();
            return false;
        }
        if (id == null) { REFUSED_MODDED_TYPES.incrementAndGet(); return false; }
        String key = id.toString();
        // Order matters: deny and the main-only ids are checked before the allow list and flags,
        // so neither an allow entry nor offloadModdedEntities can override them.
        if (DENY.contains(key)) { REFUSED_DENY_TYPES.incrementAndGet(); return false; }
        if (!SKIP_MAIN_ONLY_PINS && MAIN_ONLY_IDS.contains(key)) { REFUSED_DENY_TYPES.incrementAndGet(); return false; }
        if (ALLOW.contains(key)) return true;
        if (OFFLOAD_MODDED) return true;
        // Vanilla types are offloaded by default.
        if ("minecraft".equals(id.method_12836())) return true;
        // Probation is consulted only for non-vanilla types that have no allow entry and no global
        // flag.
        if (RegionEntityProbation.mayProbate(type, entityClass)) return true;
        // add returns false for a known id, so each refused modded type is logged once until
        // reset.
        if (SEEN_MODDED.add(key)) {
            LOGGER.info("[Threadcore/RegionEntitySafety] {} stays on the main thread (modded type). Allow with -Dthreadcore.entityAllow={} once tested, or -Dthreadcore.offloadModdedEntities=true for all.",
                    key, key);
        }
        REFUSED_MODDED_TYPES.incrementAndGet();
        return false;
    }


    /**
     * Entries are trimmed and blanks dropped: " a, ,b " gives {a, b}; null or blank input gives an
     * empty, still writable set.
     */
    private static Set<String> parse(String csv) {
        Set<String> out = ConcurrentHashMap.newKeySet();
        if (csv == null || csv.isBlank()) return out;
        for (String s : csv.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    public static long allowed() {
        return ALLOWED.get();
    }

    public static long refused() {
        return REFUSED.get();
    }

    public static long refusedModdedTypes() {
        return REFUSED_MODDED_TYPES.get();
    }

    public static long refusedDenyTypes() {
        return REFUSED_DENY_TYPES.get();
    }

    /**
     * Returns a snapshot, so callers cannot change the log-once set.
     */
    public static Set<String> seenModded() {
        return Set.copyOf(SEEN_MODDED);
    }

    /** Mod hook: mark an entity type region-safe at runtime and clear all cached decisions. */
    public static void allow(String entityTypeId) {
        if (entityTypeId == null || entityTypeId.isBlank()) return;
        ALLOW.add(entityTypeId);
        // The allow set feeds every type decision, so the whole cache is dropped rather than one
        // entry.
        CACHE.clear(); // decisions may depend on the allow set
        LOGGER.info("[Threadcore/RegionEntitySafety] {} registered as region-safe by a mod.", entityTypeId);
    }

    /** Mod hook: forget a type's cached decision so the next query re-evaluates. */
    public static void invalidate(class_1299<?> type) {
        // The next query for this type recomputes and caches again.
        if (type != null) CACHE.remove(type);
    }

    /** Clears cached decisions, seen modded types and counters. */
    public static void reset() {
        // Entries added through allow() are kept; only caches and counters start over.
        CACHE.clear();
        SEEN_MODDED.clear();
        ALLOWED.set(0);
        REFUSED.set(0);
        REFUSED_MODDED_TYPES.set(0);
        REFUSED_DENY_TYPES.set(0);
    }
}
