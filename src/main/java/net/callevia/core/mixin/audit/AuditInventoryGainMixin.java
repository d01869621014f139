/*
 * Feeds InventoryGains with items arriving in the inventory owned by field_7546. setStack reports
 * a slot's net growth directly through arrived. Each insertStack overload is bracketed instead:
 * enterInsert with the incoming stack at HEAD, and exitInsert with the owner and that stack at
 * RETURN. The same three flags guard both halves, so a pair is reported whole or skipped entirely
 * as long as the flags do not change mid-call.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.InventoryGains;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Items arriving in a player inventory: {@code setStack} reports the growth of the
 * slot, both {@code insertStack} variants are bracketed so {@link InventoryGains} can
 * attribute what was inserted.
 */
@Mixin(class_1661.class)
public abstract class AuditInventoryGainMixin {

    @Shadow @Final public class_1657 field_7546;
    @Shadow public abstract class_1799 method_5438(int slot);

    @Inject(method = "setStack", at = @At("HEAD"))
    private void threadcore$gainSet(int slot, class_1799 stack, CallbackInfo ci) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED || InventoryGains.DISABLED) return;
        try {
            // Clearing a slot or writing an empty stack gains nothing.
            if (stack == null || stack.method_7960()) return;
            // Only the growth over what the slot already held of the same item counts as a gain.
            class_1799 before = method_5438(slot);
            // If the slot holds a different item, 0 counts as already held, so replacing 5 of one
            // item with 3 of another reports 3.
            int already = (before != null && !before.method_7960() && before.method_31574(stack.method_7909()))
                    ? before.method_7947() : 0;
            // For the same item, a slot going from 10 to 16 gives 6; going from 16 to 10 gives -6,
            // and nothing is reported.
            int gain = stack.method_7947() - already;
            // Any failure here is swallowed so setStack still runs.
            if (gain > 0) InventoryGains.arrived(field_7546, "inv", slot, stack, gain);
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "insertStack(Lnet/minecraft/item/ItemStack;)Z", at = @At("HEAD"))
    private void threadcore$gainInsertHead(class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED || InventoryGains.DISABLED) return;
        InventoryGains.enterInsert(stack);
    }

    @Inject(method = "insertStack(Lnet/minecraft/item/ItemStack;)Z", at = @At("RETURN"))
    private void threadcore$gainInsertReturn(class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED || InventoryGains.DISABLED) return;
        InventoryGains.exitInsert(field_7546, stack);
    }

    /** The slot-targeted counterpart of {@code insertStack(ItemStack)}. */
    @Inject(method = "insertStack(ILnet/minecraft/item/ItemStack;)Z", at = @At("HEAD"))
    private void threadcore$gainInsertSlotHead(int slot, class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        // Uses the same enter/exit pair as the untargeted overload; the slot argument is not
        // passed on.
        if (!Audit.ENABLED || InventoryWatch.DISABLED || InventoryGains.DISABLED) return;
        InventoryGains.enterInsert(stack);
    }

    @Inject(method = "insertStack(ILnet/minecraft/item/ItemStack;)Z", at = @At("RETURN"))
    private void threadcore$gainInsertSlotReturn(int slot, class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        if (!Audit.ENABLED || InventoryWatch.DISABLED || InventoryGains.DISABLED) return;
        InventoryGains.exitInsert(field_7546, stack);
    }
}
