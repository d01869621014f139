package net.callevia.core.mixin;

import net.minecraft.class_5568;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the entity that a server entity manager listener belongs to. */
@Mixin(targets = "net.minecraft.server.world.ServerEntityManager$Listener")
public interface EntityListenerAccessor {
    @Accessor("entity") class_5568 threadcore_entity();
}
