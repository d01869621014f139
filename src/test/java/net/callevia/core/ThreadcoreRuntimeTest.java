/*
 * Launches with three declared mods and checks that initialisation puts the scheduler, mutation
 * gate and snapshot singletons behind ThreadcoreAPI. It also checks that initialisation runs each
 * mod's threadcore entrypoint even when an earlier one throws, and that it leaves offload armed.
 */
package net.callevia.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.Main;
import net.callevia.api.ThreadcoreAPI;
import net.callevia.core.compat.ModCompat;
import net.callevia.core.compat.ThreadcoreEntrypoint;
import net.callevia.core.mutation.RegionMutationGate;
import net.callevia.core.region.RegionEntityTick;
import net.callevia.core.scheduler.RegionSchedulerImpl;
import net.callevia.core.snapshot.SnapshotService;

import org.junit.jupiter.api.Test;

class ThreadcoreRuntimeTest {
    /**
     * Records each entrypoint that ran; the copy-on-write list needs no locking between the adding
     * and the final comparison.
     */
    static final List<String> CONFIGURED = new CopyOnWriteArrayList<>();

    public static class Throws implements ThreadcoreEntrypoint {
        @Override
        public void configure() {
            throw new IllegalStateException("broken mod");
        }
    }

    public static class Applies implements ThreadcoreEntrypoint {
        @Override
        public void configure() {
            CONFIGURED.add("goodmod");
        }
    }

    /**
     * Builds a fabric.mod.json that lists the given class under the threadcore entrypoint key,
     * e.g. badmod with the full name of Throws.
     */
    static String entrypointMod(String id, Class<?> entrypoint) {
        return "{\"id\":\"" + id + "\",\"version\":\"1.0\",\"entrypoints\":{\"threadcore\":[\"" + entrypoint.getName() + "\"]}}";
    }

    @Test
    void onInitializeInstallsFacadesAndAppliesEntrypointsPastAThrowingOne() throws Exception {
        // the throwing mod comes first; c2me is a CAUTION mod, which only logs
        TestMods.add(entrypointMod("badmod", Throws.class), entrypointMod("goodmod", Applies.class), TestMods.mod("c2me"));
        Main.launch();

        assertSame(RegionSchedulerImpl.INSTANCE, ThreadcoreAPI.getScheduler());
        assertSame(RegionMutationGate.INSTANCE, ThreadcoreAPI.getMutationGate());
        assertSame(SnapshotService.INSTANCE, ThreadcoreAPI.getSnapshotService());
        // Exactly goodmod: the exception from badmod's configure stopped neither the later
        // entrypoint nor the launch.
        assertEquals(List.of("goodmod"), CONFIGURED);
        assertFalse(ModCompat.isBlocked());
        assertTrue(RegionEntityTick.ENABLED);
    }
}
