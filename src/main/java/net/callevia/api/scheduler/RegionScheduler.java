package net.callevia.api.scheduler;

import net.callevia.api.math.BlockVec;
import net.callevia.api.math.ChunkVec;
import net.callevia.api.region.RegionKey;

/** Runs tasks on the thread that owns a region. */
public interface RegionScheduler {

    /** Runs {@code task} on the region owning {@code pos} in world {@code worldKey}. */
    void scheduleAt(String worldKey, BlockVec pos, Runnable task);

    /** Runs {@code task} on the region owning chunk {@code pos} in world {@code worldKey}. */
    void scheduleAt(String worldKey, ChunkVec pos, Runnable task);

    /** Runs {@code task} on {@code region}'s executor; dropped (and logged) if it has none. */
    void scheduleOn(RegionKey region, Runnable task);

    /** Runs a task that belongs to no region. */
    void scheduleGlobal(Runnable task);
}
