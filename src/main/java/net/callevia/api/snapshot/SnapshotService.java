package net.callevia.api.snapshot;

import net.callevia.api.math.BlockStateRef;
import net.callevia.api.math.BlockVec;
import net.callevia.api.math.ChunkVec;

/** Read-only copies of region state, taken each region tick, for use off the owning thread. */
public interface SnapshotService {

    /** The block state at {@code pos} in the latest snapshot, or null if no block data was captured there. */
    BlockStateRef getBlockStateSnapshot(String worldKey, BlockVec pos);

    /** Whether the latest snapshot of the owning region holds {@code chunk}. */
    boolean hasSnapshot(String worldKey, ChunkVec chunk);

    /** The tick at which {@code chunk} was captured, or -1 if it is not in a snapshot. */
    long snapshotAge(String worldKey, ChunkVec chunk);
}
