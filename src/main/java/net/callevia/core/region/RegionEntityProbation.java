package net.callevia.core.region;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When entity offload is on, an entity type the static screen did not catch is OFFLOADED ON
 * PROBATION instead of being treated as clean.
 *
 * <p>A type that throws while ticking on a region thread is demoted to the main thread
 * permanently, and the demotion is written to the verdict file so it survives a restart.
 * Types whose class lies in a package flagged by the rewire report's static screen are never
 * promoted.
 */
public final class RegionEntityProbation {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/EntityProbation");

    /** Off only for a server that keeps every mob on the main thread. */
    public static volatile boolean ENABLED = !Props.getBoolean("noModdedProbation");

    /** The outcome that survives across runs: which types are permanently on the main thread. */
    private static final String VERDICT_FILE = Props.get("probationFile", "threadcore-entity-verdicts.txt");

    /** What the session learned about a type. */
    public enum Verdict {
        /** Offloaded this session and nothing has gone wrong yet. */
        PROBATION,
        /** Threw on a region thread. On the main thread for good. */
        DEMOTED
    }

    /** keyed by the entity type id, {@code namespace:path} */
    private static final Map<String, Verdict> VERDICTS = new ConcurrentHashMap<>();

    /** Packages the static screen flagged; their types are never promoted. */
    private static final Set<String> SCREENED = ConcurrentHashMap.newKeySet();

    /** Counted once: how many types were offloaded rather than screened out. */
    private static final AtomicLong PROMOTED = new AtomicLong();
    /**
     * Counts demotions made this session, not types loaded as demoted from the file.
     */
    private static final AtomicLong DEMOTED  = new AtomicLong();

    /** The type currently ticking, so a containment hook can name what it trapped. */
    private static final ThreadLocal<class_1299<?>> CURRENT = new ThreadLocal<>();

    private static volatile boolean loaded = false;

    /**
     * Set while the server is shutting down. A demotion that lands after shutdown has begun is
     * likely teardown noise rather than evidence, so it is neither recorded nor written to the file.
     */
    private static volatile boolean frozen = false;

    private RegionEntityProbation() {}

