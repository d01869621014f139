package net.callevia.core.mixin.audit;

import net.minecraft.class_1657;
import net.callevia.core.audit.Audit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Off-main tripwires for player experience changes. Every {@code @Inject} below
 * runs unconditionally for any caller.
 */
@Mixin(class_1657.class)
public abstract class AuditPlayerTripwireMixin {

    @Inject(method = "addExperience", at = @At("HEAD"))
    private void threadcore$tripXp(int experience, CallbackInfo ci) {
        Audit.offMain("player-xp");
        // A single large grant on the server gets an immediate note.
        if (experience >= 1000 && Audit.ENABLED) {
            class_1657 p = (class_1657) (Object) this;
            if (!p.method_37908().field_9236) {
                Audit.note(p.method_7334().getName() + " gained " + experience + " XP at once (level " + p.field_7520 + ")");
            }
        }
    }

    @Inject(method = "addExperienceLevels", at = @At("HEAD"))
    private void threadcore$tripLevels(int levels, CallbackInfo ci) { Audit.offMain("player-xp-levels"); }

}
