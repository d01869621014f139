/*
 * Runs a task on the region worker that owns chunk 0,0, and from there defers a block set, a
 * block-change notice, a scheduled tick and a plain task. None may take effect before the next
 * server tick, which is expected to apply each one on the server thread and raise each queue's
 * applied count by one.
 */
package net.callevia.core.region;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.callevia.api.math.ChunkVec;
import net.callevia.core.scheduler.RegionSchedulerImpl;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_6757;
import net.minecraft.class_6760;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class RegionDeferredWorkTest {
    @Test
    void workDeferredOnARegionThreadIsAppliedOnTheServerThreadAtTheNextTick() throws Exception {
        Main.launch();
        MinecraftServer server = Main.start();
        class_3218 world = server.method_3738().iterator().next();
        Main.loadChunk(world, 0, 0);
        class_2338 pos = new class_2338(1, 70, 1);
        class_2680 stone = new class_2248().method_9564();
        AtomicReference<String> region = new AtomicReference<>(), task = new AtomicReference<>(),
            scheduled = new AtomicReference<>();
        // Only records the thread that scheduled the tick, to show where the deferred tick is
        // applied.
        class_6757<Object> scheduler = new class_6757<>() {
            @Override public void method_39363(class_6760<Object> tick) { scheduled.set(Thread.currentThread().getName()); }
        };
        CountDownLatch done = new CountDownLatch(1);
        // Read through static methods and compared as deltas, since counts can carry over from
        // other tests in the same JVM.
        long edits = RegionWorldEditQueue.appliedCount(), changes = RegionBlockChangeQueue.appliedCount(),
            ticks = RegionScheduledTickQueue.appliedCount();
        RegionSchedulerImpl.INSTANCE.scheduleAt("minecraft:overworld", ChunkVec.of(0, 0), () -> {
            region.set(Thread.currentThread().getName());
            RegionWorldEditQueue.defer(world, pos, stone, 3);
            RegionBlockChangeQueue.defer(world.method_14178(), pos);
            RegionScheduledTickQueue.defer(scheduler, new class_6760<>());
            RegionEntityIndexQueue.deferTask(() -> task.set(Thread.currentThread().getName()));
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(region.get().startsWith("threadcore-region-worker-"), region.get());
        // Not applied yet: the world still holds a different state at pos.
        assertNotSame(stone, world.method_8320(pos));
        assertNull(task.get());
        assertNull(scheduled.get());
        // The block change waits in its queue until the next tick drains it.
        assertEquals(1, RegionBlockChangeQueue.pending());

        Main.tick(server);
        // Main.tick ran on the test thread, which plays the server thread here.
        String serverThread = Thread.currentThread().getName();
        assertSame(stone, world.method_8320(pos));
        assertEquals(serverThread, task.get());
        assertEquals(serverThread, scheduled.get());
        assertEquals(0, RegionBlockChangeQueue.pending());
        assertEquals(edits + 1, RegionWorldEditQueue.appliedCount());
        assertEquals(changes + 1, RegionBlockChangeQueue.appliedCount());
        assertEquals(ticks + 1, RegionScheduledTickQueue.appliedCount());
        Main.stop(server);
    }
}
