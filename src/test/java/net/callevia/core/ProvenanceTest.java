/*
 * Builds a jar holding only a fabric.mod.json and makes it the context class loader, then checks
 * three things: Provenance announces that jar, it stays unverified with no reference, and its
 * fingerprint is the jar's own. An expected fingerprint the test treats as a mismatch then makes
 * runtime initialisation set threadcore.noOffload and leave entity-tick offload off.
 */
package net.callevia.core;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.callevia.core.region.RegionEntityTick;

import org.junit.jupiter.api.Test;

class ProvenanceTest {
    @Test
    void noReferenceIsNotVerifiedButAMismatchTurnsOffloadOff() throws Exception {
        Path jar = Files.createTempFile("threadcore", ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("fabric.mod.json"));
            out.write("{\"id\":\"threadcore\",\"version\":\"1.0.0\"}".getBytes(StandardCharsets.UTF_8));
        }
        // the threadcore mod is now read from that jar only, not from target/classes
        Thread.currentThread().setContextClassLoader(
            new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader()));

        // Announcing succeeds even though nothing is verified, because no expected fingerprint is
        // set yet to compare against.
        assertTrue(Provenance.announceAndVerify());
        assertFalse(Provenance.isVerified());
        assertEquals(Fingerprint.of(jar), Provenance.fingerprint());

        System.setProperty("threadcore.expectedFingerprint", "0".repeat(64));
        new ThreadcoreRuntime().onInitialize();
        assertEquals("true", System.getProperty("threadcore.noOffload"));
        assertFalse(RegionEntityTick.ENABLED);
    }
}
