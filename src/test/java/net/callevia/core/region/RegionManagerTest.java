/*
 * Checks the region manager's lifecycle and its region id grid. The first test loads chunks to
 * create executors, fires the unload event by hand to retire one, then stops the server. After the
 * stop it expects every executor and registry entry to be gone, and a later load to create no
 * executor. The second test checks that two resolvers agree on a table of chunk positions.
 */
package net.callevia.core.region;

import static org.junit.jupiter.api.Assertions.*;

import net.callevia.api.math.ChunkVec;
import net.minecraft.class_1923;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import org.junit.jupiter.api.Test;

class RegionManagerTest {
    private static final String W = "minecraft:overworld";
    private static final RegionManager RM = RegionManager.INSTANCE;

    @Test
    void chunkLoadAndUnloadCreateAndRetireExecutorsAndStopShutsThemDown() {
        Main.launch();
        MinecraftServer server = Main.start();
        class_3218 world = server.method_3738().iterator().next();
        assertTrue(RM.isStarted());
        Main.loadChunk(world, 0, 0);
        // Chunk 15,15 still lies in the 16-chunk region 0,0, so the count stays 1; chunk 16,0
        // opens region 1,0.
        Main.loadChunk(world, 15, 15);
        assertEquals(1, RM.getActiveRegionCount());
        class_2818 edge = Main.loadChunk(world, 16, 0);
        assertEquals(2, RM.getActiveRegionCount());
        RegionExecutor home = RM.getExecutor(W + ":0,0"), east = RM.getExecutor(W + ":1,0");
        assertEquals(2, home.getOwnedChunks().size());
        assertTrue(east.isRunning() && east.getOwnedChunks().contains(new class_1923(16, 0)));
        assertSame(edge, RegionChunkRegistry.get(world, 16, 0));

        // Calls the invoker directly, as the host would on unload, so every registered unload
        // listener runs.
        ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(world, edge);
        assertEquals(1, RM.getActiveRegionCount());
        assertNull(RM.getExecutor(W + ":1,0"));
        assertFalse(east.isRunning());
        assertNull(RegionChunkRegistry.get(world, 16, 0));

        Main.stop(server);
        assertFalse(RM.isStarted());
        assertEquals(0, RM.getActiveRegionCount());
        assertFalse(home.isRunning());
        assertNull(RegionChunkRegistry.get(world, 0, 0));
        Main.loadChunk(world, 0, 0);
        assertEquals(0, RM.getActiveRegionCount(), "no executor after stop");
    }

    @Test
    void regionIdsFollowTheSixteenChunkGridAtNegativeCoordinatesAndEdges() {
        // Each row is chunk x and z, then the expected region x and z. Regions are floor(chunk /
        // 16), so chunk -1 gives -1, -17 gives -2 and -33 gives -3. Truncating division would give
        // 0, -1 and -2.
        int[][] cases = {{0, 0, 0, 0}, {15, 15, 0, 0}, {16, 0, 1, 0}, {-1, 0, -1, 0}, {0, -1, 0, -1},
            {-16, -16, -1, -1}, {-17, 16, -2, 1}, {31, -17, 1, -2}, {32, -32, 2, -2}, {-1, -33, -1, -3}};
        for (int[] c : cases) {
            String expected = W + ":" + c[2] + "," + c[3];
            assertEquals(expected, RM.resolveRegionId(W, new class_1923(c[0], c[1])), c[0] + "," + c[1]);
            assertEquals(expected, FixedGridOwnershipResolver.resolve(W, ChunkVec.of(c[0], c[1])).id());
        }
        assertEquals("minecraft:the_nether:-1,0", RM.resolveRegionId("minecraft:the_nether", new class_1923(-1, 0)));
    }
}
