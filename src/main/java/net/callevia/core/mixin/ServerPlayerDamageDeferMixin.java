/*
 * Queues damage dealt to a server player on a region-domain thread. The player, source and amount
 * go to RegionEntityIndexQueue.deferDamage, and the original damage call is cancelled.
 */
package net.callevia.core.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_3222;
import net.callevia.api.config.Props;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.region.RegionEntityIndexQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class ServerPlayerDamageDeferMixin {

	/**
	 * The property is read once, when the class initialises, so changing it later has no effect.
	 */
	private static final boolean UNSAFE_OFF = Props.getBoolean("unsafeNoPlayerDamageDefer");

	@Inject(method = "damage", at = @At("HEAD"), cancellable = true, order = 100)
	private void threadcore$deferPlayerDamage(class_1282 source, float amount,
			CallbackInfoReturnable<Boolean> cir) {
		// Either the disabled queue or the opt-out property leaves damage to run at once on every
		// thread.
		if (!RegionEntityIndexQueue.ENABLED || UNSAFE_OFF) return;
		if (ThreadContext.current() != ThreadDomain.REGION) return;
		RegionEntityIndexQueue.deferDamage((class_3222) (Object) this, source, amount);
		// Returning true reports the hit as taken, although it has only been queued.
		cir.setReturnValue(true);
	}
}
