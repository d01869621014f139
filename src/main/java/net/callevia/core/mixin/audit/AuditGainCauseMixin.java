/*
 * Labels the cause of item movement for InventoryWatch by calling enter with a label at a method's
 * HEAD and exit at its RETURN. The label "pickup" wraps class_1542.onPlayerCollision, and
 * "command" wraps class_2170's execute(ParseResults, String). Unlike the slot hooks, these check
 * no Audit flag, so the label is pushed whenever the method runs.
 */
package net.callevia.core.mixin.audit;

import com.mojang.brigadier.ParseResults;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets the causes that move items into slots, so {@link InventoryWatch} can name
 * them: item pickups and command execution.
 */
public final class AuditGainCauseMixin {

    /**
     * Never instantiated; it only groups the two nested mixins.
     */
    private AuditGainCauseMixin() {}

    @Mixin(class_1542.class)
    public abstract static class Pickup {
        @Inject(method = "onPlayerCollision", at = @At("HEAD"))
        private void threadcore$enterPickup(class_1657 player, CallbackInfo ci) {
            InventoryWatch.enter("pickup");
        }

        /**
         * Runs at each normal return, pairing with the HEAD enter so the pickup label is not left
         * active.
         */
        @Inject(method = "onPlayerCollision", at = @At("RETURN"))
        private void threadcore$exitPickup(class_1657 player, CallbackInfo ci) {
            InventoryWatch.exit();
        }
    }

    @Mixin(class_2170.class)
    public abstract static class Command {
        @Inject(
                method = "execute(Lcom/mojang/brigadier/ParseResults;Ljava/lang/String;)I",
                at = @At("HEAD"))
        private void threadcore$enterCommand(ParseResults<class_2168> results, String command,
                CallbackInfoReturnable<Integer> cir) {
            InventoryWatch.enter("command");
        }

        /**
         * Closes the "command" label opened at HEAD; a command that moves items in between is
         * attributed to it.
         */
        @Inject(
                method = "execute(Lcom/mojang/brigadier/ParseResults;Ljava/lang/String;)I",
                at = @At("RETURN"))
        private void threadcore$exitCommand(ParseResults<class_2168> results, String command,
                CallbackInfoReturnable<Integer> cir) {
            InventoryWatch.exit();
        }
    }

}