    public static synchronized void load() {
        if (loaded) return;
        // Set before the read, so a file that fails to read is not retried until reset() clears
        // the flag.
        loaded = true;
        try {
            Path p = Path.of(VERDICT_FILE);
            if (Files.exists(p)) {
                int n = 0;
                for (String line : Files.readAllLines(p)) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // Only the first whitespace-separated token is the key; anything after it on
                    // the line is ignored.
                    String[] parts = line.split("\\s+", 2);
                    if (parts.length < 1 || parts[0].isEmpty()) continue;
                    // Every listed id loads as DEMOTED. Probation is never stored across runs.
                    VERDICTS.put(parts[0], Verdict.DEMOTED);
                    n++;
                }
                LOGGER.info("[Threadcore/EntityProbation] Loaded {} previously demoted type(s) from {}.", n, VERDICT_FILE);
            }
        } catch (Exception e) {
            LOGGER.warn("[Threadcore/EntityProbation] could not read {}: {}", VERDICT_FILE, e.toString());
        }
        // Runs even when the verdict file is missing or unreadable.
        loadStaticScreen();
    }

    /**
     * The rewire report's STATIC_GAME_OBJECT rows, as package prefixes. Types whose class lies in
     * one of these packages are not promoted.
     */
    private static void loadStaticScreen() {
        String path = Props.get("rewireReport", null);
        if (path == null || path.isBlank()) return;
        try {
            Path p = Path.of(path);
            if (!Files.exists(p)) return;
            int n = 0;
            for (String line : Files.readAllLines(p)) {
                // Only rows containing the marker count. The class name is the third tab-separated
                // column and is expected with '/' separators, matching how mayProbate rewrites
                // class names.
                if (!line.contains("STATIC_GAME_OBJECT")) continue;
                String[] cols = line.split("\t");
                if (cols.length < 3) continue;
                String cls = cols[2];
                // keep the first two path segments of the class name as the package prefix
                int slash = cls.indexOf('/', cls.indexOf('/') + 1);
                if (slash > 0) {
                    SCREENED.add(cls.substring(0, slash));
                    n++;
                }
            }
            if (n > 0) {
                // Logs the set size, which can be below n when several rows share a package
                // prefix.
                LOGGER.info("[Threadcore/EntityProbation] Static screen from {}: {} package(s) hold a cached world/server/entity and will not be promoted.",
                    path, SCREENED.size());
            }
        } catch (Exception e) {
            LOGGER.warn("[Threadcore/EntityProbation] could not read rewire report: {}", e.toString());
        }
    }

    /**
     * Should this type be offloaded? Default yes, except anything already demoted or screened
     * out. The first time a type passes, it is recorded as on probation. {@code entityClass} is the
     * class of the type's entities, null when unknown.
     */
    public static boolean mayProbate(class_1299<?> type, Class<?> entityClass) {
        if (!ENABLED) return false;
        load();
        class_2960 id = class_7923.field_41177.method_10221(type);
        if (id == null) return false;
        if (VERDICTS.get(id.toString()) == Verdict.DEMOTED) return false;
        // A null class becomes "", which no screened prefix matches, because every prefix is
        // non-empty. An unknown class is therefore never screened out.
        String cls = entityClass == null ? "" : entityClass.getName().replace('.', '/');
        for (String pkg : SCREENED) {
            if (cls.startsWith(pkg)) return false;
        }
        // putIfAbsent lets exactly one caller count and log a type, even when several threads pass
        // it at once.
        if (VERDICTS.putIfAbsent(id.toString(), Verdict.PROBATION) == null) {
            PROMOTED.incrementAndGet();
            LOGGER.info("[Threadcore/EntityProbation] {} offloaded ON PROBATION. It will be demoted "
                + "permanently the first time it throws on a region thread.", id);
        }
        return true;
    }

    /**
     * Marks that this type is on the stack right now. Overwriting rather than restoring assumes
     * ticks do not nest on the thread.
     */
    public static void entering(class_1299<?> type) {
        if (ENABLED) CURRENT.set(type);
    }

    /** Clears the mark. Must run even when the tick throws, so a later call is not attributed
        to a type that is no longer running. */
    public static void leaving() {
        if (ENABLED) CURRENT.remove();
    }

    /**
     * Freeze the verdict set when the server starts tearing down, so nothing that fails during
     * shutdown is written into the file — see {@link #frozen}.
     */
    public static void freezeForShutdown() { frozen = true; }

    /** Thaw the verdict set at server start. */
    public static void thawOnStart() { frozen = false; }

    /**
     * The type threw on a region thread. Idempotent — a type already demoted is not logged or
     * written again.
     */
    public static void demote(class_1299<?> type, String reason) {
        if (!ENABLED || type == null) return;
        // Checked before any state changes, so a failure during shutdown leaves the map, the
        // counters and the file untouched.
        if (frozen) return;
        class_2960 id = class_7923.field_41177.method_10221(type);
        if (id == null) return;
        String key = id.toString();
        // Put-then-compare is atomic, so only the first demotion of a type goes on to count,
        // invalidate and persist. A type loaded as DEMOTED from the file is not counted or
        // rewritten again.
        if (VERDICTS.put(key, Verdict.DEMOTED) == Verdict.DEMOTED) return;
        DEMOTED.incrementAndGet();
        REASONS.put(key, reason);
        RegionEntitySafety.invalidate(type);
        LOGGER.error("[Threadcore/EntityProbation] DEMOTED {} to the main thread permanently: {}. "
            + "It will not be offloaded again on this server.", key, reason);
        // Rewrites the whole file from the map on every new demotion.
        persist();
    }

    /**
     * Demotes the type currently ticking on this thread, but only a modded type that is on
     * probation, and only when the reason names its own namespace.
     */
    public static void demoteCurrent(String reason) {
        if (frozen) return;
        class_1299<?> t = CURRENT.get();
        if (t == null) return;
        class_2960 id = class_7923.field_41177.method_10221(t);
        if (id == null) return;
        // Never demote vanilla types.
        if ("minecraft".equals(id.method_12836())) return;
        // Only types already on probation can be demoted from here.
        if (VERDICTS.get(id.toString()) != Verdict.PROBATION) return;

        // The reason must name the caller's own namespace; otherwise the flagged state belongs to
        // another mod or a shared library, and it is logged once as advisory only.
        String ns = id.method_12836().toLowerCase(Locale.ROOT);
        // The reason must not be null. The match is a plain substring test on the lowercased
        // namespace.
        if (!reason.toLowerCase(Locale.ROOT).contains(ns)) {
            // The key holds the full reason, so the same type logs again when the reason text
            // differs.
            if (ADVISORY.add(id + "|" + reason)) {
                LOGGER.info("[Threadcore/EntityProbation] advisory only: {} was ticking when shared state "
                    + "was flagged, but the field belongs to another mod or a shared library, so it is not "
                    + "evidence against this type. {}", id, reason);
            }
            return;
        }

        demote(t, reason);
    }

    /**
     * Synchronized so two demotions cannot interleave their writes. Only DEMOTED entries are
     * written; PROBATION entries are not.
     */
    private static synchronized void persist() {
        try {
            StringBuilder sb = new StringBuilder();
            // Header lines start with '#', which load() skips.
            sb.append("# Entity types demoted to the main thread by threadcore, with the reason\n");
            sb.append("# recorded in the log at the time. Delete a line to give a type another\n");
            sb.append("# chance; delete the file to re-test everything.\n");
            VERDICTS.forEach((k, v) -> { if (v == Verdict.DEMOTED) sb.append(k).append('\n'); });
            Files.writeString(Path.of(VERDICT_FILE), sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("[Threadcore/EntityProbation] could not write {}: {}", VERDICT_FILE, e.toString());
        }
    }

    /** Removes the stored verdict for a type, rewrites the verdict file and logs it. */
    public static void forget(String entityTypeId) {
        if (entityTypeId == null) return;
        // Also drops a PROBATION entry. The next mayProbate then records the type again and counts
        // it again in PROMOTED.
        if (VERDICTS.remove(entityTypeId) != null) {
            persist();
            LOGGER.info("[Threadcore/EntityProbation] Cleared the stored verdict for {}.", entityTypeId);
        }
    }

    /** Why each demotion happened, so the recovery path is not a guessing game. */
    private static final Map<String, String> REASONS = new ConcurrentHashMap<>();

    /**
     * Logs what was demoted, grouped by namespace and by cause, so the demotions are visible in
     * one place rather than scattered through the log.
     */
    public static void logSummary() {
        if (!ENABLED || VERDICTS.isEmpty()) return;
        Map<String, List<String>> byNamespace = new TreeMap<>();
        Map<String, Integer> byCause = new TreeMap<>();
        int demotedTypes = 0;
        for (var e : VERDICTS.entrySet()) {
            if (e.getValue() != Verdict.DEMOTED) continue;
            demotedTypes++;
            // A key without ':' is grouped under the whole key.
            String ns = e.getKey().contains(":") ? e.getKey().substring(0, e.getKey().indexOf(':')) : e.getKey();
            byNamespace.computeIfAbsent(ns, k -> new ArrayList<>()).add(e.getKey());
            String reason = REASONS.get(e.getKey());
            byCause.merge(cause(reason), 1, Integer::sum);
        }
        if (demotedTypes == 0) {
            LOGGER.info("[Threadcore/EntityProbation] {} modded type(s) offloaded on probation, none demoted.", VERDICTS.size());
            return;
        }
        LOGGER.warn("[Threadcore/EntityProbation] ---- demotion summary ----");
        LOGGER.warn("[Threadcore/EntityProbation] {} of {} probated type(s) were demoted to the main thread permanently.",
            demotedTypes, VERDICTS.size());
        byNamespace.forEach((namespace, types) -> LOGGER.warn(
            "[Threadcore/EntityProbation]   {} — {} type(s), e.g. {}", namespace, types.size(), types.get(0)));
        byCause.forEach((causeText, count) -> LOGGER.warn(
            "[Threadcore/EntityProbation]   cause x{}: {}", count, causeText));
        LOGGER.warn("[Threadcore/EntityProbation] These types now tick on the main thread and are remembered in {}. "
            + "Everything else keeps offloading.", VERDICT_FILE);
        LOGGER.warn("[Threadcore/EntityProbation] --------------------------");
    }

    /**
     * Shortens a reason to the part that repeats: for a null-invoke message, the invoked target;
     * otherwise the text up to a little past the first {@code ": "}.
     */
    private static String cause(String reason) {
        if (reason == null) return "(reason not recorded)";
        int i = reason.indexOf("Cannot invoke \"");
        if (i >= 0) {
            // For 'x: Cannot invoke "a.B.c()" because "d" is null' this gives 'Cannot invoke
            // "a.B.c()', dropping anything before the marker.
            int j = reason.indexOf('(', i);
            if (j > i) return reason.substring(i, j) + "()";
        }
        int colon = reason.indexOf(": ");
        // Keeps at most 60 characters from the colon on. With the colon at index 10, at most the
        // first 70 characters are kept.
        return colon >= 0 ? reason.substring(0, Math.min(reason.length(), colon + 60)) : reason;
    }

    // ---- visibility ----

    public static Map<String, Verdict> verdicts() { return Collections.unmodifiableMap(VERDICTS); }
    public static long promoted() { return PROMOTED.get(); }
    public static long demoted() { return DEMOTED.get(); }
    public static int screened() { return SCREENED.size(); }

    public static void reset() {
        VERDICTS.clear();
        SCREENED.clear();
        ADVISORY.clear();
        PROMOTED.set(0);
        DEMOTED.set(0);
        // So the next load reads the verdict file and the static screen again.
        loaded = false;
        frozen = false;
    }

    /** Advisory messages already logged, so each is logged only once. */
    private static final Set<String> ADVISORY = ConcurrentHashMap.newKeySet();

}
