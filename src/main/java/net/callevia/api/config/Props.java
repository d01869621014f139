package net.callevia.api.config;

/**
 * Threadcore settings, read from {@code -Dthreadcore.<name>} system properties at call time.
 * A number that does not parse falls back to the default.
 */
public final class Props {

    private static final String PREFIX = "threadcore.";

    private Props() {}

    public static String get(String name, String def) {
        return System.getProperty(PREFIX + name, def);
    }

    /** True only for the value {@code true} (any case), as {@link Boolean#getBoolean}. */
    public static boolean getBoolean(String name) {
        return Boolean.parseBoolean(get(name, null));
    }

    public static int getInt(String name, int def) {
        String v = get(name, null);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLong(String name, long def) {
        String v = get(name, null);
        if (v == null) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
