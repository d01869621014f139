/*
 * Turns on parallel region ticking with thresholds of 8 entities and 3 chunks and 2 partitions,
 * then checks which regions are split. Three groups are spawned into regions 0,0, 1,0 and 2,0.
 * After two ticks, only region 0,0, which meets both thresholds, is expected to have partitions.
 * Its entities should be owned by those partitions and run on both worker and partition threads,
 * and every entity in all three groups should have ticked exactly twice.
 */
package net.callevia.core.region;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_3218;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class RegionParallelTickTest {
    static {
        // These are set in a static initializer, so the values are in place before the test method
        // launches the server.
        System.setProperty("threadcore.regionParallel", "true");
        System.setProperty("threadcore.parallelMinEntities", "8");
        System.setProperty("threadcore.parallelMinChunks", "3");
        System.setProperty("threadcore.parallelPartitions", "2");
    }

    private static final String R = "minecraft:overworld:";
    private static class_3218 world;

    /** {@code n} entities over chunks chunkX.. chunkX + chunks - 1; the first one's first tick is slow, so the
     *  governor sees the region as hot. */
    static List<class_1297> spawn(int chunkX, int chunks, int n) {
        class_1299<class_1297> zombie = new class_1299<>("minecraft:zombie", class_1297::new);
        class_1299<class_1297> slowOnce = new class_1299<>("minecraft:zombie", (t, w) -> new class_1297(t, w) {
            @Override public void method_5773() {
                if (tickCount() == 0) try { Thread.sleep(30); } catch (InterruptedException x) { }
                super.method_5773();
            }
        });
        List<class_1297> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            class_1297 e = (i == 0 ? slowOnce : zombie).method_5883(world);
            // i % chunks spreads the entities round robin. With chunkX 0 and chunks 3, entity 4
            // goes to chunk 1, at 1 * 16 + 8.5 = 24.5.
            e.method_5814((chunkX + i % chunks) * 16 + 8.5, 64, 8.5);
            world.method_8649(e);
            out.add(e);
        }
        return out;
    }

    @Test
    void hotRegionsSplitOnlyFromTheEntityAndChunkThresholdsAndTickEachEntityOnce() {
        Main.launch();
        MinecraftServer server = Main.start();
        world = server.method_3738().iterator().next();
        // Chunks 0 to 2 form region 0,0, chunks 16 to 18 region 1,0, and chunks 32 and 33 region
        // 2,0, one region per spawn group.
        for (int x : new int[] {0, 1, 2, 16, 17, 18, 32, 33}) Main.loadChunk(world, x, 0);
        List<class_1297> split = spawn(0, 3, 8), fewEntities = spawn(16, 3, 7), fewChunks = spawn(32, 2, 8);
        Main.tick(server);
        Main.tick(server);
        RegionManager.INSTANCE.awaitPreviousTick();

        assertNull(RegionParallelTick.partitionsOf(R + "1,0"), "7 entities < parallelMinEntities");
        assertNull(RegionParallelTick.partitionsOf(R + "2,0"), "2 chunks < parallelMinChunks");
        List<String> parts = RegionParallelTick.partitionsOf(R + "0,0");
        assertEquals(Set.of(R + "0,0#p0", R + "0,0#p1"), new HashSet<>(parts));
        Set<String> owners = new HashSet<>(), threads = new HashSet<>();
        for (class_1297 e : split) {
            owners.add(RegionEntityTick.tickOwnerOf(e.method_5667()));
            // Removing the trailing -number leaves the thread name prefix, so the set records
            // which kinds of thread ran the split region's entities.
            threads.add(e.lastTickThread().replaceAll("-\\d+$", ""));
        }
        assertEquals(new HashSet<>(parts), owners);
        assertEquals(Set.of("threadcore-region-worker", "threadcore-region-part"), threads);
        for (List<class_1297> l : List.of(split, fewEntities, fewChunks)) {
            for (class_1297 e : l) assertEquals(2, e.tickCount(), "ticked once per tick");
        }
        Main.stop(server);
    }
}
