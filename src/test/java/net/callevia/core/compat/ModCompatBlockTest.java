/*
 * Declares the dimthread mod and checks that it blocks offload under the display name Dimensional
 * Threading. As a result allowOffload refuses and entity-tick offload stays off.
 */
package net.callevia.core.compat;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.Main;
import net.callevia.core.TestMods;
import net.callevia.core.region.RegionEntityTick;

import org.junit.jupiter.api.Test;

class ModCompatBlockTest {
    static {
        // without the threadcore-devtools mod this flag alone must be ignored
        System.setProperty("threadcore.unsafeIgnoreCompatBlocks", "true");
    }

    @Test
    void blockingModKeepsOffloadOffAndTheOverrideFlagAloneIsIgnored() throws Exception {
        TestMods.add(TestMods.mod("dimthread"));
        Main.launch();

        assertTrue(ModCompat.isBlocked());
        assertEquals("Dimensional Threading", ModCompat.blockedBy());
        // Refused for any caller label while a blocking mod is present.
        assertFalse(ModCompat.allowOffload("test"));
        assertFalse(RegionEntityTick.ENABLED);
    }
}
