package net.callevia.core.compat;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.Main;
import net.callevia.core.TestMods;
import net.callevia.core.region.RegionEntityTick;

import org.junit.jupiter.api.Test;

/**
 * Declares the blocking mcmt mod beside threadcore-devtools with the override flag set. ModCompat
 * still reports itself blocked, yet offload is allowed and entity-tick offload turns on.
 */
class ModCompatDevtoolsTest {
    static {
        System.setProperty("threadcore.unsafeIgnoreCompatBlocks", "true");
    }

    @Test
    void overrideFlagWithDevtoolsInstalledArmsOffloadDespiteABlockingMod() throws Exception {
        TestMods.add(TestMods.mod("mcmt"), TestMods.mod("threadcore-devtools"));
        Main.launch();

        assertTrue(ModCompat.isBlocked());
        assertTrue(ModCompat.allowOffload("test"));
        assertTrue(RegionEntityTick.ENABLED);
    }
}
