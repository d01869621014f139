/*
 * Brackets class_1703.onSlotClick with InventoryWatch.enter and exit, so slot reports made during
 * a click carry a screen cause. The cause uses the runtime class of the handler, so a subclass
 * named FooHandler gives "screen:FooHandler" rather than the mixin target's name.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Names slot clicks by the screen handler behind them; the handler's class name
 * serves as the verb.
 */
@Mixin(class_1703.class) public abstract class AuditScreenClickMixin {

    @Inject(method = "onSlotClick", at = @At("HEAD"))
    private void threadcore$enterClick(int slotIndex, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
        InventoryWatch.enter("screen:" + this.getClass().getSimpleName());
    }

    @Inject(method = "onSlotClick", at = @At("RETURN"))
    private void threadcore$exitClick(int slotIndex, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
        // Runs only when onSlotClick returns normally.
        InventoryWatch.exit();
    }
}
