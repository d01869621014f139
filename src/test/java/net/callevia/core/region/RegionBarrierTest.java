/*
 * Gives one zombie a tick that sleeps 300 ms against a 50 ms region barrier timeout. It then
 * checks, tick by tick, how RegionManager holds, skips and resumes around the overrun, and that it
 * skips dispatch once no entity is left.
 */
package net.callevia.core.region;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_3218;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class RegionBarrierTest {
    static { System.setProperty("threadcore.regionBarrierTimeoutMs", "50"); }

    /**
     * Volatile because the region worker reads it while the test thread clears it.
     */
    static volatile boolean slow = true;

    @Test
    void aRegionTickOverrunningTheBarrierHoldsTickingUntilItFinishes() throws Exception {
        Main.launch();
        MinecraftServer server = Main.start();
        class_3218 world = server.method_3738().iterator().next();
        Main.loadChunk(world, 0, 0);
        class_1297 sleeper = new class_1299<>("minecraft:zombie", (t, w) -> new class_1297(t, w) {
            @Override public void method_5773() {
                super.method_5773();
                if (slow) try { Thread.sleep(300); } catch (InterruptedException e) { }
            }
        }).method_5883(world);
        world.method_8649(sleeper);
        RegionManager rm = RegionManager.INSTANCE;
        AtomicBoolean drained = new AtomicBoolean();

        Main.tick(server);                       // dispatches the 300 ms region tick
        RegionEntityIndexQueue.deferTask(() -> drained.set(true));
        long cycles = rm.skippedCycles();
        Main.tick(server);                       // barrier times out after 50 ms: held
        assertEquals(cycles, rm.skippedCycles());
        Main.tick(server);                       // still running: this cycle is skipped
        assertEquals(cycles + 1, rm.skippedCycles());
        assertFalse(drained.get(), "no drain while held");
        // One tick across three server ticks: the held and skipped cycles dispatched nothing new.
        assertEquals(1, sleeper.tickCount());
        slow = false;
        // Polls for up to about a second until the slow tick has finished.
        for (int i = 0; i < 100 && !rm.awaitPreviousTick(); i++) Thread.sleep(10);

        Main.tick(server);                       // resumes: drains and dispatches again
        assertTrue(drained.get());
        rm.awaitPreviousTick();
        assertEquals(2, sleeper.tickCount());

        sleeper.method_31472();
        long skipped = rm.skippedTicks();
        Main.tick(server);                       // nothing to tick: the dispatch is skipped
        assertEquals(skipped + 1, rm.skippedTicks());
        Main.stop(server);
    }
}
