package net.callevia.core;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Announces Threadcore and checks the fingerprint of the loaded jar against the expected one.
 *
 * <p>The check is advisory: a mismatch only makes {@link #announceAndVerify()} return
 * {@code false}; a missing reference or an unreadable jar counts as "not verified", never as a
 * failure.</p>
 */
public final class Provenance {

    private static final Logger LOGGER = LoggerFactory.getLogger("Threadcore");

    /** Attribution shown in the startup log. */
    public static final String OWNER = "Example Studio";

    public static final String MOD_ID = "threadcore";

    /** Fingerprint of this jar, or {@code "unavailable"}. */
    private static volatile String fingerprint = "unavailable";

    /** Whether the running jar matched the expected fingerprint. */
    private static volatile boolean verified = false;

    private Provenance() {}

    /**
     * Logs identity and checks this jar against the expected fingerprint.
     *
     * <p>If the fingerprints do not match, this logs a warning explaining that offload stays off.
     * It deletes and modifies nothing.</p>
     *
     * @return {@code true} if the jar matches, or there is no recorded fingerprint to verify
     *     against; {@code false} on a mismatch
     */
    public static boolean announceAndVerify() {
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(MOD_ID);
        String version = container
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        fingerprint = computeFingerprint(container.orElse(null));

        LOGGER.info("Threadcore {} — by {}. All Rights Reserved.", version, OWNER);
        LOGGER.info("  build fingerprint: {}", fingerprint);

        String expected = expectedFingerprint();
        if (expected == null || expected.isBlank() || "unavailable".equals(fingerprint)) {
            // No reference to check against, or no jar to hash: report it and carry on.
            LOGGER.info("  integrity: not verified (no recorded fingerprint for this build)");
            verified = false;
            return true;
        }
        if (expected.equalsIgnoreCase(fingerprint)) {
            LOGGER.info("  integrity: OK");
            verified = true;
            return true;
        }

        LOGGER.error("======================================================================");
        LOGGER.error(" Threadcore's jar does not match the build {} published it.", OWNER);
        LOGGER.error("   expected {}", expected);
        LOGGER.error("   found    {}", fingerprint);
        LOGGER.error(" Offload will stay OFF. The server will run exactly as it would with");
        LOGGER.error(" this mod absent -- nothing is modified, deleted, or degraded.");
        LOGGER.error(" If you did not modify this file, re-download it from the official");
        LOGGER.error(" release page rather than a mirror.");
        LOGGER.error("======================================================================");
        return false;
    }

    /**
     * Fingerprint of the jar that loaded Threadcore. Any failure returns {@code "unavailable"}
     * rather than propagating.
     */
    private static String computeFingerprint(ModContainer container) {
        try {
            if (container == null) return "unavailable";
            Path jar = findJar(container);
            if (jar == null || !Files.isRegularFile(jar)) return "unavailable";
            String fp = Fingerprint.of(jar);
            return fp == null ? "unavailable" : fp;
        } catch (Throwable t) {
            LOGGER.debug("[Threadcore] fingerprint unavailable: {}", t.toString());
            return "unavailable";
        }
    }

    private static Path findJar(ModContainer container) {
        try {
            return container.getOrigin().getPaths().stream().findFirst().orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The expected fingerprint: the {@code expectedFingerprint} property if set, otherwise the
     * contents of the bundled {@code threadcore-fingerprint.txt} resource, or {@code null} if
     * neither is available.
     */
    private static String expectedFingerprint() {
        String p = Props.get("expectedFingerprint", null);
        if (p != null && !p.isBlank()) return p;
        try (InputStream in = Provenance.class.getResourceAsStream(
            "/threadcore-fingerprint.txt")) {
            if (in == null) return null;
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Fingerprint of the running jar, or {@code "unavailable"}. */
    public static String fingerprint() {
        return fingerprint;
    }

    /**
     * Whether the running jar matched the expected fingerprint. {@code false} means either there
     * was no reference to check against or the check found a mismatch.
     */
    public static boolean isVerified() {
        return verified;
    }
}
