/*
 * Bootstraps the mod when Fabric loads it: it installs audit hooks, checks the jar, applies
 * defaults, wires the API facades to their singleton implementations, and registers lifecycle,
 * chunk and tick callbacks. On server start the running thread is marked as main and tagged GLOBAL
 * before RegionManager starts, and chunk load and unload events feed both RegionChunkRegistry and
 * RegionManager. Each server tick begins by waiting on the previous tick's region work, then
 * drains deferred queues on the main thread, builds snapshots, and dispatches or skips region
 * work. The tick end refreshes entity ownership, and at shutdown several reports are logged.
 */
package net.callevia.core;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.callevia.api.ThreadcoreAPI;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.audit.AuditHooks;
import net.callevia.core.bench.ScheduledTickCost;
import net.callevia.core.bench.ServerTickBenchmark;
import net.callevia.core.bench.TickPhaseProfiler;
import net.callevia.core.compat.ModCompat;
import net.callevia.core.compat.ThreadcoreEntrypoint;
import net.callevia.core.diag.GuardCounters;
import net.callevia.core.diag.NavigationConcurrency;
import net.callevia.core.diag.OffThreadTracking;
import net.callevia.core.diag.TickSchedulerProbe;
import net.callevia.core.mutation.RegionMutationGate;
import net.callevia.core.region.AdaptivePoolSizer;
import net.callevia.core.region.BrainWriteGuard;
import net.callevia.core.region.RaceDetectorBridge;
import net.callevia.core.region.RegionBlockChangeQueue;
import net.callevia.core.region.RegionBlockEntityTick;
import net.callevia.core.region.RegionChunkRegistry;
import net.callevia.core.region.RegionEntityIndexQueue;
import net.callevia.core.region.RegionEntityProbation;
import net.callevia.core.region.RegionEntityQuerySnapshot;
import net.callevia.core.region.RegionEntityRegistry;
import net.callevia.core.region.RegionEntityTick;
import net.callevia.core.region.RegionLightQueue;
import net.callevia.core.region.RegionManager;
import net.callevia.core.region.RegionNavigationRepathQueue;
import net.callevia.core.region.RegionScheduledTickQueue;
import net.callevia.core.region.RegionWorldEditQueue;
import net.callevia.core.scheduler.RegionSchedulerImpl;
import net.callevia.core.snapshot.SnapshotService;
import net.callevia.core.thread.ThreadContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entrypoint: onInitialize only registers callbacks and singletons, so the per-tick logic
 * below runs later, on the server thread.
 */
public class ThreadcoreRuntime implements ModInitializer {
    public static final String MOD_ID = "threadcore";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Installed before the jar check and before every registration that follows.
        AuditHooks.install();

        // Check this jar against the expected fingerprint; on a mismatch the offload is turned
        // OFF for this JVM.
        boolean intact = Provenance.announceAndVerify();
        // The property is set for the whole JVM, and nothing in this method clears it again, so
        // any code that reads threadcore.noOffload later in the session sees it.
        if (!intact) {
            System.setProperty("threadcore.noOffload", "true");
        }

        LOGGER.info("╔══════════════════════════════════════════╗");
        LOGGER.info("║  Threadcore — initializing               ║");
        LOGGER.info("╚══════════════════════════════════════════╝");

        ModCompat.scanAndReport();

        // Arm the region-offload defaults (unless opted out).
        ThreadcoreDefaults.applyIfAllowed();

        // Give Threadcore's provider to API callers.
        ThreadContext.setProvider(ThreadContextHolder.INSTANCE);

        // Wire the API facades with their implementations.
        ThreadcoreAPI.install(
            RegionSchedulerImpl.INSTANCE,
            RegionMutationGate.INSTANCE,
            SnapshotService.INSTANCE
        );

