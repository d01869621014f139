/*
 * Wraps two class_3218 entity-adding methods so that the AuditHooks.SPAWNING counter is raised for
 * the duration of the call. The counter is lowered in a finally block, which keeps it balanced
 * even when the call throws and lets nested adds stack. For spawnEntity, the extra ledger step
 * applies only to class_1542 item entities added outside ThreadDomain.REGION while Audit.ENABLED
 * is set. It records the stack count before the call and, afterwards, books as created the part
 * that a tracked entity no longer holds.
 */
package net.callevia.core.mixin.audit;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_3218;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.AuditHooks;
import net.callevia.core.audit.ConservationLedger;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Keeps {@link AuditHooks#SPAWNING} raised while an entity is being added, and
 * books item entities spawned outside region threads as created.
 */
@Mixin(class_3218.class)
public abstract class AuditServerWorldMixin {

    @WrapMethod(method = "addEntity")
    private boolean threadcore$auditAdd(class_1297 entity, Operation<Boolean> original) {
        AuditHooks.SPAWNING.set(AuditHooks.SPAWNING.get() + 1);
        try {
            return original.call(entity);
        } finally {
            AuditHooks.SPAWNING.set(AuditHooks.SPAWNING.get() - 1);
        }
    }

    @WrapMethod(method = "spawnEntity")
    private boolean threadcore$auditSpawn(class_1297 entity, Operation<Boolean> original) {
        if (Audit.ENABLED && entity instanceof class_1542 item && ThreadContext.current() != ThreadDomain.REGION) {
            int before = item.method_6983().method_7947();
            AuditHooks.SPAWNING.set(AuditHooks.SPAWNING.get() + 1);
            boolean result;
            try {
                result = original.call(entity);
            } finally {
                AuditHooks.SPAWNING.set(AuditHooks.SPAWNING.get() - 1);
            }
            // The part of the spawned count the entity no longer holds is booked as created.
            long kept = ConservationLedger.ITEMS.isTracked(item) ? item.method_6983().method_7947() : 0L;
            // Example: a spawned count of 16, with the entity tracked and now holding 10, books 6
            // as created; if the entity is untracked, kept is 0 and all 16 are booked.
            ConservationLedger.ITEMS.transferredIntoExisting(item, before - kept, "created");
            return result;
        }
        return original.call(entity);
    }

}
