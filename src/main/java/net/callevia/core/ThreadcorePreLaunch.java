package net.callevia.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.callevia.api.thread.ThreadContext;
import net.callevia.core.compat.LithiumCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadcorePreLaunch implements PreLaunchEntrypoint {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore");

    @Override
    public void onPreLaunch() {
        verifyApiOnClasspath();
        LithiumCompat.applyAutoFixEarly();
    }

    /**
     * Confirms the {@link ThreadContext} API on the classpath carries the members Threadcore was built against, and fails with a diagnostic that names
     * the culprit if a mod has bundled a stale copy.
     */
    private static void verifyApiOnClasspath() {
        String probe = "isRecognisedMainThread";
        try {
            ThreadContext.class.getMethod(probe);
            return; // the API on the classpath is at least as new as the one we compiled against
        } catch (Throwable e) {
            // Fall through and explain. Any failure here means the loaded copy is too old.
        }

        String where = "could not determine which jar";
        try {
            CodeSource src = ThreadContext.class.getProtectionDomain().getCodeSource();
            if (src != null && src.getLocation() != null) {
                where = src.getLocation().toString();
            }
        } catch (Throwable ignored) {
            // best effort only
        }

        LOGGER.error("[Threadcore] An OUT-OF-DATE Threadcore API is on the classpath.");
        LOGGER.error("[Threadcore]   the loaded ThreadContext has no {}(), which Threadcore needs.", probe);
        LOGGER.error("[Threadcore]   loaded from: {}", where);
        LOGGER.error("[Threadcore]   bundled by: {}", findBundlingMods());
        LOGGER.error("[Threadcore] Cause: another mod bundles an older threadcore-api inside "
            + "its own jar. Fabric de-duplicates MODS, not CLASSES, so that bundled copy can "
            + "win over the standalone threadcore-api even when the newer one is installed.");
        LOGGER.error("[Threadcore] Fix: update or remove the mod shown in the path above, and "
            + "install threadcore-api 0.0.2 or later as its own mod.");

        throw new IllegalStateException(
            "Out-of-date Threadcore API on the classpath: ThreadContext has no " + probe
                + "(), loaded from " + where + " -- a mod is bundling an older threadcore-api. "
                + "See the log above for the fix.");
    }

    /**
     * Every loaded mod that nests a {@code threadcore-api} jar.
     *
     * <p>Returns whatever was found before any failure, or a short fallback string if nothing
     * was found.</p>
     */
    private static String findBundlingMods() {
        List<String> found = new ArrayList<>();
        try {
            for (ModContainer m : FabricLoader.getInstance().getAllMods()) {
                if ("threadcore-api".equals(m.getMetadata().getId())) continue;
                for (Path root : m.getRootPaths()) {
                    Path nested = root.resolve("META-INF").resolve("jars");
                    if (!Files.isDirectory(nested)) continue;
                    try (Stream<Path> s = Files.list(nested)) {
                        boolean hit = s.map(p -> p.getFileName().toString())
                            .anyMatch(n -> n.contains("threadcore-api"));
                        if (hit) {
                            found.add(m.getMetadata().getId() + " " + m.getMetadata().getVersion());
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // best effort only; report what was found so far
        }
        return found.isEmpty() ? "could not determine - check the mod list above" : String.join(", ", found);
    }
}
