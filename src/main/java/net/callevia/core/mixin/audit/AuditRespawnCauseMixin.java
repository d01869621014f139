package net.callevia.core.mixin.audit;

import net.minecraft.class_3222;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Names inventory changes made while a player's data is copied to a new player
 * entity, which happens on respawn and on dimension change.
 */
@Mixin(class_3222.class)
public abstract class AuditRespawnCauseMixin {

    @Inject(method = "copyFrom", at = @At("HEAD"))
    private void threadcore$enterCopy(class_3222 oldPlayer, boolean alive, CallbackInfo ci) {
        InventoryWatch.enter("respawn-or-dimension-change");
    }

    @Inject(method = "copyFrom", at = @At("RETURN"))
    private void threadcore$exitCopy(class_3222 oldPlayer, boolean alive, CallbackInfo ci) {
        InventoryWatch.exit();
    }
}
