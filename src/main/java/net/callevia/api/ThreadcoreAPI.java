/*
 * Holds the three facades that other mods reach. install stores them in static volatile fields,
 * and each getter returns the last installed value, or null before install has run. Volatile lets
 * getters on any thread see the install.
 */
package net.callevia.api;

import net.callevia.api.mutation.MutationGate;
import net.callevia.api.scheduler.RegionScheduler;
import net.callevia.api.snapshot.SnapshotService;

/** Entry point for other mods: the facades Threadcore installs when it starts. */
public final class ThreadcoreAPI {

    private static volatile RegionScheduler scheduler;
    private static volatile MutationGate mutationGate;
    private static volatile SnapshotService snapshots;

    private ThreadcoreAPI() {}

    /**
     * Each call replaces all three facades, storing them exactly as given.
     */
    public static void install(RegionScheduler scheduler, MutationGate mutationGate, SnapshotService snapshots) {
        ThreadcoreAPI.scheduler = scheduler;
        ThreadcoreAPI.mutationGate = mutationGate;
        ThreadcoreAPI.snapshots = snapshots;
    }

    public static RegionScheduler getScheduler() {
        return scheduler;
    }

    public static MutationGate getMutationGate() {
        return mutationGate;
    }

    public static SnapshotService getSnapshotService() {
        return snapshots;
    }
}
