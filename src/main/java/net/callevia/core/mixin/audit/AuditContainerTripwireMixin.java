/*
 * Runs a thread check at the start of each write or removal on a lootable container's contents,
 * passing the "container" tag to Audit.offMain.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1799;
import net.minecraft.class_2621;
import net.callevia.core.audit.Audit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tripwire: a lootable container block entity having its contents set or removed
 * off the main thread.
 */
@Mixin(class_2621.class)
public abstract class AuditContainerTripwireMixin {

    /**
     * Injecting at HEAD runs the check before the slot changes, even if setStack later throws.
     */
    @Inject(method = "setStack", at = @At("HEAD"))
    private void threadcore$tripSet(int slot, class_1799 stack, CallbackInfo ci) {
        Audit.offMain("container");
    }

    /**
     * The wildcard matches every removeStack overload, and the handler omits their differing
     * parameters.
     */
    @Inject(method = "removeStack*", at = @At("HEAD"))
    private void threadcore$tripRemove(CallbackInfoReturnable<class_1799> cir) {
        Audit.offMain("container");
    }
}
