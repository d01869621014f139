package net.callevia.core.region;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2818;
import net.callevia.api.config.Props;

/**
 * Per-world registry of loaded chunks, keyed by the packed chunk position
 * ({@code class_1923#method_8324}).
 *
 * <p>Stored as a primitive-keyed {@link Long2ObjectMap} to avoid boxing on
 * lookups. The per-world outer map is a {@link ConcurrentHashMap}; each world's
 * chunk map is copy-on-write, so readers need no locking.
 */
public final class RegionChunkRegistry {

    private static final Map<class_1937, Holder> CHUNKS = new ConcurrentHashMap<>();

    /**
     * Copy-on-write cell for one world. Mutations build a new map under
     * {@link #writeLock} and publish it through a volatile write, so a read
     * is a single volatile dereference plus a primitive-keyed lookup.
     */
    private static final class Holder {
        volatile Long2ObjectMap<class_2818> map = Long2ObjectMaps.emptyMap();
        /** Snapshot of {@link #map}, updated only by
         *  {@link #publishRegionView()}. */
        volatile Long2ObjectMap<class_2818> view = Long2ObjectMaps.emptyMap();
        final Object writeLock = new Object();
    }

    /**
     * Whether the published {@link Holder#view} snapshot is used. Disabled
     * with the property {@code unsafeNoRegionChunkView}.
     */
    public static final boolean VIEW_ENABLED =
            !Props.getBoolean("unsafeNoRegionChunkView");

    private static final AtomicLong STALE_SERVED =
            new AtomicLong();

    /** Copies each world's current map into its {@link Holder#view} and bumps
     *  {@link #viewGeneration()}. Does nothing when {@link #VIEW_ENABLED} is
     *  off. */
    public static void publishRegionView() {
        // When disabled, views stay empty and the generation stays at 0.
        if (!VIEW_ENABLED) return;
        for (Holder h : CHUNKS.values()) {
            // Assigning the reference is enough: a published map is never mutated afterwards,
            // because every change builds a new copy.
            h.view = h.map;
        }
        // Bumped only after every view is assigned, so a reader that sees the new generation also
        // sees those views.
        VIEW_GENERATION.incrementAndGet();
    }

    private static final AtomicLong VIEW_GENERATION =
            new AtomicLong();

    /** Monotonic counter bumped by {@link #publishRegionView()}. */
    public static long viewGeneration() { return VIEW_GENERATION.get(); }

    /**
     * Reads the live map first; if it misses and {@link #VIEW_ENABLED} is on,
     * falls back to the published view and counts the stale serve.
     */
    public static class_2818 getForRead(class_1937 world, int chunkX, int chunkZ) {
        if (PROBE) probe();
        Holder h = CHUNKS.get(world);
        if (h == null) return null;
        final long key = class_1923.method_8331(chunkX, chunkZ);
        class_2818 c = h.map.get(key);
        // A live miss falls back to the last published view. This can return a chunk unregistered
        // since the last publish, which is what STALE_SERVED counts. A miss in both returns null.
        if (c == null && VIEW_ENABLED) {
            c = h.view.get(key);
            if (c != null) STALE_SERVED.incrementAndGet();
            return c;
        }
        return c;
    }

    /**
     * Returns true iff both the published view (when {@link #VIEW_ENABLED})
     * and the live map contain the chunk.
     */
    public static boolean isLoadedForRegion(class_1937 world, int chunkX, int chunkZ) {
        Holder h = CHUNKS.get(world);
        if (h == null) return false;
        long key = class_1923.method_8331(chunkX, chunkZ);
        // Both must hold. A chunk registered after the last publish reports false until the next
        // publishRegionView, and an unregistered chunk reports false at once.
        return (!VIEW_ENABLED || h.view.containsKey(key)) && h.map.containsKey(key);
    }

    /**
     * Count of {@link #getForRead} calls that missed the live map and were
     * served from the view.
     */
    public static long staleServed() { return STALE_SERVED.get(); }

    private RegionChunkRegistry() {}

    /** Adds the chunk to its world's map by publishing an updated copy. */
    public static void register(class_1937 world, class_2818 chunk) {
        // computeIfAbsent keeps exactly one Holder per world even when registrations race.
        Holder h = CHUNKS.computeIfAbsent(world, w -> new Holder());
        final long key = chunk.method_12004().method_8324();
        synchronized (h.writeLock) {
            // Copy under the lock, then publish with one volatile write. Readers take no lock and
            // may be mid-lookup on the old map, so mutating h.map in place would race with them.
            Long2ObjectOpenHashMap<class_2818> copy = new Long2ObjectOpenHashMap<>(h.map);
            copy.put(key, chunk);
            h.map = copy;
        }
    }

