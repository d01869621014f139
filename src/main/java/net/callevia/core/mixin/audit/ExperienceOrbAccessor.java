/*
 * Accessor on class_1303 that reads its int pickingCount field through threadcore$pickingCount.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1303;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes an experience orb's picking count. */
@Mixin(class_1303.class)
public interface ExperienceOrbAccessor {
    @Accessor("pickingCount") int threadcore$pickingCount();
}
