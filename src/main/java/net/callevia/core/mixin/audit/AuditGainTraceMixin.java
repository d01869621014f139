package net.callevia.core.mixin.audit;

import net.minecraft.class_1799;
import net.callevia.core.audit.InventoryGains;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports stack count changes to {@link InventoryGains} while it is armed, with the
 * old and the new count.
 */
@Mixin(class_1799.class)
public abstract class AuditGainTraceMixin {

    @Shadow
    private int field_8031;

    @Inject(method = "setCount", at = @At("HEAD"))
    private void threadcore$traceGain(int count, CallbackInfo ci) {
        if (InventoryGains.armed()) {
            InventoryGains.countChanged((class_1799) (Object) this, field_8031, count);
        }
    }
}
