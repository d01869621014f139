package net.callevia.api.mutation;

import net.callevia.api.math.BlockVec;
import net.callevia.api.region.RegionKey;

/** Routes world writes to the region that owns them: inline on a region thread, scheduled otherwise. */
public interface MutationGate {

    /** Runs {@code mutation} on the region owning {@code target} in world {@code worldKey}. */
    void submitMutation(String worldKey, BlockVec target, Runnable mutation);

    /** Runs {@code mutation} on {@code region}. */
    void submitMutation(RegionKey region, Runnable mutation);
}
