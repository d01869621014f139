/*
 * Passes a fixed tag to Audit.offMain at the start of two methods of the server player class:
 * damage and the three-coordinate teleport request.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1282;
import net.minecraft.class_3222;
import net.callevia.core.audit.Audit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Off-main-thread tripwires for server player damage and teleports.
 * The damage tripwire uses order 1100, after injectors at the default order.
 */
@Mixin(class_3222.class)
public abstract class AuditServerPlayerTripwireMixin {

    /**
     * Mixin's default order is 1000, so 1100 applies this hook after default-order injectors into
     * damage.
     */
    @Inject(method = "damage", at = @At("HEAD"), order = 1100)
    private void threadcore$tripDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) { Audit.offMain("player-damage"); }

    /**
     * The (DDD)V descriptor selects only the x, y, z overload, so other requestTeleport overloads
     * are not hooked.
     */
    @Inject(method = "requestTeleport(DDD)V", at = @At("HEAD"))
    private void threadcore$tripTeleport(double x, double y, double z, CallbackInfo ci) { Audit.offMain("player-teleport"); }

}
