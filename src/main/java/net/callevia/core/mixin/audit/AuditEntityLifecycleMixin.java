package net.callevia.core.mixin.audit;

import net.minecraft.class_1297;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.BehaviourMonitor;
import net.callevia.core.audit.ConservationLedger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link class_1297#setRemoved}, through which every entity removal
 * passes. It feeds:
 *
 * <ul>
 *   <li>the item trace of the {@link ConservationLedger}, when item tracing is on;</li>
 *   <li>{@link BehaviourMonitor#onRemoved} (server side only);</li>
 *   <li>{@link ConservationLedger#of}{@code .onRemove} for entities that have a ledger
 *   (server side only).</li>
 * </ul>
 *
 * <p>The two injections are ordered explicitly so the trace runs first.</p>
 */
@Mixin(class_1297.class)
public abstract class AuditEntityLifecycleMixin {

    /**
     * Traces every entity removal together with its {@link class_1297.class_5529 removal reason}.
     * Gated behind the conservation ledger's item trace switch.
     */
    @Inject(method = "setRemoved", at = @At("HEAD"), order = 1)
    private void threadcore$traceRemoval(class_1297.class_5529 reason, CallbackInfo ci) {
        // This is gated only by the trace switch, so removals are traced even when Audit is
        // disabled.
        if (ConservationLedger.TRACE_ITEMS) ConservationLedger.ITEMS.traceRemoval((class_1297) (Object) this, reason);
    }

    /**
     * Order 1100 runs after the trace at order 1 and after handlers at the default order of 1000.
     */
    @Inject(method = "setRemoved", at = @At("HEAD"), order = 1100)
    private void threadcore$auditRemoval(class_1297.class_5529 reason, CallbackInfo ci) {
        if (!Audit.ENABLED) return;
        // Any failure here is swallowed, so the audit can never stop the entity from being
        // removed.
        try {
            class_1297 self = (class_1297) (Object) this;
            // Server side only.
            if (!self.method_37908().field_9236) BehaviourMonitor.onRemoved(reason);
            // Let the entity's ledger, if it has one, account for what leaves with it.
            ConservationLedger ledger = ConservationLedger.of(self);
            // Only server-side ledgers are charged, the same as the behaviour monitor above.
            if (ledger != null && !self.method_37908().field_9236) ledger.onRemove(self, reason);
        } catch (Throwable ignored) {
        }
    }
}
