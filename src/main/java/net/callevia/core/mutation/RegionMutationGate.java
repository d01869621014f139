package net.callevia.core.mutation;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.callevia.api.math.BlockStateRef;
import net.callevia.api.math.BlockVec;
import net.callevia.api.mutation.MutationGate;
import net.callevia.api.region.RegionKey;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.bridge.BlockVecBridge;
import net.callevia.core.region.RegionManager;
import net.callevia.core.scheduler.RegionSchedulerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutation chokepoint that routes world-block writes onto a region thread.
 *
 * <h3>Rules enforced here</h3>
 * <ol>
 *   <li>A mutation requested on a region thread runs inline.</li>
 *   <li>Any other request is routed to {@link RegionSchedulerImpl#scheduleAt}
 *       (or {@link RegionSchedulerImpl#scheduleOn}) rather than mutated in place.</li>
 *   <li>A block write whose world cannot be found is logged and dropped.</li>
 * </ol>
 *
 * <p>In addition to the bridge-oriented {@link #setBlockState} signature, this class
 * implements the {@link MutationGate} interface via {@link #submitMutation}. Both
 * surfaces share the same routing logic.
 */
public final class RegionMutationGate implements MutationGate {

    public static final RegionMutationGate INSTANCE = new RegionMutationGate();

    private RegionMutationGate() {}

    private static final Logger LOGGER =
            LoggerFactory.getLogger("threadcore/MutationGate");

    /**
     * Write a single block state, on a region thread.
     *
     * @param worldKey RegistryKey string of the world
     * @param pos      target block position
     * @param state    new block state (opaque)
     * @param flags    vanilla {@code SetBlockState} flags bitmask
     */
    public void setBlockState(
            final String worldKey,
            final BlockVec pos,
            final BlockStateRef state,
            final int flags) {

        // Unwrap to vanilla types for use inside the mutation lambda.
        final class_2338 mcPos = BlockVecBridge.toMC(pos);
        final class_2680 mcState = BlockVecBridge.unwrapState(state);

        submitMutation(worldKey, pos, () -> {
            class_3218 world = RegionManager.INSTANCE.getWorld(worldKey);
            if (world == null) {
                LOGGER.warn("[Threadcore/MutationGate] No world '{}' — setBlockState at {} dropped.",
                        worldKey, pos);
                return;
            }
            world.method_8652(mcPos, mcState, flags);
        });
    }

    /**
     * Core gate logic shared by the bridge and scheduler paths.
     *
     * <ul>
     *   <li><b>On a region thread</b>: mutation executes immediately.</li>
     *   <li><b>Off region thread</b>: mutation is routed to
     *       {@link RegionSchedulerImpl#scheduleAt} for execution on the owning region.</li>
     * </ul>
     *
     * @param worldKey mutation world key — used to route to the correct region key
     * @param target   block position that triggered the mutation;
     *                 determines which region owns the write
     * @param mutation lambda containing the actual vanilla mutation call
     */
    public void submitMutation(
            final String worldKey,
            final BlockVec target,
            final Runnable mutation) {

        if (ThreadContext.current() == ThreadDomain.REGION) {
            // Fast path: we're already on a region thread — execute inline.
            mutation.run();
        } else {
            // Off-region path: hand the mutation to the scheduler for the owning region.
            RegionSchedulerImpl.INSTANCE.scheduleAt(worldKey, target, mutation);
        }
    }

    /**
     * Accept a mutation directly targeting a {@link RegionKey}.
     *
     * <p>Equivalent to {@link #submitMutation(String, BlockVec, Runnable)} but
     * uses a {@code RegionKey} as the target. Mutations are executed inline when
     * on a region thread, otherwise queued through the scheduler.
     */
    public void submitMutation(
            final RegionKey region,
            final Runnable mutation) {
        if (ThreadContext.current() == ThreadDomain.REGION) {
            mutation.run();
        } else {
            RegionSchedulerImpl.INSTANCE.scheduleOn(region, mutation);
        }
    }
}
