/*
 * Boots a server with block capture and async spawn scanning on and loads chunks in regions 0,0,
 * 1,0 and -1,0. It then writes STONE at 1,64,1 through method_8652 and runs one tick so that
 * snapshots exist. The tests go through the scheduler, the mutation gate, the snapshot service and
 * the Threadcore helpers. They use where() to learn the thread domain and region of the thread
 * that ran a task. Region ids follow squares of 16 chunks, which is 256 blocks.
 */
package net.callevia.core.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.callevia.api.ThreadcoreAPI;
import net.callevia.api.math.BlockVec;
import net.callevia.api.math.ChunkVec;
import net.callevia.api.mutation.MutationGate;
import net.callevia.api.region.RegionKey;
import net.callevia.api.scheduler.RegionScheduler;
import net.callevia.api.snapshot.SnapshotService;
import net.callevia.api.thread.ThreadContext;
import net.callevia.core.compat.Threadcore;
import net.callevia.core.region.RegionManager;
import net.callevia.core.thread.ThreadContextHolder;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegionSchedulerImplTest {
    static {
        System.setProperty("threadcore.asyncSpawnScan", "true");
        System.setProperty("threadcore.captureBlockData", "true");
    }

    static final String W = "minecraft:overworld";
    /**
     * A freshly made state object, so assertSame can tell it apart from any other state.
     */
    static final class_2680 STONE = new class_2248().method_9564();
    static MinecraftServer server;
    static class_3218 world;

    @BeforeAll
    static void boot() {
        Main.launch();
        server = Main.start();
        world = server.method_3738().iterator().next();
        Main.loadChunk(world, 0, 0);
        Main.loadChunk(world, 16, 0);
        Main.loadChunk(world, -1, 0);
        world.method_8652(new class_2338(1, 64, 1), STONE, 3);
        class_1297 zombie = new class_1299<>("minecraft:zombie", class_1297::new).method_5883(world);
        zombie.method_5814(8, 64, 8);
        world.method_8649(zombie);
        Main.tick(server);
        RegionManager.INSTANCE.awaitPreviousTick();
    }

    /** The domain and region id of the thread that runs the task {@code submit} is given. */
    static String where(Consumer<Runnable> submit) throws Exception {
        CompletableFuture<String> f = new CompletableFuture<>();
        submit.accept(() -> f.complete(ThreadContext.current() + " " + ThreadContextHolder.regionId()));
        // The 2-second wait makes a task that never runs fail with a timeout instead of hanging
        // the test.
        return f.get(2, TimeUnit.SECONDS);
    }

    @Test
    void apiRunsTasksOnTheOwningRegionAndAnswersForLoadedChunks() throws Exception {
        RegionScheduler s = ThreadcoreAPI.getScheduler();
        // Block x 260 lies in chunk 16 and z 255 in chunk 15, so the task belongs to region 1,0.
        assertEquals("REGION " + W + ":1,0", where(t -> s.scheduleAt(W, BlockVec.of(260, 64, 255), t)));
        assertEquals("REGION " + W + ":-1,0", where(t -> s.scheduleAt(W, ChunkVec.of(-1, 0), t)));
        assertEquals("REGION " + W + ":0,0", where(t -> s.scheduleOn(RegionKey.of(W + ":0,0"), t)));
        String[] global = new String[1];
        // The assertion that follows expects the task to have run inline on the calling thread, in
        // the GLOBAL domain, before scheduleGlobal returned.
        s.scheduleGlobal(() -> global[0] = ThreadContext.current() + " " + Thread.currentThread().getName());
        assertEquals("GLOBAL " + Thread.currentThread().getName(), global[0]);

        MutationGate gate = ThreadcoreAPI.getMutationGate();
        assertEquals("REGION " + W + ":-1,0", where(t -> gate.submitMutation(W, BlockVec.of(-5, 70, 2), t)));
        assertEquals("REGION " + W + ":1,0", where(t -> gate.submitMutation(RegionKey.of(W + ":1,0"), t)));
        boolean[] ran = new boolean[2];
        // Block x 10000 is chunk 625, in region 39,0, and region 5,5 is never loaded; neither has
        // an executor.
        gate.submitMutation(W, BlockVec.of(10000, 64, 0), () -> ran[0] = true);
        s.scheduleOn(RegionKey.of(W + ":5,5"), () -> ran[1] = true);
        where(t -> s.scheduleOn(RegionKey.of(W + ":0,0"), t));
        // The round trip through region 0,0 just before this gives queued work a chance to run
        // before both flags are checked.
        assertArrayEquals(new boolean[2], ran, "a task for a region with no executor is dropped");

        SnapshotService snaps = ThreadcoreAPI.getSnapshotService();
        assertTrue(snaps.hasSnapshot(W, ChunkVec.of(0, 0)));
        assertTrue(snaps.hasSnapshot(W, ChunkVec.of(-1, 0)));
        // Chunk 1,0 was never loaded, so it has no snapshot and snapshotAge returns -1 for it,
        // while loaded chunk 16,0 has a snapshot.
        assertFalse(snaps.hasSnapshot(W, ChunkVec.of(1, 0)));
        assertTrue(snaps.snapshotAge(W, ChunkVec.of(16, 0)) >= 0);
        assertEquals(-1L, snaps.snapshotAge(W, ChunkVec.of(1, 0)));
        assertSame(STONE, snaps.getBlockStateSnapshot(W, BlockVec.of(1, 64, 1)).handle());
        assertSame(class_2246.field_10124.method_9564(), snaps.getBlockStateSnapshot(W, BlockVec.of(1, 65, 1)).handle());
        assertNull(snaps.getBlockStateSnapshot(W, BlockVec.of(17, 64, 1)));

        // z 255 is chunk 15, still region row 0, while z -1 is chunk -1, in row -1. Block x 255
        // and 256 lie on either side of the border between regions 0 and 1.
        assertEquals(W + ":-1,0", Threadcore.regionAt(world, new class_2338(-1, 0, 255)));
        assertEquals(W + ":1,-1", Threadcore.regionAt(world, new class_2338(256, 0, -1)));
        assertTrue(Threadcore.sameRegion(world, new class_2338(0, 0, 0), new class_2338(255, 9, 255)));
        assertFalse(Threadcore.sameRegion(world, new class_2338(255, 0, 0), new class_2338(256, 0, 0)));
        assertEquals("REGION " + W + ":1,0", where(t -> Threadcore.runAt(world, new class_2338(256, 0, 0), t)));
    }

    @Test
    void onARegionThreadTheGateRunsInlineAndUnownedRunAtFallsBackToTheServer() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        where(t -> ThreadcoreAPI.getScheduler().scheduleOn(RegionKey.of(W + ":0,0"), () -> {
            // Called from region 0,0, the gate runs the mutation for region 1,0 inline, so the
            // region id it sees is the caller's, 0,0.
            ThreadcoreAPI.getMutationGate().submitMutation(RegionKey.of(W + ":1,0"),
                () -> seen.add("inline " + ThreadContextHolder.regionId()));
            // Block x 100000 lies in region 390,0, which has no executor, so runAt hands the task
            // to the server. It runs only on the next Main.tick, after "after".
            Threadcore.runAt(world, new class_2338(100000, 0, 0), () -> seen.add("server " + ThreadContext.current()));
            seen.add("after");
            t.run();
        }));
        assertEquals(List.of("inline " + W + ":0,0", "after"), seen);
        Main.tick(server);
        assertEquals(List.of("inline " + W + ":0,0", "after", "server GLOBAL"), seen);
    }
}
