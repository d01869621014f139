// Stand-in for Minecraft 1.20.1's net.minecraft.util.Identifier (class_2960), host stand-in: namespace:path.
package net.minecraft;

public class class_2960 {
    private final String namespace, path;

    /** "ns:path", or "path" in the minecraft namespace. */
    public class_2960(String id) {
        // No characters are checked here; the real Identifier throws InvalidIdentifierException
        // for invalid ones.
        int i = id.indexOf(':');
        namespace = i < 0 ? "minecraft" : id.substring(0, i);
        path = i < 0 ? id : id.substring(i + 1);
    }

    public class_2960(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public String method_12836() { return namespace; }
    public String method_12832() { return path; }

    @Override public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
