package net.callevia.core.mixin.audit;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.InventoryGains;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Items arriving in a player's ender chest inventory: {@code setStack} reports the
 * growth of the slot, {@code addStack} is bracketed so {@link InventoryGains} can
 * attribute what was accepted.
 *
 * <p>The owner is looked up through {@link InventoryWatch#enderChestOwner}; inventories
 * without an owner are ignored.</p>
 */
@Mixin(class_1277.class)
public abstract class AuditEnderChestGainMixin {

    @Shadow public abstract class_1799 method_5438(int slot);

    /** The owning player when this is an ender chest inventory, otherwise {@code null}. */
    private class_1657 threadcore$owner() {
        return InventoryWatch.enderChestOwner((class_1277) (Object) this);
    }

    @Inject(method = "setStack", at = @At("HEAD"))
    private void threadcore$gainSet(int slot, class_1799 stack, CallbackInfo ci) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED || InventoryGains.DISABLED) return;
        try {
            if (stack == null || stack.method_7960()) return;
            class_1657 player = threadcore$owner();
            if (player == null) return;
            class_1799 before = method_5438(slot);
            int already = (before != null && !before.method_7960() && before.method_31574(stack.method_7909()))
                    ? before.method_7947() : 0;
            int gain = stack.method_7947() - already;
            if (gain > 0) InventoryGains.arrived(player, "ender", slot, stack, gain);
        } catch (Throwable ignored) {
        }
    }

    @Inject(
            method = "addStack(Lnet/minecraft/item/ItemStack;)Lnet/minecraft/item/ItemStack;",
            at = @At("HEAD"))
    private void threadcore$gainAddHead(class_1799 stack, CallbackInfoReturnable<class_1799> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED || InventoryGains.DISABLED) return;
        if (threadcore$owner() == null) return;
        InventoryGains.enterInsert(stack);
    }

    @Inject(
            method = "addStack(Lnet/minecraft/item/ItemStack;)Lnet/minecraft/item/ItemStack;",
            at = @At("RETURN"))
    private void threadcore$gainAddReturn(class_1799 stack, CallbackInfoReturnable<class_1799> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED || InventoryGains.DISABLED) return;
        class_1657 player = threadcore$owner();
        if (player == null) return;
        InventoryGains.exitInsert(player, cir.getReturnValue());
    }
}
