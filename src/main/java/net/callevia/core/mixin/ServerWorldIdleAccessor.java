/*
 * Exposes the server world's idleTimeout field for reading, through a cast of the world to this
 * interface.
 */
package net.callevia.core.mixin;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3218.class)
public interface ServerWorldIdleAccessor {

	@Accessor("idleTimeout")
	int threadcore$idleTimeout();
}
