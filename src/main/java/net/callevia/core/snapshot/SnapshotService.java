/*
 * Keeps the latest snapshot of each region, keyed by region id, and answers block-state lookups
 * against it. captureSnapshot walks the region's chunks, skips those the world lookup returns as
 * null, and stores either a presence-only marker or a copy made section by section. When a
 * previous snapshot exists and full copying is not forced, sections that ChunkDirtyTracker shows
 * as unchanged are shared from it rather than copied. Lookups go through
 * FixedGridOwnershipResolver to find the owning region, then into that region's chunk map keyed by
 * the packed chunk position.
 */
package net.callevia.core.snapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_7522;
import net.callevia.api.config.Props;
import net.callevia.api.math.BlockStateRef;
import net.callevia.api.math.BlockVec;
import net.callevia.api.math.ChunkVec;
import net.callevia.api.region.RegionKey;
import net.callevia.core.bridge.BlockVecBridge;
import net.callevia.core.region.FixedGridOwnershipResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SnapshotService implements net.callevia.api.snapshot.SnapshotService {
    public static final SnapshotService INSTANCE = new SnapshotService();

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/SnapshotService");
    /**
     * The field is volatile, so a change made at run time takes effect on the next capture.
     */
    public static volatile boolean CAPTURE_BLOCK_DATA = Props.getBoolean("captureBlockData");

    public static final boolean FORCE_FULL_COPY = Props.getBoolean("noDirtySnapshot");

    private final ConcurrentHashMap<String, RegionSnapshot> snapshots = new ConcurrentHashMap<>();

    private SnapshotService() {}

    public void captureSnapshot(RegionKey key, class_3218 world, Iterable<class_1923> ownedChunks, long captureTick) {
        // The flag is read once, so a whole capture uses one mode even if the flag changes during
        // the loop.
        boolean copyBlocks = CAPTURE_BLOCK_DATA;
        var previous = snapshots.get(key.id());
        var chunkData = new HashMap<Long, ChunkSnapshot>();
        for (var cp : ownedChunks) {
            var chunk = world.method_8497(cp.field_9181, cp.field_9180);
            if (chunk == null) continue;
            if (!copyBlocks) {
                chunkData.put(cp.method_8324(), ChunkSnapshot.PRESENCE_ONLY);
                continue;
            }
            // With no prior chunk snapshot, copyDirtyOnly marks the whole chunk dirty and copies
            // every section it keeps.
            var prior = FORCE_FULL_COPY || previous == null
                    ? null : previous.chunks.get(cp.method_8324());
            chunkData.put(cp.method_8324(), ChunkSnapshot.copyDirtyOnly(chunk, prior));
        }
        // The old snapshot is replaced whole, and chunkData is built fresh, so chunks missing from
        // this pass drop out.
        snapshots.put(key.id(), new RegionSnapshot(key, captureTick, chunkData));
    }

    public RegionSnapshot getSnapshot(RegionKey key) {
        return snapshots.get(key.id());
    }

    public void invalidate(RegionKey key) {
        snapshots.remove(key.id());
    }

    public int snapshotCount() {
        return snapshots.size();
    }

    @Override
    public BlockStateRef getBlockStateSnapshot(String worldKey, BlockVec pos) {
        // An arithmetic shift by 4 is floor division by 16, negatives included, so x = -1 falls in
        // chunk -1.
        var cs = chunkSnapshot(worldKey, pos.x() >> 4, pos.z() >> 4);
        if (cs == null || !cs.hasBlockData()) {
            return null;
        }
        var state = cs.blockState(pos.x(), pos.y(), pos.z());
        // Returns null when no region or chunk snapshot exists, when the snapshot is
        // presence-only, or when the state is null.
        return state == null ? null : BlockVecBridge.wrapState(state);
    }

    @Override
    public boolean hasSnapshot(String worldKey, ChunkVec chunk) {
        return chunkSnapshot(worldKey, chunk.x(), chunk.z()) != null;
    }

    @Override
    public long snapshotAge(String worldKey, ChunkVec chunk) {
        var key = FixedGridOwnershipResolver.resolve(worldKey, chunk);
        var snapshot = snapshots.get(key.id());
        if (snapshot == null) {
            return -1L;
        }
        // The age is the capture tick of the whole region, not of the chunk. -1 means there is no
        // region snapshot or the chunk is not in it.
        return snapshot.chunks.containsKey(class_1923.method_8331(chunk.x(), chunk.z()))
                ? snapshot.captureTick() : -1L;
    }

    private ChunkSnapshot chunkSnapshot(String worldKey, int cx, int cz) {
        var key = FixedGridOwnershipResolver.resolve(worldKey, ChunkVec.of(cx, cz));
        var snapshot = snapshots.get(key.id());
        return snapshot == null ? null : snapshot.chunks.get(class_1923.method_8331(cx, cz));
    }

    public record RegionSnapshot(RegionKey key, long captureTick, Map<Long, ChunkSnapshot> chunks) {
        public boolean hasChunk(class_1923 pos) {
            return chunks.containsKey(pos.method_8324());
        }

        public int chunkCount() {
            return chunks.size();
        }
    }

    public static final class ChunkSnapshot {
        /**
         * Null sections mark a chunk recorded as present without block data, so hasBlockData is
         * false for it and blockState returns null.
         */
        static final ChunkSnapshot PRESENCE_ONLY = new ChunkSnapshot(0, null);

        private final int bottomY;
        private final class_7522<class_2680>[] sections;

        private ChunkSnapshot(int bottomY, class_7522<class_2680>[] sections) {
            this.bottomY = bottomY;
            this.sections = sections;
        }

        static ChunkSnapshot copyOf(class_2818 chunk) {
            var live = chunk.method_12006();
            class_7522<class_2680>[] copies = new class_7522[live.length];
            for (int i = 0; i < live.length; i++) {
                var s = live[i];
                // Sections that are null, or for which method_38292 is true, are stored as null,
                // and blockState reads them back as the default state of field_10124.
                copies[i] = (s == null || s.method_38292()) ? null : s.method_12265().method_39957();
            }
            return new ChunkSnapshot(chunk.method_31607(), copies);
        }

        static ChunkSnapshot copyDirtyOnly(class_2818 chunk, ChunkSnapshot prior) {
            var live = chunk.method_12006();
            long chunkKey = chunk.method_12004().method_8324();
            var world = chunk.method_12200();
            // A prior copy is reused only if it holds block data and its section count and bottomY
            // match the live chunk. Otherwise the same index could refer to a different height.
            boolean priorUsable = prior != null && prior.sections != null
                    && prior.sections.length == live.length && prior.bottomY == chunk.method_31607();
            if (!priorUsable) {
                // Setting every bit sends each kept section through the copy branch below.
                ChunkDirtyTracker.markAllDirty(world, chunk.method_12004());
            }
            class_7522<class_2680>[] copies = new class_7522[live.length];
            for (int i = 0; i < live.length; i++) {
                var s = live[i];
                if (s == null || s.method_38292()) {
                    copies[i] = null;
                    // A section stored as null needs no copy, so any pending mark on it is cleared
                    // too.
                    ChunkDirtyTracker.clearDirty(world, chunkKey, i);
                } else if (priorUsable && !ChunkDirtyTracker.isDirty(world, chunkKey, i)) {
                    // Reuse relies on every change since the prior copy having been marked, and
                    // the entry is the same object in both snapshots.
                    copies[i] = prior.sections[i];
                    ChunkDirtyTracker.countReused();
                } else {
                    copies[i] = s.method_12265().method_39957();
                    // The mark is cleared after copying, so the next capture reuses this copy
                    // unless a new mark arrives.
                    ChunkDirtyTracker.clearDirty(world, chunkKey, i);
                    ChunkDirtyTracker.countCopied();
                }
            }
            return new ChunkSnapshot(chunk.method_31607(), copies);
        }

        public boolean hasBlockData() {
            return sections != null;
        }

        public class_2680 blockState(int x, int y, int z) {
            if (sections == null) {
                return null;
            }
            // For example, with bottomY -64, y = -60 gives 4 >> 4 = 0, and y = 100 gives 164 >> 4
            // = 10.
            int idx = (y - bottomY) >> 4;
            if (idx < 0 || idx >= sections.length) {
                // Heights outside the stored sections read as the default state of field_10124
                // rather than null.
                return class_2246.field_10124.method_9564();
            }
            var c = sections[idx];
            // Masking with 15 gives the local coordinate inside the 16-wide section, negatives
            // included: -1 & 15 = 15.
            return c == null ? class_2246.field_10124.method_9564() : c.method_12321(x & 15, y & 15, z & 15);
        }
    }
}
