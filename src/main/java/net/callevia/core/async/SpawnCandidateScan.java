package net.callevia.core.async;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.callevia.core.snapshot.SnapshotService;

/**
 * Counts the spawn-candidate columns of a region snapshot: block columns with a non-air block
 * that has two air blocks above it, room for a mob to stand. Reads the snapshot only, so it can
 * run on the ASYNC pool. Chunks captured without block data count nothing.
 */
public final class SpawnCandidateScan {

    /** Vanilla 1.20.1 build limits; lower dimensions read as air outside their own range. */
    private static final int BOTTOM_Y = -64;
    private static final int TOP_Y = 319;

    private SpawnCandidateScan() {}

    public static int scan(SnapshotService.RegionSnapshot snap) {
        class_2248 air = class_2246.field_10124;
        int columns = 0;
        for (SnapshotService.ChunkSnapshot chunk : snap.chunks().values()) {
            if (!chunk.hasBlockData()) continue;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Upwards from the bottom: the first floor with two air blocks above it.
                    boolean floor = false;
                    int airAbove = 0;
                    for (int y = BOTTOM_Y; y <= TOP_Y; y++) {
                        if (chunk.blockState(x, y, z).method_26204() != air) {
                            floor = true;
                            airAbove = 0;
                        } else if (floor && ++airAbove == 2) {
                            columns++;
                            break;
                        }
                    }
                }
            }
        }
        return columns;
    }
}
