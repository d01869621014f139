/*
 * Reports items leaving a player's ender chest to InventoryWatch, using HEAD injections on
 * setStack and both removeStack overloads so each hook sees the slot before it changes. Each hook
 * checks Audit.ENABLED and InventoryWatch.DISABLED first. It then resolves the owning player
 * through InventoryWatch.enderChestOwner and does nothing when that is null. Any Throwable is
 * swallowed so auditing never interrupts the game method it wraps.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Items leaving a player's ender chest inventory. Counterpart of
 * {@link AuditEnderChestGainMixin}.
 */
@Mixin(class_1277.class)
public abstract class AuditEnderChestWatchMixin {

    /**
     * Called from HEAD hooks, so it yields the slot's content before the targeted method modifies
     * it.
     */
    @Shadow public abstract class_1799 method_5438(int slot);

    /** The owning player when this is an ender chest inventory, otherwise {@code null}. */
    private class_1657 threadcore$owner() {
        // The cast through Object is needed because the compiler sees this as the mixin type, not
        // the target class.
        return InventoryWatch.enderChestOwner((class_1277) (Object) this);
    }

    @Inject(method = "setStack", at = @At("HEAD"))
    private void threadcore$watchSet(int slot, class_1799 stack, CallbackInfo ci) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED) return;
        try {
            class_1657 player = threadcore$owner();
            // Passes the current slot content alongside the incoming replacement, without
            // computing a difference here.
            if (player != null) InventoryWatch.left(player, "ender", slot, method_5438(slot), stack);
        } catch (Throwable ignored) {
        }
    }

    @Inject(
            method = "removeStack(II)Lnet/minecraft/item/ItemStack;",
            at = @At("HEAD"))
    private void threadcore$watchRemoveSome(int slot, int amount, CallbackInfoReturnable<class_1799> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED) return;
        try {
            class_1657 player = threadcore$owner();
            if (player == null) return;
            class_1799 before = method_5438(slot);
            // The reported amount is clamped to what the slot holds: asking to remove 10 from a
            // slot of 3 reports 3.
            InventoryWatch.leftAmount(player, "ender", slot, before, Math.min(amount, before.method_7947()));
        } catch (Throwable ignored) {
        }
    }

    @Inject(
            method = "removeStack(I)Lnet/minecraft/item/ItemStack;",
            at = @At("HEAD"))
    private void threadcore$watchRemoveAll(int slot, CallbackInfoReturnable<class_1799> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED) return;
        try {
            class_1657 player = threadcore$owner();
            if (player == null) return;
            class_1799 before = method_5438(slot);
            // Removing the whole slot reports its full count.
            InventoryWatch.leftAmount(player, "ender", slot, before, before.method_7947());
        } catch (Throwable ignored) {
        }
    }
}
