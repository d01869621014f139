/*
 * Cross-checks the packaged mixin configs and fabric.mod.json against the compiled classes. Each
 * config's mixins list must equal the classes under its package whose bytes reference the Mixin
 * annotation, and only the compat config names a plugin. The mod must list both configs and its
 * preLaunch and main entrypoints, in order.
 */
package net.callevia.core.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.callevia.core.ThreadcorePreLaunch;
import net.callevia.core.ThreadcoreRuntime;
import net.callevia.core.compat.mixin.ThirdPartyCompatPlugin;

import org.junit.jupiter.api.Test;

class MixinConfigTest {
    @Test
    void everyMixinClassIsInItsConfigAndTheModNamesBothConfigsAndEntrypoints() throws Exception {
        // The location the main classes were loaded from; the walk below treats it as a directory
        // of class files.
        Path classes = Path.of(ThreadcoreRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        JsonObject core = json("threadcore.mixins.json");
        JsonObject compat = json("threadcore-compat.mixins.json");
        // Both sides are sorted sets, so order and duplicates in the json list do not count here.
        assertEquals(mixinClasses(classes, core), new TreeSet<>(strings(core, "mixins")));
        assertFalse(core.has("plugin"));
        assertEquals(mixinClasses(classes, compat), new TreeSet<>(strings(compat, "mixins")));
        assertEquals(ThirdPartyCompatPlugin.class.getName(), compat.get("plugin").getAsString());

        JsonObject mod = json("fabric.mod.json");
        // A List this time: order counts, with the core config first.
        assertEquals(List.of("threadcore.mixins.json", "threadcore-compat.mixins.json"), strings(mod, "mixins"));
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        assertEquals(List.of(ThreadcorePreLaunch.class.getName()), strings(entrypoints, "preLaunch"));
        assertEquals(List.of(ThreadcoreRuntime.class.getName()), strings(entrypoints, "main"));
    }

    static JsonObject json(String name) throws Exception {
        // Read from the root of the main classes' loader; a missing resource gives a null stream,
        // and the reader's construction fails the test.
        try (Reader in = new InputStreamReader(ThreadcoreRuntime.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    /** The classes under the config's package whose class file carries @Mixin, named as the config names them. */
    static TreeSet<String> mixinClasses(Path classes, JsonObject config) throws Exception {
        Path root = classes.resolve(config.get("package").getAsString().replace('.', '/'));
        TreeSet<String> found = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Turns the path relative to the package into dotted form, e.g. sub/FooMixin.class
                // becomes sub.FooMixin.class, matching how the config names its entries.
                String rel = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), ".");
                // ISO-8859-1 maps each byte to one char, so the annotation descriptor can be found
                // in the raw class file by a plain substring search.
                if (rel.endsWith(".class") && new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1)
                        .contains("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    found.add(rel.substring(0, rel.length() - ".class".length()));
                }
            }
        }
        return found;
    }
}
