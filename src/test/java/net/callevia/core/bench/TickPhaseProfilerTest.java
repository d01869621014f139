/*
 * Turns on the phase profiler, guard census and asynchronous spawn scan, and runs the server until
 * its one region has ticked 200 times. It then checks the tick benchmark's statistics and reads
 * back the reports the test expects to find in the log after stop.
 */
package net.callevia.core.bench;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.callevia.core.diag.GuardCounters;
import net.callevia.core.region.RegionExecutor;
import net.callevia.core.region.RegionManager;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class TickPhaseProfilerTest {
    /**
     * The process id gives each test JVM its own file.
     */
    static final Path LOG = Path.of("diagnostics-" + ProcessHandle.current().pid() + ".log").toAbsolutePath();

    static {
        // Read by slf4j-simple when the first logger is made: the reports are only logged.
        System.setProperty("org.slf4j.simpleLogger.logFile", LOG.toString());
        System.setProperty("threadcore.phaseProfile", "true");
        System.setProperty("threadcore.guardCensus", "true");
        System.setProperty("threadcore.asyncSpawnScan", "true");
        System.setProperty("threadcore.captureBlockData", "true");
    }

    @Test
    void afterTicksTheProfilerBenchmarkGuardCensusAndAsyncScanReportFigures() throws IOException {
        Main.launch();
        MinecraftServer server = Main.start();
        class_3218 world = server.method_3738().iterator().next();
        Main.loadChunk(world, 0, 0);
        // One block on an otherwise empty chunk gives the spawn scan the single candidate column
        // the last assertion expects.
        world.method_8652(new class_2338(1, 64, 1), new class_2248().method_9564(), 3);
        class_1297 zombie = new class_1299<>("minecraft:zombie", class_1297::new).method_5883(world);
        zombie.method_5814(8, 64, 8);
        world.method_8649(zombie);
        RegionExecutor region = RegionManager.INSTANCE.getExecutors().iterator().next();
        // Ends at 200 region ticks; the cap of 400 server ticks ends the loop if region ticks fall
        // behind.
        while (region.getTickCount() < 200 && server.method_3780() < 400) {
            Main.tick(server);
            RegionManager.INSTANCE.awaitPreviousTick();
        }
        ServerTickBenchmark.Stats stats = ServerTickBenchmark.INSTANCE.snapshotStats();
        assertEquals(200, stats.samples());
        // p95 cannot exceed max, and mean and p95 must be positive once the ticks took measurable
        // time.
        assertTrue(stats.meanMs() > 0 && stats.maxMs() >= stats.p95Ms() && stats.p95Ms() > 0, stats::toString);
        for (int i = 0; i < 3; i++) GuardCounters.hit(GuardCounters.ENTITY_TICK); // as the tickEntity guard does
        Main.stop(server);

        // The log is read only after stop, where the test expects every report to have been
        // written.
        String log = Files.readString(LOG);
        assertTrue(log.contains("[Threadcore/PhaseProfiler] mean/max ms over 200 ticks:  barrier="), log);
        assertTrue(log.contains("ownershipRefresh="), log);
        assertTrue(log.contains("[Threadcore/Bench] last 200 ticks | MSPT mean="), log);
        // The census divides by every server tick run, taken from the server's own tick counter.
        assertTrue(log.contains("guard invocations per tick over " + server.method_3780() + " tick(s)"), log);
        assertTrue(log.contains("ServerWorld.tickEntity  (total 3)"), log);
        assertFalse(log.contains("EntityNavigation.shouldRecalculatePath"), "sites that never fired are left out");
        // The region key, one non-space token, the count 1 and the ASYNC marker; (?s) lets .*
        // match across lines.
        assertTrue(log.matches("(?s).*Region minecraft:overworld:0,0 \\S+ 1 spawn-candidate columns \\(computed on ASYNC.*"), log);
    }
}