    /** Removes the chunk from its world's map by publishing an updated copy. */
    public static void unregister(class_1937 world, class_1923 pos) {
        Holder h = CHUNKS.get(world);
        if (h == null) return;
        final long key = pos.method_8324();
        synchronized (h.writeLock) {
            // An absent key returns early, so no identical copy is allocated and published.
            if (!h.map.containsKey(key)) return;
            // Same copy-then-publish rule as register, so a reader sees either the whole old map
            // or the whole new one.
            Long2ObjectOpenHashMap<class_2818> copy = new Long2ObjectOpenHashMap<>(h.map);
            copy.remove(key);
            h.map = copy;
        }
    }

    /** Primary read path: returns the {@link class_2818} for the given coords in the
     *  given world, or null if it is not registered. Volatile read plus a
     *  primitive-keyed lookup, no autoboxing. */
    public static class_2818 get(class_1937 world, int chunkX, int chunkZ) {
        if (PROBE) probe();
        Holder h = CHUNKS.get(world);
        return h == null ? null : h.map.get(class_1923.method_8331(chunkX, chunkZ));
    }

    /*
     * Diagnostic-only caller-stack profile for lookups made on the server
     * thread. Sampled: one stack capture per 4096 server-thread arrivals,
     * grouped into a caller signature and printed at shutdown. Enabled with
     * -Dthreadcore.chunkRegistryProbe=true or -Dshadowmark.chunkRegistryProbe=true.
     */
    private static final boolean PROBE =
            Boolean.getBoolean("threadcore.chunkRegistryProbe")
            || Boolean.getBoolean("shadowmark.chunkRegistryProbe");
    private static final AtomicLong MAIN_HITS =
            new AtomicLong();
    private static final AtomicInteger PRINTED =
            new AtomicInteger();
    private static final Map<String, LongAdder> BY_CALLER =
            new ConcurrentHashMap<>();
    static {
        if (PROBE) Runtime.getRuntime().addShutdownHook(
                new Thread(RegionChunkRegistry::dumpProbe, "threadcore-chunkregistry-probe-dump"));
    }

    private static void probe() {
        Thread t = Thread.currentThread();
        // Calls from other threads are never counted or sampled.
        if (!"Server thread".equals(t.getName())) return;  // only the server thread
        long n = MAIN_HITS.incrementAndGet();
        // Masking with 0xFFF keeps only counts divisible by 4096, such as 4096 and 8192.
        if ((n & 0xFFFL) != 0L) return;                    // sample 1-in-4096
        StackTraceElement[] st = t.getStackTrace();
        // skip the getStackTrace + probe frames; group from the interesting caller-side frames
        StringBuilder sb = new StringBuilder();
        // Index 3 is the first frame past getStackTrace, probe and get or getForRead. The loop
        // keeps at most five frames, indices 3 to 7, joined with arrows.
        for (int i = 3; i < Math.min(st.length, 8); i++) {
            if (i > 3) sb.append(" <- ");
            sb.append(st[i].getClassName()).append('.').append(st[i].getMethodName());
        }
        BY_CALLER.computeIfAbsent(sb.toString(), k -> new LongAdder()).increment();
    }

    public static void dumpProbe() {
        if (!PROBE) return;
        System.out.println("[Threadcore/ChunkRegistryProbe] Server-thread arrivals at RegionChunkRegistry.get: "
                + MAIN_HITS.get() + " (sampled 1 in 4096 for the caller breakdown below)");
        // Prints the 15 most frequent caller signatures, highest count first.
        BY_CALLER.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .limit(15)
                .forEach(e -> System.out.println("    " + e.getValue().sum() + "  " + e.getKey()));
    }

    /** Observable: counter of server-thread arrivals (diagnostic only). */
    public static long mainThreadHits() { return MAIN_HITS.get(); }

    /** Number of registered chunks in {@code world}, for diagnostics. */
    public static int loadedCount(class_1937 world) {
        Holder h = CHUNKS.get(world);
        return h == null ? 0 : h.map.size();
    }

    /** Removes every world's entries. */
    public static void clear() {
        // Drops the holders and their views as well. A later register starts the world with a
        // fresh Holder.
        CHUNKS.clear();
    }
}
