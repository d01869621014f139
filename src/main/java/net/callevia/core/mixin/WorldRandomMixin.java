/*
 * Replaces each world's random source with a RegionDispatchRandom built around the original, so
 * every later use of field_9229 goes through the wrapper.
 */
package net.callevia.core.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_5819;
import net.callevia.core.region.RegionDispatchRandom;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1937.class)
public abstract class WorldRandomMixin {
    @Shadow @Final @Mutable
    public class_5819 field_9229;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void threadcore_wrapWorldRandom(CallbackInfo ci) {
        this.field_9229 = new RegionDispatchRandom(this.field_9229);
    }
}
