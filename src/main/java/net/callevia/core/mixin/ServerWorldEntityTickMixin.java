/*
 * Stops the world's entity tick for entities that RegionEntityTick marks as region-ticked. Every
 * call is counted in GuardCounters.ENTITY_TICK. It then returns early when DEAD_GUARDS is set,
 * when the hook is disabled, when nothing is offloaded, or when the caller is a region thread.
 * Otherwise it cancels for entities whose method_5667 value isRegionTicked reports.
 */
package net.callevia.core.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.diag.GuardCounters;
import net.callevia.core.region.RegionEntityTick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerWorldEntityTickMixin {

	@Inject(method = "tickEntity(Lnet/minecraft/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
	private void threadcore_skipRegionEntity(class_1297 entity, CallbackInfo ci) {
		// The counter is hit before any check, so it counts calls even while the guard is off.
		GuardCounters.hit(GuardCounters.ENTITY_TICK);
		if (RegionEntityTick.DEAD_GUARDS) return;
		if (!RegionEntityTick.ENABLED) return;
		if (!RegionEntityTick.anyOffloaded()) return;
		// Region threads fall through, so their calls run the original tick.
		if (ThreadContext.current() == ThreadDomain.REGION) return;
		if (RegionEntityTick.isRegionTicked(entity.method_5667())) {
			ci.cancel();
		}
	}
}
