/*
 * Opts out of the Lithium auto-fix and launches with a lithium mod declared. It checks that the
 * config file stays exactly as written, that no write is reported, and that its live
 * inactive_navigations setting blocks offload, so entity ticking stays off.
 */
package net.callevia.core.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.callevia.core.TestMods;
import net.callevia.core.region.RegionEntityTick;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class LithiumNoAutoFixTest {
    static final Path CFG = Path.of("config", "lithium.properties");

    static {
        // Set in the static block so it is in place before Main.launch reads it.
        System.setProperty("threadcore.noLithiumAutoFix", "true");
    }

    @AfterAll
    static void clean() throws Exception {
        // Deletes the config so that later test classes never see it.
        Files.deleteIfExists(CFG);
    }

    @Test
    void optOutLeavesLithiumsConfigAloneAndItsLiveConflictBlocksOffload() throws Exception {
        Files.createDirectories(CFG.getParent());
        Files.write(CFG, List.of("mixin.entity.inactive_navigations=true"));
        TestMods.add(TestMods.mod("lithium"));
        Main.launch();

        assertEquals(List.of("mixin.entity.inactive_navigations=true"), Files.readAllLines(CFG));
        assertFalse(LithiumCompat.wroteConfig());
        assertTrue(ModCompat.isBlocked());
        assertFalse(RegionEntityTick.ENABLED);
    }
}
