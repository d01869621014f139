/*
 * Drives the region load governor with small limits set before boot: a 10 ms budget, a streak of 2
 * overruns, a 3-tick cooldown and a cap of 3 entities per region. One test follows the breaker
 * through opening, a failed trial, a passing trial and closing, using an entity that sleeps 25 ms
 * while slow is set. The other test checks the per-region entity cap. The counters are static, so
 * both tests compare against values taken before acting.
 */
package net.callevia.core.region;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_3218;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegionLoadGovernorTest {
    private static MinecraftServer server;
    private static class_3218 world;
    /**
     * Volatile because the region worker reads it inside the tick while the test thread changes
     * it.
     */
    static volatile boolean slow = true;

    @BeforeAll
    static void boot() {
        System.setProperty("threadcore.regionBudgetMs", "10");
        System.setProperty("threadcore.regionOverrunStreak", "2");
        System.setProperty("threadcore.regionCooldownTicks", "3");
        System.setProperty("threadcore.maxOffloadPerRegion", "3");
        Main.launch();
        server = Main.start();
        world = server.method_3738().iterator().next();
        for (int x : new int[] {0, 16, 32}) Main.loadChunk(world, x, 0);
    }

    static class_1297 spawn(class_1299<?> type, int chunkX) {
        class_1297 e = type.method_5883(world);
        // chunkX * 16 + 8.5 falls inside chunk chunkX; chunks 16 and 32 belong to regions 1,0 and
        // 2,0.
        e.method_5814(chunkX * 16 + 8.5, 64, 8.5);
        world.method_8649(e);
        return e;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) Main.tick(server);
        RegionManager.INSTANCE.awaitPreviousTick();
    }

    @Test
    void overrunStreakOpensTheBreakerAndTheProbeAfterCooldownReopensOrClosesIt() {
        class_1297 e = spawn(new class_1299<>("minecraft:zombie", (t, w) -> new class_1297(t, w) {
            @Override public void method_5773() {
                super.method_5773();
                if (slow) try { Thread.sleep(25); } catch (InterruptedException x) { }
            }
        }), 0);
        long engaged = RegionLoadGovernor.fallbacksEngaged(), fellBack = RegionEntityTick.fellBackGovCount();
        // Ticks 1 and 2 each sleep 25 ms against the 10 ms budget. That is a streak of 2, so the
        // breaker opens after tick 2.
        ticks(2);
        assertEquals(2, e.tickCount());
        assertEquals(engaged + 1, RegionLoadGovernor.fallbacksEngaged());
        assertEquals(1, RegionLoadGovernor.currentlyFallenBack());
        // Ticks 3 and 4 fall inside the cooldown and fall back, so the count stays 2 and the
        // governor fallback counter rises by 2.
        ticks(2);
        assertEquals(2, e.tickCount(), "open: the entity falls back to vanilla");
        assertNull(RegionEntityTick.tickOwnerOf(e.method_5667()));
        assertEquals(fellBack + 2, RegionEntityTick.fellBackGovCount());
        // Tick 5 is the trial. It is still slow, so it reopens the breaker, and ticks 6 and 7 fall
        // back again.
        ticks(1);
        assertEquals(3, e.tickCount(), "the trial tick after the cooldown");
        assertEquals(engaged + 2, RegionLoadGovernor.fallbacksEngaged(), "over budget again: reopened");
        ticks(2);
        assertEquals(3, e.tickCount());
        slow = false;
        // Tick 8 is a fast trial that closes the breaker, and tick 9 ticks normally, which brings
        // the count to 5.
        ticks(2);
        assertEquals(5, e.tickCount(), "a trial within budget closes the breaker");
        assertEquals(0, RegionLoadGovernor.currentlyFallenBack());
        assertEquals(2, RegionLoadGovernor.fallbacksReleased());
        slow = true;
        ticks(1);
        assertEquals(engaged + 2, RegionLoadGovernor.fallbacksEngaged(), "closed: one overrun is no streak");
    }

    @Test
    void aRegionWithMoreEntitiesThanTheCapFallsBackWhole() {
        class_1299<class_1297> zombie = new class_1299<>("minecraft:zombie", class_1297::new);
        class_1297[] over = new class_1297[4], at = new class_1297[3];
        for (int i = 0; i < 4; i++) over[i] = spawn(zombie, 16);
        for (int i = 0; i < 3; i++) at[i] = spawn(zombie, 32);
        long capped = RegionEntityTick.fellBackCapCount();
        ticks(2);
        // Region 1,0 holds 4 entities, one over the cap of 3, so all of them fall back on both
        // ticks: 4 × 2 = 8. Region 2,0, with exactly 3, still ticks.
        assertEquals(capped + 8, RegionEntityTick.fellBackCapCount());
        for (class_1297 e : over) {
            assertEquals(0, e.tickCount());
            assertNull(RegionEntityTick.tickOwnerOf(e.method_5667()));
        }
        for (class_1297 e : at) assertEquals(2, e.tickCount());
    }
}
