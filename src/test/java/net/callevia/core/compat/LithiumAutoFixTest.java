package net.callevia.core.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.callevia.core.TestMods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class LithiumAutoFixTest {
    /**
     * The path is relative to the working directory and is deleted after the tests.
     */
    static final Path CFG = Path.of("config", "lithium.properties");

    @AfterAll
    static void clean() throws Exception {
        Files.deleteIfExists(CFG);
    }

    @Test
    void preLaunchPassesTheProbeAndWritesEveryHazardOffInLithiumsConfig() throws Exception {
        Files.createDirectories(CFG.getParent());
        // An unrelated key, a hazard set true with spaces around '=', and a hazard already off.
        Files.write(CFG, List.of("other.key=true", "mixin.entity.inactive_navigations = true", "mixin.ai.poi=false"));
        TestMods.add(TestMods.mod("lithium"));
        // The preLaunch probe must not throw with lithium present.
        assertDoesNotThrow(Main::launch);

        List<String> lines = Files.readAllLines(CFG);
        // the user's lines are kept, a live key is rewritten in place, one already off is left alone
        assertEquals(List.of("other.key=true", "mixin.entity.inactive_navigations=false", "mixin.ai.poi=false"),
            lines.subList(0, 3));
        // Each hazard appears exactly once as =false. Keys not already present are appended after
        // the user's lines, and keys already present are not duplicated.
        for (String key : List.of("mixin.entity.inactive_navigations", "mixin.ai.poi", "mixin.chunk.entity_class_groups",
                "mixin.world.block_entity_ticking.world_border", "mixin.entity.collisions.unpushable_cramming")) {
            assertEquals(1, lines.stream().filter((key + "=false")::equals).count(), key);
        }
        assertTrue(LithiumCompat.wroteConfig());
        // the config it wrote clears the conflict ModCompat reads back, so offload is not blocked
        assertFalse(ModCompat.isBlocked());
    }
}
