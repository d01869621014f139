/*
 * Hooks the head of class_1799.setCount and, only while ConservationLedger.TRACE_ITEMS is set,
 * hands the stack and its new count to ConservationLedger.ITEMS.traceStackChange. Because it runs
 * at HEAD, the stack still holds its old count when the ledger sees it.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1799;
import net.callevia.core.audit.ConservationLedger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes every stack count write to the ledger while item tracing is on.
 */
@Mixin(class_1799.class)
public abstract class AuditItemStackTraceMixin {

    @Inject(method = "setCount", at = @At("HEAD"))
    private void threadcore$traceCount(int count, CallbackInfo ci) {
        if (ConservationLedger.TRACE_ITEMS) {
            ConservationLedger.ITEMS.traceStackChange(this, count);
        }
    }
}
