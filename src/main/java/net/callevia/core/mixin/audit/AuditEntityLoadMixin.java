package net.callevia.core.mixin.audit;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.AuditHooks;
import net.callevia.core.audit.ConservationLedger;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Accounts for item entities that start being tracked outside of a spawn (e.g. loaded
 * with a chunk) on the server thread: the part of the stack that does not end up as a
 * tracked item is reported to the item ledger as {@code transferredIntoExisting}.
 */
@Mixin(targets = "net.minecraft.server.world.ServerWorld$ServerEntityHandler")
public abstract class AuditEntityLoadMixin {

    @WrapMethod(method = "startTracking(Lnet/minecraft/entity/Entity;)V")
    private void threadcore$auditLoad(class_1297 entity, Operation<Void> original) {
        if (!Audit.ENABLED || !(entity instanceof class_1542 item)
                || AuditHooks.SPAWNING.get() > 0 || Audit.server() == null || !Audit.server().method_18854()) {
            original.call(entity);
            return;
        }
        int before = item.method_6983().method_7947();
        original.call(entity);
        long kept = ConservationLedger.ITEMS.isTracked(item) ? item.method_6983().method_7947() : 0L;
        ConservationLedger.ITEMS.transferredIntoExisting(item, before - kept, "loaded");
    }
}
