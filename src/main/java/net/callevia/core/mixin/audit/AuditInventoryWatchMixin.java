/*
 * Hooks the inventory class class_1661 so that each slot write and each removal is reported to
 * InventoryWatch before it happens. Each report carries the shadowed player field_7546, the "inv"
 * tag, the slot and the stack in play. Drops and clears are bracketed: a HEAD hook calls
 * InventoryWatch.enter with a cause, and the matching RETURN hook calls exit, so slot reports made
 * inside the wrapped method fall under that cause. Reports are skipped while Audit.ENABLED is
 * false or InventoryWatch.DISABLED is true. Any Throwable from reporting is swallowed, so the
 * inventory operation itself still runs.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports player inventory slot changes to {@link InventoryWatch}, naming the
 * slot and the amount that leaves it, and marks drops and clears as the cause
 * of the changes made inside them.
 */
@Mixin(class_1661.class)
public abstract class AuditInventoryWatchMixin {

    /**
     * Shadowed class_1657 field passed as the player in every InventoryWatch report from this
     * mixin.
     */
    @Shadow @Final public class_1657 field_7546;

    /**
     * method_5438 reads the stack at a slot index; method_5439 is the upper bound used when
     * walking all slots in threadcore$declareAll.
     */
    @Shadow public abstract class_1799 method_5438(int slot);
    @Shadow public abstract int method_5439();

    @Inject(method = "setStack", at = @At("HEAD"))
    private void threadcore$watchSet(int slot, class_1799 stack, CallbackInfo ci) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED) return;
        // Runs at HEAD, so method_5438 still returns the old stack, and InventoryWatch.left
        // receives both the outgoing and the incoming stack.
        try { InventoryWatch.left(field_7546, "inv", slot, method_5438(slot), stack); } catch (Throwable ignored) {}
    }

    @Inject(method = "removeStack(II)Lnet/minecraft/item/ItemStack;", at = @At("HEAD"))
    private void threadcore$watchRemoveSome(int slot, int amount, CallbackInfoReturnable<class_1799> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED) return;
        try {
            class_1799 before = method_5438(slot);
            // The reported amount is capped at the slot's current count: asking for 64 from a slot
            // holding 10 reports 10.
            InventoryWatch.leftAmount(field_7546, "inv", slot, before, Math.min(amount, before.method_7947()));
        } catch (Throwable ignored) {}
    }

    @Inject(method = "removeStack(I)Lnet/minecraft/item/ItemStack;", at = @At("HEAD"))
    private void threadcore$watchRemoveAll(int slot, CallbackInfoReturnable<class_1799> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED) return;
        try {
            class_1799 before = method_5438(slot);
            // Removing the whole slot reports its full current count as leaving.
            InventoryWatch.leftAmount(field_7546, "inv", slot, before, before.method_7947());
        } catch (Throwable ignored) {}
    }

    // Slot changes made while dropping the selected item are attributed to "dropped".
    @Inject(method = "dropSelectedItem", at = @At("HEAD"))
    private void threadcore$enterDropSelected(boolean entireStack, CallbackInfoReturnable<class_1799> cir) {
        InventoryWatch.enter("dropped");
    }

    @Inject(method = "dropSelectedItem", at = @At("RETURN"))
    private void threadcore$exitDropSelected(boolean entireStack, CallbackInfoReturnable<class_1799> cir) {
        // Closes the cause opened at HEAD; a RETURN injection runs only when the method returns
        // normally.
        InventoryWatch.exit();
    }

    @Inject(method = "dropAll", at = @At("HEAD"))
    private void threadcore$enterDropAll(CallbackInfo ci) {
        InventoryWatch.enter("death-or-drop-all");
        // Declares every non-empty slot as leaving before dropAll runs, inside the
        // death-or-drop-all cause just entered.
        threadcore$declareAll();
    }

    @Inject(method = "dropAll", at = @At("RETURN"))
    private void threadcore$exitDropAll(CallbackInfo ci) {
        InventoryWatch.exit();
    }

    @Inject(method = "clear", at = @At("HEAD"))
    private void threadcore$enterClear(CallbackInfo ci) {
        // Name the third-party caller in the cause when one can be found.
        String who = Audit.thirdPartyCaller();
        // With no third-party caller the cause is plain "cleared"; a caller named foo gives
        // "cleared-by:foo".
        InventoryWatch.enter(who == null ? "cleared" : "cleared-by:" + who);
        threadcore$declareAll();
    }

    @Inject(method = "clear", at = @At("RETURN"))
    private void threadcore$exitClear(CallbackInfo ci) {
        InventoryWatch.exit();
    }

    /**
     * Reports each slot from 0 up to method_5439() whose stack is not method_7960() as leaving,
     * with class_1799.field_8037 as the replacement stack. It is called right after enter, so
     * these reports carry the drop or clear cause.
     */
    private void threadcore$declareAll() {
        if (!Audit.ENABLED || InventoryWatch.DISABLED) return;
        try {
            for (int i = 0; i < method_5439(); i++) {
                class_1799 current = method_5438(i);
                if (!current.method_7960()) InventoryWatch.left(field_7546, "inv", i, current, class_1799.field_8037);
            }
        } catch (Throwable ignored) {}
    }
}
