package net.callevia.core.scheduler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.callevia.api.annotation.AsyncReadOnly;
import net.callevia.api.annotation.ContractValidator;
import net.callevia.api.math.BlockVec;
import net.callevia.api.math.ChunkVec;
import net.callevia.api.region.RegionKey;
import net.callevia.api.scheduler.RegionScheduler;
import net.callevia.core.region.FixedGridOwnershipResolver;
import net.callevia.core.region.RegionExecutor;
import net.callevia.core.region.RegionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link RegionScheduler}, wiring its kinds of submission to the execution
 * infrastructure:
 * <ul>
 *   <li>{@link #scheduleAt} resolves to an owning {@link RegionExecutor} via the ownership
 *       resolver and submits there;</li>
 *   <li>{@link #scheduleOn} submits to the {@link RegionExecutor} of an already-resolved region;</li>
 *   <li>{@link #scheduleGlobal} runs inline.</li>
 * </ul>
 * The resolver and {@link RegionManager} are static, so this is a stateless singleton.
 */
public final class RegionSchedulerImpl implements RegionScheduler {

    /**
     * Shared by all callers, since no per-instance state exists.
     */
    public static final RegionSchedulerImpl INSTANCE = new RegionSchedulerImpl();
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RegionScheduler");

    private RegionSchedulerImpl() {}

    public void scheduleAt(String worldKey, BlockVec pos, Runnable task) {
        // Every block in the same chunk resolves to the same region.
        scheduleAt(worldKey, pos.toChunk(), task);
    }

    public void scheduleAt(String worldKey, ChunkVec pos, Runnable task) {
        scheduleOn(FixedGridOwnershipResolver.resolve(worldKey, pos), task);
    }

    public void scheduleOn(RegionKey region, Runnable task) {
        // Runs before the executor lookup, so warnings appear even for tasks that are then
        // dropped.
        warnOnBadContract(task);
        RegionExecutor exec = RegionManager.INSTANCE.getExecutor(region);
        // A dropped task never runs, and the caller gets no error, only this log line.
        if (exec == null) {
            LOGGER.warn("[Threadcore/Scheduler] No executor for region {} — task dropped.", region);
            return;
        }
        exec.submit(task);
    }

    /**
     * Warn (once per task class, then go silent) on:
     * <ul>
     *   <li>every contract declaration problem {@link ContractValidator} reports for the
     *       task class;</li>
     *   <li>a task annotated {@code @AsyncReadOnly} but scheduled onto a REGION executor —
     *       it sees live world state, not a snapshot.</li>
     * </ul>
     */
    private static void warnOnBadContract(Runnable task) {
        if (task == null) return;
        Class<?> type = task.getClass();
        // Set.add returns false for a class already seen. On the concurrent set, only one of two
        // racing threads gets true, so each class is checked once.
        if (!WARNED.add(type)) return;
        for (String problem : ContractValidator.validate(type)) {
            LOGGER.warn("[Threadcore/Scheduler] contract declaration problem: {}", problem);
        }
        if (type.isAnnotationPresent(AsyncReadOnly.class)) {
            LOGGER.warn("[Threadcore/Scheduler] {} is annotated @AsyncReadOnly but was submitted"
                    + " to a REGION executor. Region tasks see live world state, not a snapshot"
                    + " — either the annotation is wrong or this belongs on the async pool.",
                    type.getName());
        }
    }

    /**
     * Grows by one entry per distinct task class and is never cleared.
     */
    private static final Set<Class<?>> WARNED =
            ConcurrentHashMap.newKeySet();

    public void scheduleGlobal(Runnable task) {
        // Inline fallback: global tasks run on the calling thread.
        LOGGER.debug("[Threadcore/Scheduler] Global task (inline fallback).");
        // Runs synchronously on the caller's thread without the contract check, so any exception
        // reaches the caller.
        task.run();
    }

}
