/*
 * Enables region hopper ticking and adds block entities straight to chunk ticking lists. It checks
 * that a plain furnace and an isolated hopper run on region workers, while an unlisted type, a
 * furnace subclass, a furnace on a hopper, and hoppers touching across a region border stay on the
 * server thread.
 */
package net.callevia.core.region;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_2338;
import net.minecraft.class_2377;
import net.minecraft.class_2586;
import net.minecraft.class_2614;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3866;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegionBlockEntityTickTest {
    private static MinecraftServer server;
    private static class_3218 world;

    @BeforeAll
    static void boot() {
        // Set before launch so hopper ticking on regions is read as enabled.
        System.setProperty("threadcore.regionHoppers", "true");
        Main.launch();
        server = Main.start();
        world = server.method_3738().iterator().next();
        // Chunk 0 holds the furnaces, and chunks 15 and 16 hold block x 250 and 255, and 256,
        // either side of the region border.
        for (int x : new int[] {0, 15, 16}) Main.loadChunk(world, x, 0);
    }

    static <T extends class_2586> T add(T be) {
        // Chunk coordinates are the block coordinates shifted right by 4, e.g. block x 256 gives
        // chunk 16.
        world.method_8497(be.method_11016().method_10263() >> 4, be.method_11016().method_10260() >> 4)
            .addTickingBlockEntity(be);
        return be;
    }

    static class_2338 hopperBlock(int x, int y, int z) {
        class_2338 pos = new class_2338(x, y, z);
        world.method_8652(pos, new class_2377().method_9564(), 3);
        return pos;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) Main.tick(server);
        // Waits once after all n ticks, so counts are read after the region work has finished.
        RegionManager.INSTANCE.awaitPreviousTick();
    }

    static void assertRegionTicked(class_2586 be, int n) {
        assertEquals(n, be.tickCount());
        // Region workers carry this name prefix, so the thread name shows where the last tick ran.
        assertTrue(be.lastTickThread().startsWith("threadcore-region-worker-"), be.lastTickThread());
        assertTrue(RegionBlockEntityTick.isRegionTicked(world, be.method_11016()));
    }

    static void assertLeftToServer(class_2586 be) {
        assertEquals(0, be.tickCount());
        assertFalse(RegionBlockEntityTick.isRegionTicked(world, be.method_11016()));
    }

    @Test
    void furnaceTicksOnItsRegionThread() {
        class_2338 pos = new class_2338(3, 70, 3);
        class_3866 furnace = add(new class_3866(pos, world.method_8320(pos)));
        ticks(2);
        assertRegionTicked(furnace, 2);
    }

    @Test
    void blockEntitiesTheSafetyRulesRefuseStayOnTheServerThread() {
        class_2338 p = new class_2338(5, 70, 5);
        class_2586 unlisted = add(new class_2586(p, world.method_8320(p)));
        // An anonymous subclass, so its class is not exactly the furnace type.
        class_2586 furnaceSubclass = add(new class_3866(p.method_10084(), world.method_8320(p)) {});
        hopperBlock(7, 69, 5);
        // Directly above the hopper placed at y 69.
        class_2586 besideHopper = add(new class_3866(new class_2338(7, 70, 5), world.method_8320(p)));
        // Neighbouring hoppers on both sides of the region border at x = 255 | 256.
        class_2614 west = add(new class_2614(hopperBlock(255, 70, 4), world.method_8320(p)));
        class_2614 east = add(new class_2614(hopperBlock(256, 70, 4), world.method_8320(p)));
        class_2614 lone = add(new class_2614(hopperBlock(250, 70, 4), world.method_8320(p)));
        ticks(2);
        assertLeftToServer(unlisted);
        assertLeftToServer(furnaceSubclass);
        assertLeftToServer(besideHopper);
        assertLeftToServer(west);
        assertLeftToServer(east);
        assertRegionTicked(lone, 2);
    }
}
