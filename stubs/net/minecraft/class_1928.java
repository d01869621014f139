// Stand-in for Minecraft 1.20.1's net.minecraft.world.GameRules (class_1928), host stand-in: the rules Threadcore reads, at their defaults.
package net.minecraft;

public class class_1928 {
    public static final class_4313 field_19390 = new class_4313("doMobSpawning", 1);
    public static final class_4313 field_19399 = new class_4313("randomTickSpeed", 3);

    /**
     * Defaults only here; the game reads each world's own rule values.
     */
    public boolean method_8355(class_4313 key) { return key.value != 0; } // getBoolean
    public int method_8356(class_4313 key) { return key.value; }          // getInt

    /** GameRules.Key, carrying its default value. */
    public static final class class_4313 {
        private final String name;
        private final int value;

        class_4313(String name, int value) { this.name = name; this.value = value; }

        @Override public String toString() { return name; }
    }
}
