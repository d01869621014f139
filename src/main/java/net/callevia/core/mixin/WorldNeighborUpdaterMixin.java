/*
 * Wraps each world's neighbor updater in a RegionDispatchNeighborUpdater, handing it the world and
 * the updater the constructor built as its delegate.
 */
package net.callevia.core.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_7165;
import net.callevia.core.region.RegionDispatchNeighborUpdater;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1937.class)
public abstract class WorldNeighborUpdaterMixin {
    @Shadow @Final @Mutable
    protected class_7165 field_38226;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void threadcore_wrapNeighborUpdater(CallbackInfo ci) {
        this.field_38226 = new RegionDispatchNeighborUpdater((class_1937) (Object) this, this.field_38226);
    }
}
