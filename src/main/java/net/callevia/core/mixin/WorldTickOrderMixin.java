package net.callevia.core.mixin;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the world's {@code getTickOrder} with an atomic counter, safe for calls
 * from several region threads at once.
 */
@Mixin(class_1937.class)
public abstract class WorldTickOrderMixin {

    /**
     * Long.MIN_VALUE marks the counter as not yet seeded.
     */
    private final AtomicLong threadcore_tickOrder = new AtomicLong(Long.MIN_VALUE);

    // On the first call, seeds the atomic counter with vanilla's tickOrder value.
    @Inject(method = "getTickOrder", at = @At("HEAD"), cancellable = true)
    private void threadcore_atomicTickOrder(CallbackInfoReturnable<Long> cir) {
        // The plain get skips the reflective read once seeded. If several threads race, only one
        // compareAndSet wins and the rest use its value.
        if (threadcore_tickOrder.get() == Long.MIN_VALUE) {
            threadcore_tickOrder.compareAndSet(Long.MIN_VALUE, threadcore_vanillaTickOrder());
        }
        // The first call returns vanilla's value plus one, e.g. 41 gives 42. Vanilla's own field
        // is never advanced.
        cir.setReturnValue(threadcore_tickOrder.incrementAndGet());
    }

    /** Reads vanilla's {@code tickOrder} by reflection (0 if it can't be read). */
    private long threadcore_vanillaTickOrder() {
        // Any failure yields 0, so counting then starts at 1.
        try {
            Field f = class_1937.class.getDeclaredField("tickOrder");
            f.setAccessible(true);
            return f.getLong(this);
        } catch (Throwable t) {
            return 0L;
        }
    }
}
