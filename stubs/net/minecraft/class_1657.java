// Stand-in for Minecraft 1.20.1's net.minecraft.entity.player.PlayerEntity (class_1657), host stand-in: only the members Threadcore calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    public int field_7520; // experienceLevel
    public int field_7495; // totalExperience
    private final class_1730 enderChest = new class_1730();

    private final GameProfile profile;

    public class_1657(class_1299<? extends class_1657> type, class_1937 world) {
        super(type, world);
        profile = new GameProfile(method_5667(), "player-" + method_5667().toString().substring(0, 8));
    }

    public boolean method_7325() { return false; }        // isSpectator
    public class_1730 method_7274() { return enderChest; } // getEnderChestInventory
    public GameProfile method_7334() { return profile; }  // getGameProfile
}
