/*
 * Hashes a file's bytes with SHA-256 and returns the digest as lowercase hex. It returns null if
 * the runtime offers no SHA-256, and throws IOException if the file can't be read.
 */
package net.callevia.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 of a file, as lowercase hex. {@link Provenance} turns any failure into "unavailable". */
public final class Fingerprint {

    private Fingerprint() {}

    public static String of(Path file) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file)) {
            // Reads 64 KiB at a time so large files are not held in memory. The loop ends at end
            // of stream, where read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                sha.update(buf, 0, n);
            }
        }
        return HexFormat.of().formatHex(sha.digest());
    }
}
