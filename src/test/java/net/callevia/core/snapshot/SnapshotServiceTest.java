/*
 * Exercises SnapshotService directly on worlds built without booting a server. Snapshots are
 * captured per region key from a list of chunk positions with an age the caller gives. The static
 * CAPTURE_BLOCK_DATA flag decides whether block states are copied or only presence is recorded.
 * ChunkDirtyTracker marks decide which sections a recapture copies again. The tests check that the
 * copy is detached from the live chunk and that marks are kept per world.
 */
package net.callevia.core.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.callevia.api.math.BlockVec;
import net.callevia.api.math.ChunkVec;
import net.callevia.api.region.RegionKey;
import net.minecraft.class_1923;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class SnapshotServiceTest {
    static final String W = "minecraft:overworld";
    static final SnapshotService S = SnapshotService.INSTANCE;
    /**
     * Two separate state objects, so assertSame can tell the stone and dirt snapshots apart.
     */
    static final class_2680 STONE = new class_2248().method_9564(), DIRT = new class_2248().method_9564();

    static Object at(int x, int y, int z) {
        return S.getBlockStateSnapshot(W, BlockVec.of(x, y, z)).handle();
    }

    @Test
    void blocksAreCopiedOnlyWithCaptureBlockDataAndARecaptureCopiesOnlyDirtySections() {
        class_3218 world = new class_3218(new MinecraftServer(), new class_2960(W));
        class_2818 chunk = world.loadChunk(0, 0);
        RegionKey key = RegionKey.of(W + ":0,0");
        world.method_8652(new class_2338(1, 64, 1), STONE, 3);
        world.method_8652(new class_2338(1, 0, 1), STONE, 3);

        SnapshotService.CAPTURE_BLOCK_DATA = false;
        S.captureSnapshot(key, world, List.of(chunk.method_12004(), new class_1923(1, 0)), 7);
        assertTrue(S.hasSnapshot(W, ChunkVec.of(0, 0)));
        assertFalse(S.hasSnapshot(W, ChunkVec.of(1, 0)), "an unloaded chunk is left out");
        // The age read back is the number passed to captureSnapshot, 7 here.
        assertEquals(7L, S.snapshotAge(W, ChunkVec.of(0, 0)));
        assertNull(S.getBlockStateSnapshot(W, BlockVec.of(1, 64, 1)), "presence only: no block data");

        SnapshotService.CAPTURE_BLOCK_DATA = true;
        S.captureSnapshot(key, world, List.of(chunk.method_12004()), 8);
        world.method_8652(new class_2338(1, 64, 1), DIRT, 3);
        // The section at y 0 changes too but is never marked dirty, so the later recapture must
        // still show STONE there.
        world.method_8652(new class_2338(1, 0, 1), DIRT, 3);
        assertSame(STONE, at(1, 64, 1), "a copy, not the live chunk");
        assertSame(STONE, at(1, 0, 1));

        // What WorldChunkDirtyMixin does when a block in the section at y=64 changes:
        ChunkDirtyTracker.markDirty(world, chunk.method_12004().method_8324(), chunk.method_31602(64));
        S.captureSnapshot(key, world, List.of(chunk.method_12004()), 9);
        assertSame(DIRT, at(1, 64, 1), "a dirty section is copied again");
        assertSame(STONE, at(1, 0, 1), "a clean section is reused from the previous snapshot");
        assertEquals(9L, S.snapshotAge(W, ChunkVec.of(0, 0)));
    }

    @Test
    void aCaptureInOneWorldLeavesTheDirtyMarksOfTheSameChunkInAnother() {
        // Set here because the flag is static and the other test leaves it changed, and JUnit does
        // not fix the order of tests.
        SnapshotService.CAPTURE_BLOCK_DATA = true;
        class_3218 nether = new class_3218(new MinecraftServer(), new class_2960("minecraft:the_nether"));
        class_3218 end = new class_3218(new MinecraftServer(), new class_2960("minecraft:the_end"));
        class_2818 chunk = nether.loadChunk(0, 0);
        // Both worlds have a chunk at 0,0, so one position value serves for both captures.
        class_1923 pos = end.loadChunk(0, 0).method_12004();
        RegionKey netherKey = RegionKey.of("minecraft:the_nether:0,0"), endKey = RegionKey.of("minecraft:the_end:0,0");
        S.captureSnapshot(netherKey, nether, List.of(pos), 1);
        S.captureSnapshot(endKey, end, List.of(pos), 1);

        nether.method_8652(new class_2338(1, 64, 1), DIRT, 3);
        ChunkDirtyTracker.markDirty(nether, pos.method_8324(), chunk.method_31602(64));
        // The end world is recaptured first. If that used up the nether's mark for the same chunk
        // position, the nether recapture would keep the old STONE copy.
        S.captureSnapshot(endKey, end, List.of(pos), 2);
        S.captureSnapshot(netherKey, nether, List.of(pos), 2);
        assertSame(DIRT, S.getBlockStateSnapshot("minecraft:the_nether", BlockVec.of(1, 64, 1)).handle());
    }
}