        // Mark the server thread and start the region manager before the first chunks load;
        // stop it once the server has stopped.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // SERVER_STARTING runs on the thread that then runs the server, so
            // Thread.currentThread() here is the main thread that chunk and tick callbacks later
            // compare against.
            ThreadContextHolder.markMainThread(Thread.currentThread());
            ThreadContextHolder.set(ThreadDomain.GLOBAL);
            RegionManager.INSTANCE.onServerStart(server);
        });
        // Stopping uses SERVER_STOPPED, which fires after the SERVER_STOPPING reports registered
        // below, so those reports run while the region manager is still up.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RegionManager.INSTANCE.onServerStop());

        // Register chunk load/unload with the region manager, keyed by dimension id.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            // Records the event kind with the current thread's domain and name, which shows which
            // thread delivered the chunk load.
            OffThreadTracking.chunkEvent("LOAD",
                ThreadContextHolder.get(), Thread.currentThread().getName());
            // The chunk registry gets the world and chunk objects, while RegionManager gets only
            // the dimension id string and the value of chunk.method_12004().
            RegionChunkRegistry.register(world, chunk);
            RegionManager.INSTANCE.notifyChunkLoaded(
                world.method_27983().method_29177().toString(),
                chunk.method_12004());
        });
        // Unload mirrors load: the chunk registry is updated first, then RegionManager gets the
        // same dimension id string and method_12004 value.
        ServerChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            RegionChunkRegistry.unregister(world, chunk.method_12004());
            RegionManager.INSTANCE.notifyChunkUnloaded(
                world.method_27983().method_29177().toString(),
                chunk.method_12004());
        });

        // The benchmark is installed unconditionally; the scheduled-tick cost hook decides inside
        // installIfEnabled whether to install.
        ServerTickBenchmark.INSTANCE.install();
        ScheduledTickCost.installIfEnabled();

        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // Re-tag the server thread as GLOBAL on every tick.
            if (ThreadContextHolder.get() != ThreadDomain.GLOBAL) {
                ThreadContextHolder.set(ThreadDomain.GLOBAL);
            }

            // Wait for the previous tick's region work to finish. If it is not ready, skip this
            // tick's drains and dispatch.
            long t = TickPhaseProfiler.begin();
            // Timed separately from the profiler so AdaptivePoolSizer gets the raw barrier wait in
            // nanoseconds; a 3 ms wait is recorded as 3,000,000.
            long barrierStart = System.nanoTime();
            boolean regionsReady = RegionManager.INSTANCE
                .awaitPreviousTick();
            AdaptivePoolSizer.recordBarrierWait(
                System.nanoTime() - barrierStart);
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.BARRIER, t);
            // Returning here skips every drain, build and dispatch for this tick; END_SERVER_TICK
            // still runs, still drains repaths and still calls onTickComplete.
            if (!regionsReady) {
                return;
            }

            // Drain the deferred world-edit, entity-index and scheduled-tick queues on the main thread.
            t = TickPhaseProfiler.begin();
            // The queues are drained in a fixed order: world edits, entity index, scheduled ticks,
            // then block changes and light, each timed as its own profiler phase.
            RegionWorldEditQueue.drainToMain();
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.DRAIN_WORLDEDIT, t);
            t = TickPhaseProfiler.begin();
            RegionEntityIndexQueue.drainToMain();
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.DRAIN_ENTITYINDEX, t);
            t = TickPhaseProfiler.begin();
            RegionScheduledTickQueue.drainToMain();
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.DRAIN_SCHEDULED, t);

            // Block changes, then light updates.
            t = TickPhaseProfiler.begin();
            RegionBlockChangeQueue.drainToMain();
            // Light is drained right after block changes and inside the same phase, so
            // DRAIN_BLOCKCHANGE includes the light time.
            RegionLightQueue.drainToMain(server);
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.DRAIN_BLOCKCHANGE, t);

            // Block-entity tick enumeration.
            t = TickPhaseProfiler.begin();
            // Both builds run before the snapshotEmpty checks below, which decide the query
            // snapshot, the dispatch and the ownership refresh.
            RegionBlockEntityTick.buildAndPublish(server);
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.BUILD_BE, t);

            // Entity tick enumeration.
            t = TickPhaseProfiler.begin();
            RegionEntityTick.buildAndPublish(server);
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.BUILD_ENTITY, t);

            // Snapshot entity state for cross-region queries, only when there are entities to tick.
            t = TickPhaseProfiler.begin();
            // With an empty entity snapshot the query snapshot is not rebuilt, but the BUILD_QUERY
            // phase is still timed.
            if (!RegionEntityTick.snapshotEmpty()) {
                RegionEntityQuerySnapshot.buildAndPublish(server);
            }
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.BUILD_QUERY, t);

            // Publish this tick's chunk-registry view before dispatching to region workers.
            t = TickPhaseProfiler.begin();
            // Published on both branches below, so the view is refreshed even when dispatch is
            // skipped; its time counts toward DISPATCH.
            RegionChunkRegistry.publishRegionView();

            // Nothing to tick off-thread: skip the region dispatch for this tick.
            if (RegionEntityTick.snapshotEmpty() && RegionBlockEntityTick.snapshotEmpty()) {
                RegionManager.INSTANCE.skipTick();
            } else {
                RegionManager.INSTANCE.dispatchTick();
            }
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.DISPATCH, t);
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Main-thread repath work is drained at the end of every tick, including ticks whose
            // start returned early at the barrier.
            if (RegionNavigationRepathQueue.hasMainWork()) {
                RegionNavigationRepathQueue.drainMain();
            }
            // Refresh entity ownership only when there was region work this tick.
            long t = TickPhaseProfiler.begin();
            // The negation of the skip test, so on ticks that reached dispatch the refresh runs
            // exactly when dispatchTick ran; after an early barrier return it reads the snapshots
            // from the last full tick.
            if (!RegionEntityTick.snapshotEmpty() || !RegionBlockEntityTick.snapshotEmpty()) {
                RegionEntityRegistry.refresh(server);
            }
            TickPhaseProfiler.end(
                TickPhaseProfiler.Phase.OWNERSHIP_REFRESH, t);
            // Called on every tick end, whether the tick start completed or returned at the
            // barrier.
            TickPhaseProfiler.onTickComplete();
        });

        // Loaded once at init, before any server starts; logSummary reports it at shutdown.
        RegionEntityProbation.load();

        RaceDetectorBridge.install();

        // Three separate SERVER_STOPPING callbacks run in registration order, all before
        // SERVER_STOPPED stops the region manager.
        ServerLifecycleEvents.SERVER_STOPPING.register(server ->
            TickSchedulerProbe.report("server stopping"));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The value of server.method_3780() is passed to the guard report and is also logged
            // as ticks in the BrainWriteGuard line below.
            GuardCounters.report(server.method_3780());
            NavigationConcurrency.report("server stopping");
            RegionEntityProbation.logSummary();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server ->
            LOGGER.info("[Threadcore/BrainWriteGuard] {} ticks={}",
                BrainWriteGuard.report(), server.method_3780()));

        // Apply region-safe configuration contributed by other mods' entrypoints.
        installModRegistrations();

        // Status lines only: the mixin list and the strict-mode line are fixed strings, not read
        // from any configuration.
        LOGGER.info("[Threadcore] ThreadContext provider registered.");
        LOGGER.info("[Threadcore] Server tick thread will be tagged GLOBAL on its first tick.");
        LOGGER.info("[Threadcore] RegionManager: ready (starts on server runServer)");
        LOGGER.info("[Threadcore] Chunk routing: ServerChunkEvents.CHUNK_LOAD/UNLOAD → RegionManager");
        LOGGER.info("[Threadcore] RegionScheduler: {}", RegionSchedulerImpl.INSTANCE.getClass().getSimpleName());
        LOGGER.info("[Threadcore] MutationGate: {}",    RegionMutationGate.INSTANCE.getClass().getSimpleName());
        LOGGER.info("[Threadcore] ThreadGuard strict mode: ON");
        LOGGER.info("[Threadcore] Active Mixins: BrainWriteOwnerMixin, ServerWorldAccessMixin, ServerWorldChunkTickMixin, ServerWorldEntityTickMixin, WorldNeighborUpdaterMixin, WorldRandomMixin, WorldRegionChunkMixin, WorldTickSchedulerMixin, ScheduledTickCostMixin, WorldChunkBlockEntityAccessor, WorldBlockEntityTickMixin, ServerChunkManagerMarkMixin, ServerChunkManagerRegionGuardMixin, ServerLightingProviderMixin, EntityRemovalDeferMixin, EntityPositionSyncDeferMixin, EntitySpawnDeferMixin, EntityDamageDeferMixin, EntityPushDeferMixin, ItemMergeDeferMixin, ItemEntityMergeInvoker, WorldRegionQueryMixin, ServerWorldRegionQueryMixin, MinecraftServerMixin");
    }

    /**
     * Calls the declared {@link ThreadcoreEntrypoint}s, each failure-isolated: a faulting mod
     * stays on the main thread and cannot abort Threadcore or the other mods.
     */
    private static void installModRegistrations() {
        FabricLoader loader = FabricLoader.getInstance();
        // Entrypoints are looked up under the key threadcore, the same string as MOD_ID, typed to
        // ThreadcoreEntrypoint.
        List<EntrypointContainer<ThreadcoreEntrypoint>> entries =
            loader.getEntrypointContainers("threadcore", ThreadcoreEntrypoint.class);
        // With no entrypoints nothing is logged, not even a 0 of 0 summary.
        if (entries.isEmpty()) return;
        int ok = 0;
        for (EntrypointContainer<ThreadcoreEntrypoint> container : entries) {
            // The mod id is read before configure so the error log can name the mod that threw.
            String mod = container.getProvider().getMetadata().getId();
            try {
                // Catching Throwable also catches Errors, so one failing mod's error is logged and
                // the loop moves on to the next container.
                container.getEntrypoint().configure();
                // Counts only configure calls that returned; three entrypoints with one throwing
                // log 2 of 3.
                ok++;
            } catch (Throwable t) {
                LOGGER.error("[Threadcore] Mod '{}' threw while registering region-safe content; "
                    + "its types stay on the main thread. {}", mod, t.toString(), t);
            }
        }
        LOGGER.info("[Threadcore] {} of {} mod(s) registered region-safe content.", ok, entries.size());
    }
}
