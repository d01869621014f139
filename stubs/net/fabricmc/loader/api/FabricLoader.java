// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the mods are the fabric.mod.json
// files that the context class loader sees, read anew on each call (the first of an id wins).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods().values());
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    /** The {@code key} entrypoints of every mod, in mod order; each is created when first asked for. */
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Mod mod : mods().values()) {
            for (String className : mod.entrypoints.getOrDefault(key, List.of())) {
                out.add(new EntrypointContainer<>() {
                    private T instance;

                    @Override
                    public synchronized T getEntrypoint() {
                        if (instance == null) {
                            try {
                                instance = type.cast(Class.forName(className, true, loader)
                                    .getDeclaredConstructor().newInstance());
                            } catch (ReflectiveOperationException e) {
                                // Fails with IllegalStateException here, where the real loader
                                // reports the failure as an EntrypointException.
                                throw new IllegalStateException("cannot create entrypoint " + className, e);
                            }
                        }
                        return instance;
                    }

                    @Override
                    public ModContainer getProvider() {
                        return mod;
                    }
                });
            }
        }
        return out;
    }

    /** {@code config} under the working directory, created if absent. */
    public Path getConfigDir() {
        Path dir = Path.of("config").toAbsolutePath();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only mods with a fabric.mod.json are listed here, so isModLoaded and getModContainer give
     * false and empty for built-in ids such as minecraft and java, which the real loader includes.
     */
    private static Map<String, Mod> mods() {
        Map<String, Mod> mods = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader()
                    .getResources("fabric.mod.json"))) {
                Mod mod = Mod.read(url);
                mods.putIfAbsent(mod.id, mod);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private record Ver(String getFriendlyString) implements Version {
        @Override
        public String toString() {
            return getFriendlyString;
        }
    }

    private static final class Mod implements ModContainer, ModMetadata, ModOrigin {
        final String id;
        final Version version;
        final Path origin;
        final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

        private Mod(String id, String version, Path origin) {
            this.id = id;
            this.version = new Ver(version);
            this.origin = origin;
        }

        static Mod read(URL url) throws IOException {
            JsonObject json;
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            Path origin;
            try {
                origin = "jar".equals(url.getProtocol())
                    ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                    : Path.of(url.toURI()).getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            // A missing version becomes 0.0.0 here, while the real loader rejects a
            // fabric.mod.json without one.
            Mod mod = new Mod(json.get("id").getAsString(),
                json.has("version") ? json.get("version").getAsString() : "0.0.0", origin);
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> classes = new ArrayList<>();
                    // Each entry must be a class-name string here; the real loader also accepts
                    // objects with adapter and value fields, which make this line throw.
                    e.getValue().getAsJsonArray().forEach(c -> classes.add(c.getAsString()));
                    mod.entrypoints.put(e.getKey(), classes);
                }
            }
            return mod;
        }

        @Override public ModMetadata getMetadata() { return this; }
        @Override public ModOrigin getOrigin() { return this; }
        @Override public String getId() { return id; }
        @Override public Version getVersion() { return version; }
        @Override public List<Path> getPaths() { return List.of(origin); }

        @Override
        public List<Path> getRootPaths() {
            if (Files.isDirectory(origin)) return List.of(origin);
            try {
                return List.of(FileSystems.newFileSystem(origin).getPath("/"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
