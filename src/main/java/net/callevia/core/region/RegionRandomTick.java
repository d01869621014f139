package net.callevia.core.region;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

/**
 * Region-owned random ticking: random block ticks (crop growth, grass/leaf/sugar-cane spread,
 * ice/snow melt, etc.) for the chunks a region owns, run on the region thread.
 *
 * <p>Takes {@code randomTickSpeed} samples per 16x16x16 sub-chunk section that has randomly ticking
 * blocks, at uniform-random positions, and random-ticks the block there if it ticks randomly.
 */
public final class RegionRandomTick {
    public static volatile boolean ENABLED = net.callevia.api.config.Props.getBoolean("regionRandomTicks");

    private static final AtomicLong TICKS = new AtomicLong();

    private RegionRandomTick() {}

    public static long ticksPerformed() { return TICKS.get(); }

    /** Random-ticks every loaded section of {@code owned} on the calling (region) thread. */
    public static void run(class_3218 world, Iterable<class_1923> owned) {
        if (!ENABLED) return;
        int speed = world.method_8450().method_8356(class_1928.field_19399);
        if (speed <= 0) return;
        class_5819 random = class_5819.method_43047();
        long performed = 0;
        for (class_1923 cp : owned) {
            class_2818 chunk = world.method_8497(cp.field_9181, cp.field_9180);
            if (chunk == null) continue;
            class_2826[] sections = chunk.method_12006();
            int baseX = cp.method_8326();
            int baseZ = cp.method_8328();
            int bottomCoord = chunk.method_32891();
            for (int i = 0; i < sections.length; i++) {
                class_2826 sec = sections[i];
                if (sec == null || !sec.method_12262()) continue;
                int baseY = (bottomCoord + i) * 16;
                for (int n = 0; n < speed; n++) {
                    int x = baseX + random.method_43048(16);
                    int y = baseY + random.method_43048(16);
                    int z = baseZ + random.method_43048(16);
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = chunk.method_8320(pos);
                    if (state.method_26229()) {
                        state.method_26199(world, pos, random);
                        performed++;
                    }
                }
            }
        }
        if (performed > 0) TICKS.addAndGet(performed);
    }
}
