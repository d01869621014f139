/*
 * Wraps class_1542 pickups and merges in ConservationLedger.ITEMS.around, so the ledger accounts
 * for the item entity across the original call, and reports ticks that run off the main thread.
 * Ledger accounting happens only when Audit.ENABLED is set and the world's field_9236 flag is
 * false. Otherwise the original method runs unwrapped.
 */
package net.callevia.core.mixin.audit;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.ConservationLedger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Item-entity ledger accounting around pickups and merges. */
@Mixin(class_1542.class)
public abstract class AuditItemEntityMixin {

    /** Player pickups: accounted around the server-side collision. */
    @WrapMethod(method = "onPlayerCollision")
    private void threadcore$auditPickup(class_1657 player, Operation<Void> original) {
        // For pickups the counterpart passed to around is null and the tag is "player"; the lambda
        // returns null only to fit around's value-returning form.
        if (Audit.ENABLED && !player.method_37908().field_9236) {
            ConservationLedger.ITEMS.around((class_1542) (Object) this, null, "player",
                    () -> { original.call(player); return null; });
        } else {
            original.call(player);
        }
    }

    /** Merges: accounted around tryMerge, with the other entity as the counterpart. */
    @WrapMethod(method = "tryMerge(Lnet/minecraft/entity/ItemEntity;)V")
    private void threadcore$auditMerge(class_1542 other, Operation<Void> original) {
        class_1542 self = (class_1542) (Object) this;
        if (Audit.ENABLED && !self.method_37908().field_9236) {
            // For merges the other entity is the counterpart and the tag is "merge".
            ConservationLedger.ITEMS.around(self, other, "merge",
                    () -> { original.call(other); return null; });
        } else {
            original.call(other);
        }
    }

    /** Reports item-entity ticks that run off the main thread. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void threadcore$auditTick(CallbackInfo ci) {
        // Runs at HEAD of every tick, with no Audit.ENABLED check at this level.
        Audit.offMain("item-entity-tick");
    }
}
