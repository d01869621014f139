/*
 * Boots the test server once with a seeded verdict file and a rewire report, then checks which
 * entity types tick on region worker threads and which are demoted off them. Each test spawns
 * entities in chunk 0,0 with spawn(), runs whole server ticks with ticks(), and only then reads
 * tick counts, owners and verdicts. The server, the world and the probation verdicts are static,
 * so all three tests share them.
 */
package net.callevia.core.region;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_3218;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegionEntityTickTest {
    /**
     * The path is relative to the working directory; boot() overwrites the file, and the second
     * test reads it back to see a new demotion written out.
     */
    private static final Path VERDICTS = Path.of("b-entity-verdicts.txt");
    private static MinecraftServer server;
    private static class_3218 world;

    @BeforeAll
    static void boot() throws Exception {
        // Both properties are set before Main.launch, so they are in place when the server starts.
        System.setProperty("threadcore.probationFile", VERDICTS.toString());
        // The comment line and oldmod:ghost act as an earlier run's verdicts, and the second test
        // expects ghost never to tick.
        Files.writeString(VERDICTS, "# earlier run\noldmod:ghost\n");
        // The report flags a class in net/minecraft, so cachemod:mob, built with class_1297
        // itself, is screened. The types from type() are anonymous subclasses in this test's
        // package and are not.
        Path report = Files.writeString(Files.createTempFile("rewire", ".tsv"), "1\tSTATIC_GAME_OBJECT\tnet/minecraft/class_9999\n");
        System.setProperty("threadcore.rewireReport", report.toString());
        Main.launch();
        server = Main.start();
        world = server.method_3738().iterator().next();
        Main.loadChunk(world, 0, 0);
    }

    /** Ticks calling {@code action} from inside the entity's tick. */
    static class_1299<class_1297> type(String id, Runnable action) {
        // super.method_5773 runs before action, so the tick is counted even when action throws;
        // the thrower's count of 1 depends on this order.
        return new class_1299<>(id, (t, w) -> new class_1297(t, w) {
            @Override public void method_5773() {
                super.method_5773();
                action.run();
            }
        });
    }

    static class_1297 spawn(class_1299<?> type) {
        class_1297 e = type.method_5883(world);
        e.method_5814(8.5, 64, 8.5);
        world.method_8649(e);
        return e;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) Main.tick(server);
        // Waits for the region work of the last tick, so the counts read afterwards are final.
        RegionManager.INSTANCE.awaitPreviousTick();
    }

    @Test
    void entitiesTickOnRegionThreads() {
        class_1297 zombie = spawn(new class_1299<>("minecraft:zombie", class_1297::new));
        ticks(3);
        assertEquals(3, zombie.tickCount());
        assertTrue(zombie.lastTickThread().startsWith("threadcore-region-worker-"), zombie.lastTickThread());
        assertEquals("minecraft:overworld:0,0", RegionEntityTick.tickOwnerOf(zombie.method_5667()));
    }

    @Test
    void aModdedTypeThatThrowsIsDemotedAndRemembered() throws Exception {
        class_1297 probated = spawn(type("somemod:calm", () -> {}));
        class_1297 thrower = spawn(type("somemod:bomb", () -> { throw new IllegalStateException("boom"); }));
        class_1297 ghost = spawn(type("oldmod:ghost", () -> {}));
        class_1297 screened = spawn(new class_1299<>("cachemod:mob", class_1297::new));
        ticks(1);
        assertEquals(1, thrower.tickCount(), "ticked once on a region thread, then threw");
        assertEquals(RegionEntityProbation.Verdict.DEMOTED, RegionEntityProbation.verdicts().get("somemod:bomb"));
        assertTrue(Files.readAllLines(VERDICTS).contains("somemod:bomb"));
        ticks(2);
        assertEquals(1, thrower.tickCount(), "demoted: no region ticks it any more");
        assertNull(RegionEntityTick.tickOwnerOf(thrower.method_5667()));
        assertEquals(0, ghost.tickCount(), "demoted in the verdict file of an earlier run");
        assertEquals(0, screened.tickCount(), "its entity class lies in a package the rewire report flags");
        assertEquals(3, probated.tickCount());
        assertEquals(RegionEntityProbation.Verdict.PROBATION, RegionEntityProbation.verdicts().get("somemod:calm"));
    }

    @Test
    void onlyAModdedProbationTypeNamedInTheReasonIsDemotedByItsContainmentHook() {
        // Each type calls demoteCurrent from its own tick. Only selfish:mob, whose reason starts
        // with its own namespace, is expected to be demoted, and it is not ticked again, so its
        // count stays 1 after two ticks.
        spawn(type("minecraft:husk", () -> RegionEntityProbation.demoteCurrent("minecraft:husk static field")));
        spawn(type("libuser:mob", () -> RegionEntityProbation.demoteCurrent("somelib.Cache.INSTANCE")));
        class_1297 own = spawn(type("selfish:mob", () -> RegionEntityProbation.demoteCurrent("selfish.Mob.LAST")));
        ticks(2);
        assertNotEquals(RegionEntityProbation.Verdict.DEMOTED, RegionEntityProbation.verdicts().get("minecraft:husk"));
        assertEquals(RegionEntityProbation.Verdict.PROBATION, RegionEntityProbation.verdicts().get("libuser:mob"));
        assertEquals(RegionEntityProbation.Verdict.DEMOTED, RegionEntityProbation.verdicts().get("selfish:mob"));
        assertEquals(1, own.tickCount());
    }
}
