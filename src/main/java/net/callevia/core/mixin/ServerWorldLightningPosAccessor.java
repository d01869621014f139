/*
 * Lets other code call the server world's getLightningPos with a position and get its result,
 * through a cast of the world to this interface.
 */
package net.callevia.core.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3218.class)
public interface ServerWorldLightningPosAccessor {

	@Invoker("getLightningPos")
	class_2338 threadcore_getLightningPos(class_2338 pos);
}
