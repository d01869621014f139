package net.callevia.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

/** Declares more mods to the stand-in loader: each json becomes a fabric.mod.json on the context class loader. */
public final class TestMods {
    private TestMods() {}

    /**
     * Each call wraps the current context loader, so mods added by earlier calls stay visible.
     * Each json gets its own temp directory.
     */
    public static void add(String... modJsons) throws IOException {
        URL[] urls = new URL[modJsons.length];
        for (int i = 0; i < modJsons.length; i++) {
            Path dir = Files.createTempDirectory("mod");
            Files.writeString(dir.resolve("fabric.mod.json"), modJsons[i]);
            urls[i] = dir.toUri().toURL();
        }
        Thread.currentThread().setContextClassLoader(
            new URLClassLoader(urls, Thread.currentThread().getContextClassLoader()));
    }

    /** A mod with only an id. */
    public static String mod(String id) {
        // The id is inserted unescaped, so it must not contain a quote.
        return "{\"id\": \"" + id + "\", \"version\": \"1.0\"}";
    }
}
