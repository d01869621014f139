/*
 * Runs the item conservation ledger through real server ticks with auditing on. The tests spawn
 * item entities, set their stack counts directly, and read the ledger's counters after each tick.
 * The ledger is shared across tests, so each test reads its counters first and asserts only the
 * changes.
 */
package net.callevia.core.audit;

import static org.junit.jupiter.api.Assertions.*;

import net.callevia.core.region.RegionManager;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConservationLedgerTest {
    static {
        // Sits above L so the property is set before this class first touches ConservationLedger.
        System.setProperty("threadcore.audit", "true");
    }

    static final ConservationLedger L = ConservationLedger.ITEMS;
    static final class_1792 STONE = class_2378.method_10230(class_7923.field_41178,
        new class_2960("minecraft:stone"), new class_1792());
    static MinecraftServer server;
    static class_3218 world;

    @BeforeAll
    static void boot() {
        Main.launch();
        server = Main.start();
        world = server.method_3738().iterator().next();
        Main.loadChunk(world, 0, 0);
    }

    static class_1542 drop(double x, int count) {
        class_1542 item = new class_1542(world, x, 64, 1, new class_1799(STONE, count));
        world.method_8649(item);
        return item;
    }

    /**
     * Sets the count directly, so the ledger sees the change only at its next scan, with no event
     * to explain it.
     */
    static void count(class_1542 item, int n) {
        item.method_6983().method_7939(n);
    }

    /** One server tick; its end scans the ledger. */
    static void tick() {
        Main.tick(server);
        RegionManager.INSTANCE.awaitPreviousTick();
    }

    @Test
    void growthWithNoEventIsCreatedFromNothingAndAMatchedMoveIsBookedWithoutAFinding() {
        long loaded = L.booked("loaded"), plus = L.unexplainedPlus(), minus = L.unexplainedMinus();
        long neighbour = L.matchedByNeighbour(), moved = L.booked("moved:item-to-item");
        class_1542 a = drop(1.5, 5), b = drop(3.5, 2);
        // Spawning books each stack as loaded: 5 + 2 = 7.
        assertEquals(loaded + 7, L.booked("loaded"));

        count(a, 8);
        tick();
        // a grew from 5 to 8 with no event, so unexplained plus rises by 3.
        assertEquals(plus + 3, L.unexplainedPlus());

        // a drops 8 to 5, then b rises 2 to 5 a tick later. The loss of 3 meets a nearby gain of
        // 3, so it is booked as one neighbour match moving 3 items, and neither unexplained
        // counter moves.
        count(a, 5);
        tick();
        count(b, 5);
        for (int i = 0; i < 3; i++) tick();
        assertEquals(neighbour + 1, L.matchedByNeighbour());
        assertEquals(moved + 3, L.booked("moved:item-to-item"));
        assertEquals(plus + 3, L.unexplainedPlus());
        assertEquals(minus, L.unexplainedMinus());
        assertTrue(L.summary().get(0).contains("unexplained +" + (plus + 3) + " / -" + minus), L.summary()::toString);
    }

    @Test
    void aLossWaitsThreeScansForANearbyGainOfTheSameItemThenIsReported() {
        class_1542 loser = drop(100.5, 10), near = drop(102.5, 1), far = drop(130.5, 1);
        long plus = L.unexplainedPlus(), minus = L.unexplainedMinus(), unmatched = L.reportedUnmatched();
        // loser loses 2, and far gains 2 a tick later, but far sits 30 blocks away, so its gain
        // stays unexplained.
        count(loser, 8);
        tick();
        count(far, 3);
        tick();
        assertEquals(plus + 2, L.unexplainedPlus(), "a gain beyond the match radius is not matched");
        tick();
        assertEquals(unmatched, L.reportedUnmatched(), "held within the grace period");
        assertEquals(minus, L.unexplainedMinus());
        // The loss was seen at the first tick and is reported after the fourth, booked as
        // unexplained minus 2.
        tick();
        assertEquals(unmatched + 1, L.reportedUnmatched());
        assertEquals(minus + 2, L.unexplainedMinus());
        count(near, 3);
        tick();
        assertEquals(plus + 4, L.unexplainedPlus(), "a gain after the grace period is not matched");
    }

    @Test
    void aTransferFromAKnownSourceClaimsItsLossAndExcusesTheReceiversGrowth() {
        class_1542 source = drop(200.5, 6), receiver = drop(202.5, 1);
        long plus = L.unexplainedPlus(), minus = L.unexplainedMinus(), byEntity = L.matchedByEntity();
        count(source, 2);
        tick();
        count(receiver, 5);
        // source fell 6 to 2, and this declares that its 4 went into an existing stack. That
        // claims the loss and excuses receiver's growth from 1 to 5.
        L.transferredIntoExisting(source, 4, "created");
        for (int i = 0; i < 3; i++) tick();
        assertEquals(byEntity + 1, L.matchedByEntity());
        assertEquals(plus, L.unexplainedPlus());
        assertEquals(minus, L.unexplainedMinus());
        assertEquals(0, L.pendingSpawnMerge());
    }
}
