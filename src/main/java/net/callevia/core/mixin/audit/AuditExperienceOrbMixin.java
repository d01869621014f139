package net.callevia.core.mixin.audit;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1303;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.AuditHooks;
import net.callevia.core.audit.ConservationLedger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Experience orb conservation: a player pickup compares the value the orb lost with
 * the experience the player gained; a merge is wrapped by the XP ledger; a spawn reports
 * the part of the amount that did not become new orbs.
 */
@Mixin(class_1303.class)
public abstract class AuditExperienceOrbMixin {

    @WrapMethod(method = "onPlayerCollision")
    private void threadcore$auditPickup(class_1657 player, Operation<Void> original) {
        // On the client or with auditing off, the pickup runs untouched and nothing is checked.
        if (!Audit.ENABLED || player.method_37908().field_9236) { original.call(player); return; }
        class_1303 self = (class_1303) (Object) this;
        int before = player.field_7495;
        // This one-element array carries the loss out of the lambda that runs inside around().
        long[] orbLoss = new long[1];
        ConservationLedger.XP.around(self, null, "player", () -> {
            long valueBefore = AuditHooks.xpValue(self);
            original.call(player);
            // A removed orb counts its whole value as lost. For example, a value-7 orb fully
            // collected gives a loss of 7.
            orbLoss[0] = valueBefore - (self.method_31481() ? 0L : AuditHooks.xpValue(self));
            return null;
        });
        ConservationLedger.XP.checkXpPickup(player, orbLoss[0], player.field_7495 - before);
    }

    @WrapMethod(method = "merge")
    private void threadcore$auditMerge(class_1303 other, Operation<Void> original) {
        class_1303 self = (class_1303) (Object) this;
        if (!Audit.ENABLED || self.method_37908().field_9236) { original.call(other); return; }
        ConservationLedger.XP.around(self, other, "merge", () -> original.call(other));
    }

    /**
     * Counts the experience that the spawn added as new orbs; the rest of {@code amount}
     * went into existing orbs and is reported as such. Skipped on region threads.
     */
    @WrapMethod(method = "spawn(Lnet/minecraft/server/world/ServerWorld;Lnet/minecraft/util/math/Vec3d;I)V")
    private static void threadcore$auditSpawn(class_3218 world, class_243 pos, int amount, Operation<Void> original) {
        if (!Audit.ENABLED || ThreadContext.current() == ThreadDomain.REGION) {
            original.call(world, pos, amount);
            return;
        }
        // The counter only grows, so this snapshot lets just this spawn's increase be counted.
        long addedBefore = AuditHooks.XP_ADDED_BY_SPAWN.get();
        // This is a depth counter rather than a flag, so nested spawns keep it raised, and finally
        // restores it if spawn throws.
        AuditHooks.IN_XP_SPAWN.set(AuditHooks.IN_XP_SPAWN.get() + 1);
        try {
            original.call(world, pos, amount);
        } finally {
            AuditHooks.IN_XP_SPAWN.set(AuditHooks.IN_XP_SPAWN.get() - 1);
        }
        // For example, an amount of 10 with 6 added as new orbs reports 4 as going into existing
        // orbs.
        long addedAsNewOrbs = AuditHooks.XP_ADDED_BY_SPAWN.get() - addedBefore;
        ConservationLedger.XP.spawnedIntoExisting(amount - addedAsNewOrbs);
    }

    /** Tripwire: an orb ticking off the main thread. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void threadcore$auditTick(CallbackInfo ci) {
        Audit.offMain("xp-orb-tick");
    }
}
