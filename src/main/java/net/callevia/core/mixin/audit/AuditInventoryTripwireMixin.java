/*
 * Calls Audit.offMain with the label "player-inventory" at the head of insertStack, setStack,
 * removeStack and offerOrDrop. Audit.offMain then judges, from the calling thread, whether to
 * raise the tripwire before the inventory changes. These hooks check no enabled flag themselves.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.callevia.core.audit.Audit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tripwire: the player's inventory being changed off the main thread. */
@Mixin(class_1661.class)
public abstract class AuditInventoryTripwireMixin {

    /**
     * The handler omits the target's arguments and keeps only the callback, which Mixin permits
     * since none are needed here.
     */
    @Inject(method = "insertStack", at = @At("HEAD"))
    private void threadcore$tripInsert(CallbackInfoReturnable<Boolean> cir) {
        Audit.offMain("player-inventory");
    }

    @Inject(method = "setStack", at = @At("HEAD"))
    private void threadcore$tripSet(int slot, class_1799 stack, CallbackInfo ci) {
        Audit.offMain("player-inventory");
    }

    @Inject(method = "removeStack", at = @At("HEAD"))
    private void threadcore$tripRemove(CallbackInfoReturnable<class_1799> cir) {
        Audit.offMain("player-inventory");
    }

    /** Offering or dropping a stack off the main thread. */
    @Inject(method = "offerOrDrop", at = @At("HEAD"))
    private void threadcore$tripOfferOrDrop(class_1799 stack, CallbackInfo ci) {
        Audit.offMain("player-inventory");
    }
}
