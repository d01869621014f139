/*
 * Accessor on ServerEntityManager's nested Listener class, targeted by name, that reads its
 * sectionPos long field.
 */
package net.callevia.core.mixin.audit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.server.world.ServerEntityManager$Listener")
public interface EntityManagerListenerAccessor {
    @Accessor("sectionPos") long threadcore$sectionPos();
}
