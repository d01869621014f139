/*
 * Mixin accessor on class_1297 that exposes the entity's changeListener field, typed class_5569,
 * through threadcore$changeListener.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_1297;
import net.minecraft.class_5569;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes an entity's change listener. */
@Mixin(class_1297.class)
public interface EntityChangeListenerAccessor {
    @Accessor("changeListener") class_5569 threadcore$changeListener();
}
