// Stand-in for Minecraft 1.20.1's dedicated server main class (net.minecraft.server.Main): the example server.
// It does the host's part for Threadcore and no more: runs the mod's preLaunch and main entrypoints through the
// stand-in FabricLoader, starts a server with one world, loads a square of chunks, adds entities and ticking block
// entities, runs the server ticks, stops the server and prints what Threadcore reports.
// Arguments: chunks per side, entities, block entities, ticks.
package net.minecraft.server;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3866;
import net.callevia.core.region.RegionBlockEntityTick;
import net.callevia.core.region.RegionEntityIndexQueue;
import net.callevia.core.region.RegionEntityTick;
import net.callevia.core.region.RegionExecutor;
import net.callevia.core.region.RegionManager;
import net.callevia.core.region.RegionScheduledTickQueue;
import net.callevia.core.region.RegionWorldEditQueue;

/**
 * Runs a small host lifecycle around the Threadcore region code, all on one thread that main
 * starts and waits for. It runs the mod entrypoints, starts a server with one world, loads a
 * square grid of chunks with chunk-load events, and spreads entities and ticking block entities
 * round-robin over those chunks. Each tick advances the server, fires the start-tick event, drains
 * queued tasks and fires the end-tick event. After the last tick it waits for the last region
 * tick, gathers per-region counts from RegionManager and from the ticked objects, fires the stop
 * events, and only then prints the buffered report.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        // Defaults are a 4 by 4 grid, 200 entities, 40 block entities and 100 ticks.
        int side = arg(args, 0, 4), entities = arg(args, 1, 200), blockEntities = arg(args, 2, 40), ticks = arg(args, 3, 100);
        // main only starts this thread and joins it, so all of run happens on the thread named
        // here.
        Thread thread = new Thread(() -> run(side, entities, blockEntities, ticks), "Server thread");
        thread.start();
        thread.join();
    }

    private static int arg(String[] args, int i, int fallback) {
        // A missing argument takes the fallback, extra arguments are ignored, and non-numeric text
        // makes parseInt throw NumberFormatException.
        return args.length > i ? Integer.parseInt(args[i]) : fallback;
    }

    private static void run(int side, int entityCount, int blockEntityCount, int ticks) {
        launch();
        MinecraftServer server = start();
        class_3218 world = server.method_3738().iterator().next();
        class_2818[] chunks = new class_2818[side * side];
        // Index i maps to x = i % side - side / 2 and z = i / side - side / 2, so side 4 gives x
        // and z from -2 to 1. A side of 0 leaves the array empty, and the loops below then divide
        // by zero when they have any items.
        for (int i = 0; i < chunks.length; i++) chunks[i] = loadChunk(world, i % side - side / 2, i / side - side / 2);

        class_1299<class_1297> zombie = new class_1299<>("minecraft:zombie", class_1297::new);
        class_1297[] entities = new class_1297[entityCount];
        for (int i = 0; i < entityCount; i++) {
            class_1923 c = chunks[i % chunks.length].method_12004();
            entities[i] = zombie.method_5883(world);
            // Entity i goes to chunk i % n with an x offset of 0.5 + i / n % 16 at height 64. With
            // 16 chunks, entity 37 lands in chunk 5 at offset 2.5.
            entities[i].method_5814(c.method_8326() + 0.5 + i / chunks.length % 16, 64, c.method_8328() + 0.5);
            world.method_8649(entities[i]);
        }
        class_2586[] blockEntities = new class_2586[blockEntityCount];
        for (int i = 0; i < blockEntityCount; i++) {
            class_2818 chunk = chunks[i % chunks.length];
            // The same round-robin and x offset as the entities, but at height 70 and a z offset
            // of 8.
            class_2338 pos = new class_2338(chunk.method_12004().method_8326() + i / chunks.length % 16, 70,
                chunk.method_12004().method_8328() + 8);
            blockEntities[i] = new class_3866(pos, world.method_8320(pos));
            chunk.addTickingBlockEntity(blockEntities[i]);
        }

        for (int i = 0; i < ticks; i++) tick(server);
        // One more start-of-tick barrier, so the last dispatched region tick has finished before counting.
        RegionManager.INSTANCE.awaitPreviousTick();

        StringBuilder out = new StringBuilder();
        out.append(String.format("Threadcore example: %d chunks, %d entities, %d block entities, %d ticks%n",
            chunks.length, entityCount, blockEntityCount, ticks));
        out.append(String.format("active regions: %d%n", RegionManager.INSTANCE.getActiveRegionCount()));
        Map<String, String> regions = new TreeMap<>();
        for (RegionExecutor ex : RegionManager.INSTANCE.getExecutors()) {
            // TreeMap keys sort the report lines by region id.
            regions.put(ex.getKey().id(), String.format("%d chunks, %d region ticks", ex.getOwnedChunks().size(), ex.getTickCount()));
        }
        String worldId = world.method_27983().method_29177().toString();
        Map<String, int[]> ticked = new TreeMap<>();
        Map<String, TreeSet<String>> threads = new TreeMap<>();
        for (class_1297 e : entities) {
            // Each entity's region is resolved again from its position value. Index 0 of the pair
            // sums entity ticks and index 1 sums block-entity ticks.
            String region = RegionManager.INSTANCE.resolveRegionId(worldId, e.method_31476());
            ticked.computeIfAbsent(region, k -> new int[2])[0] += e.tickCount();
            // Only non-null names of the last ticking thread are gathered, in a sorted set per
            // region.
            if (e.lastTickThread() != null) threads.computeIfAbsent(region, k -> new TreeSet<>()).add(e.lastTickThread());
        }
        for (class_2586 be : blockEntities) {
            String region = RegionManager.INSTANCE.resolveRegionId(worldId, new class_1923(be.method_11016()));
            ticked.computeIfAbsent(region, k -> new int[2])[1] += be.tickCount();
            if (be.lastTickThread() != null) threads.computeIfAbsent(region, k -> new TreeSet<>()).add(be.lastTickThread());
        }
        regions.forEach((id, what) -> {
            // A region with no ticked objects prints zeros. Counts for a region id absent from the
            // executor list are never printed.
            int[] n = ticked.getOrDefault(id, new int[2]);
            out.append(String.format("  region %s: %s; entity ticks %d, block-entity ticks %d, on %s%n",
                id, what, n[0], n[1], threads.getOrDefault(id, new TreeSet<>())));
        });
        // These totals come from the static counters of the region tick classes, not from the
        // objects above.
        out.append(String.format("entities ticked on region threads: %d, block entities: %d, tick errors: %d + %d%n",
            RegionEntityTick.tickedCount(), RegionBlockEntityTick.tickedCount(),
            RegionEntityTick.errorCount(), RegionBlockEntityTick.errorCount()));
        out.append(String.format("deferred to the server thread and drained: world edits %d/%d, entity-index tasks %d, "
                + "scheduled ticks %d/%d%n",
            RegionWorldEditQueue.appliedCount(), RegionWorldEditQueue.deferredCount(), RegionEntityIndexQueue.tasksDeferred(),
            RegionScheduledTickQueue.appliedCount(), RegionScheduledTickQueue.deferredCount()));

        // The report is assembled before the stop events fire and printed after them.
        stop(server);
        System.out.print(out);
    }

    /** The loader's part: runs every mod's preLaunch, then main entrypoints. */
    public static void launch() {
        FabricLoader loader = FabricLoader.getInstance();
        // All preLaunch entrypoints finish before any main entrypoint runs.
        for (EntrypointContainer<PreLaunchEntrypoint> c : loader.getEntrypointContainers("preLaunch", PreLaunchEntrypoint.class)) {
            c.getEntrypoint().onPreLaunch();
        }
        for (EntrypointContainer<ModInitializer> c : loader.getEntrypointContainers("main", ModInitializer.class)) {
            c.getEntrypoint().onInitialize();
        }
    }

    /** A server with one world, started on the calling thread. */
    public static MinecraftServer start() {
        MinecraftServer server = new MinecraftServer();
        // The world is added before SERVER_STARTING fires, so listeners can see it, and run later
        // takes this first world.
        server.addWorld(new class_3218(server, new class_2960("minecraft:overworld")));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    public static class_2818 loadChunk(class_3218 world, int x, int z) {
        class_2818 chunk = world.loadChunk(x, z);
        // The event fires only after the world has created the chunk, so listeners receive a
        // loaded chunk.
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(world, chunk);
        return chunk;
    }

    /** One server tick: its start, the tasks other threads queued, its end. */
    public static void tick(MinecraftServer server) {
        // The tick is advanced before START_SERVER_TICK, and queued tasks run between the start
        // and end events. This is where work that other threads deferred to the server thread gets
        // drained.
        server.advanceTick();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        server.runTasks();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    public static void stop(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
