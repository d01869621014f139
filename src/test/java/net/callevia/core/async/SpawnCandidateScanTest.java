/*
 * Places stone at chosen heights in one loaded chunk and runs SpawnCandidateScan on the region's
 * snapshot. It expects nothing without captured block data, and otherwise one count per column
 * where some stone has two air blocks above it.
 */
package net.callevia.core.async;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.callevia.api.region.RegionKey;
import net.callevia.core.snapshot.SnapshotService;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class SpawnCandidateScanTest {
    @Test
    void aColumnCountsOnceWhenAFloorHasTwoAirBlocksAboveIt() {
        class_3218 world = new class_3218(new MinecraftServer(), new class_2960("minecraft:overworld"));
        world.loadChunk(0, 0);
        class_2680 stone = new class_2248().method_9564();
        // Each pair is an x and a y at z=0, so every x is its own column inside chunk 0,0.
        for (int[] p : new int[][] {{0, 64}, {0, 100}, {1, -64}, {1, 66}, {2, 318}, {3, 64}, {3, 65}, {3, 67}}) {
            world.method_8652(new class_2338(p[0], p[1], 0), stone, 3);
        }
        RegionKey key = RegionKey.of("minecraft:overworld:0,0");
        List<net.minecraft.class_1923> chunks = List.of(new net.minecraft.class_1923(0, 0));

        // With block data capture off, the snapshot has no blocks to scan, so the count must be 0.
        SnapshotService.CAPTURE_BLOCK_DATA = false;
        SnapshotService.INSTANCE.captureSnapshot(key, world, chunks, 0);
        assertEquals(0, SpawnCandidateScan.scan(SnapshotService.INSTANCE.getSnapshot(key)), "no block data");

        SnapshotService.CAPTURE_BLOCK_DATA = true;
        SnapshotService.INSTANCE.captureSnapshot(key, world, chunks, 1);
        // x=0: two floors, counted once; x=1: from the bottom row up; x=2: no room under the build limit;
        // x=3: one air block under a ceiling, then room on the ceiling.
        assertEquals(3, SpawnCandidateScan.scan(SnapshotService.INSTANCE.getSnapshot(key)));
    }
}
