package net.callevia.core.diag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attributes where the wall-clock actually goes by counting guard invocations per
 * tick, named by the entry point that pays the guards.
 *
 * <p>Off by default; enabled through the {@code guardCensus} property.
 */
public final class GuardCounters {
    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/GuardCensus");

    public static final boolean ENABLED = Props.getBoolean("guardCensus");

    private static final Map<String, LongAdder> COUNTS = new LinkedHashMap<>();

    private GuardCounters() {}

    private static LongAdder adder(String name) {
        synchronized (COUNTS) {
            return COUNTS.computeIfAbsent(name, k -> new LongAdder());
        }
    }

    // One counter per guard site, created once at class-load time.
    public static final LongAdder ENTITY_TICK    = adder("ServerWorld.tickEntity");
    public static final LongAdder NAV_OWNER      = adder("EntityNavigation.shouldRecalculatePath");
    public static final LongAdder PUSH_DEFER     = adder("Entity.addVelocity");
    public static final LongAdder POSITION_SYNC  = adder("EntityChangeListener.updateEntityPosition");
    public static final LongAdder WORLD_GET_CHUNK = adder("World.getChunk");
    public static final LongAdder WORLD_BLOCKSTATE   = adder("World.getBlockState");
    public static final LongAdder WORLD_FLUIDSTATE    = adder("World.getFluidState");
    public static final LongAdder WORLD_BLOCKENTITY  = adder("World.getBlockEntity");
    public static final LongAdder SCHEDULED_TICK     = adder("WorldTickScheduler.scheduleTick");
    public static final LongAdder ENTITY_QUERY       = adder("World.getEntities*");
    public static final LongAdder BE_TICK_WRAP       = adder("World.tickBlockEntities (wrap)");

    public static final LongAdder ATTR_GETVALUE    = adder("EntityAttributeInstance.getValue");
    public static final LongAdder ATTR_MUTATE      = adder("EntityAttributeInstance.<mutators>");
    public static final LongAdder ATTR_BUCKET      = adder("EntityAttributeInstance.getModifiers(op)");
    public static final LongAdder ATTR_RECOMPUTE   = adder("EntityAttributeInstance.getValue (locked recompute)");

    /** Counts one invocation of the given site when the census is enabled. */
    public static void hit(LongAdder counter) {
        if (ENABLED) counter.increment();
    }

    /** Log per-tick rates for every site that fired, descending. */
    public static void report(int ticks) {
        if (!ENABLED || ticks <= 0) return;
        LOGGER.info("[Threadcore/GuardCensus] guard invocations per tick over {} tick(s):", ticks);
        COUNTS.entrySet().stream()
                .sorted((x, y) -> Long.compare(y.getValue().sum(), x.getValue().sum()))
                .forEach(e -> {
                    long total = e.getValue().sum();
                    if (total == 0) return;
                    LOGGER.info("[Threadcore/GuardCensus]   {} /tick  {}  (total {})",
                            String.format("%12.1f", total / (double) ticks), e.getKey(), total);
                });
    }
}
