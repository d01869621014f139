package net.callevia.core.audit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1303;

/** Wires the conservation ledgers to the server, and the per-thread markers the audit mixins raise. */
public final class AuditHooks {

    /** Raised while the world adds an entity: what arrives meanwhile is spawned, not loaded. */
    public static final ThreadLocal<Integer> SPAWNING = ThreadLocal.withInitial(() -> 0);
    /** Raised while {@code ExperienceOrb.spawn} runs. */
    public static final ThreadLocal<Integer> IN_XP_SPAWN = ThreadLocal.withInitial(() -> 0);
    /** Experience added as new orbs while {@link #IN_XP_SPAWN} is raised; read as a before/after difference. */
    public static final ThreadLocal<Long> XP_ADDED_BY_SPAWN = ThreadLocal.withInitial(() -> 0L);

    private AuditHooks() {}

    public static void install() {
        if (!Audit.ENABLED) return;
        // STARTING, not STARTED: the spawn chunks load their entities before the server has started.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> Audit.current = server);
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> added(entity));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            ConservationLedger.ITEMS.scan();
            ConservationLedger.XP.scan();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ConservationLedger.ITEMS.summary().forEach(Audit::note);
            ConservationLedger.XP.summary().forEach(Audit::note);
            Audit.note("removals by reason: " + BehaviourMonitor.summary());
        });
        Audit.note("conservation audit ON");
    }

    /** What an orb holds, as the XP ledger counts it. */
    public static long xpValue(class_1303 orb) {
        return ConservationLedger.valueOf(orb);
    }

    private static void added(class_1297 e) {
        ConservationLedger ledger = ConservationLedger.of(e);
        if (ledger == null) return;
        ledger.onAdd(e, SPAWNING.get() > 0);
        if (IN_XP_SPAWN.get() > 0 && e instanceof class_1303 orb) {
            XP_ADDED_BY_SPAWN.set(XP_ADDED_BY_SPAWN.get() + xpValue(orb));
        }
    }
}
