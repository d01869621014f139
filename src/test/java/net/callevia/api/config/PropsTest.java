/*
 * Sets threadcore system properties before launch and checks that each value reaches the class
 * that reads it, including a module list with spaces, a padded number and numbers with unit
 * suffixes that do not parse.
 */
package net.callevia.api.config;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.Main;
import net.callevia.core.region.RegionBlockEntityTick;
import net.callevia.core.region.RegionEntityTick;
import net.callevia.core.region.RegionLoadGovernor;
import net.callevia.core.region.RegionWorldEditQueue;

import org.junit.jupiter.api.Test;

class PropsTest {
    static {
        // Only the listed modules turn on, once the space after the comma is trimmed, so
        // block-entity ticking stays off.
        System.setProperty("threadcore.only", "entityTick, worldEdit");
        System.setProperty("threadcore.maxOffloadPerRegion", " 7 ");
        // Both values carry unit suffixes, so the test expects the fallbacks 600 and 25 instead of
        // a failure.
        System.setProperty("threadcore.regionCooldownTicks", "10s");
        System.setProperty("threadcore.regionBudgetMs", "25ms");
    }

    @Test
    void settingsReachTheirReadersAndUnparsableNumbersFallBack() {
        Main.launch();

        assertTrue(RegionEntityTick.ENABLED);
        assertTrue(RegionWorldEditQueue.ENABLED);
        assertFalse(RegionBlockEntityTick.ENABLED);
        assertEquals(7, RegionEntityTick.MAX_OFFLOAD_PER_REGION);
        assertEquals(600, RegionLoadGovernor.COOLDOWN_TICKS);
        assertEquals(25L, RegionLoadGovernor.BUDGET_MS);
    }
}
