/*
 * Brackets two class_1799 methods, damage and finishUsing, with InventoryWatch.enterConsuming at
 * HEAD and exitConsuming at RETURN. The stack itself is passed to both calls, so losses inside the
 * call can be tied to it. The cause is "durability" for damage and "used-up" for finishUsing. The
 * exit calls also pass the class_1309 involved: the entity for damage and the user for
 * finishUsing. None of these calls is gated on Audit.ENABLED in this class.
 */
package net.callevia.core.mixin.audit;

import java.util.function.Consumer;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Declares when an item stack is consumed by gameplay (durability damage or
 * finishing use), so the report can tell a legitimate loss from a leak.
 */
@Mixin(class_1799.class)
public abstract class AuditItemConsumedMixin {

    @Inject(method = "damage(ILnet/minecraft/entity/LivingEntity;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"))
    private <T extends class_1309> void threadcore$enterDamage(int amount, T entity, Consumer<T> breakCallback, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not statically a
        // class_1799, though at runtime this is the stack.
        InventoryWatch.enterConsuming("durability", (class_1799) (Object) this);
    }

    @Inject(method = "damage(ILnet/minecraft/entity/LivingEntity;Ljava/util/function/Consumer;)V",
            at = @At("RETURN"))
    private <T extends class_1309> void threadcore$exitDamage(int amount, T entity, Consumer<T> breakCallback, CallbackInfo ci) {
        InventoryWatch.exitConsuming(entity, (class_1799) (Object) this);
    }

    @Inject(method = "finishUsing", at = @At("HEAD"))
    private void threadcore$enterFinishUsing(class_1937 world, class_1309 user, CallbackInfoReturnable<class_1799> cir) {
        InventoryWatch.enterConsuming("used-up", (class_1799) (Object) this);
    }

    @Inject(method = "finishUsing", at = @At("RETURN"))
    private void threadcore$exitFinishUsing(class_1937 world, class_1309 user, CallbackInfoReturnable<class_1799> cir) {
        InventoryWatch.exitConsuming(user, (class_1799) (Object) this);
    }
}
