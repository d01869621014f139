package net.callevia.core.mixin.audit;

import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.server.MinecraftServer;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.ConservationLedger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Item deletion by assignment: an item entity's stack replaced on the server thread
 * is handed to {@link ConservationLedger} to decide whether it was drained by a mod.
 */
@Mixin(class_1542.class)
public abstract class AuditItemStackDrainMixin {

    @Inject(method = "setStack", at = @At("HEAD"))
    private void threadcore$auditDrain(class_1799 stack, CallbackInfo ci) {
        if (!Audit.ENABLED) return;
        // A failure here must never break the host entity operation.
        try {
        class_1542 self = (class_1542) (Object) this;
        if (self.method_37908() == null || self.method_37908().field_9236) return;
        MinecraftServer server = Audit.server();
        if (server == null || !server.method_18854()) return;     // server thread only
        ConservationLedger.ITEMS.drainedByMod(self, stack.method_7947());
        } catch (Throwable e) {
        }
    }
}
