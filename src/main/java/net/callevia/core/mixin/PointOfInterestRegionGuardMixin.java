/*
 * Splits the point-of-interest distance query by thread domain. Region-domain threads get the
 * value from RegionPoiCache and never run the query. Every other thread runs the query and stores
 * its result in that cache under the section's method_18694 key. The two hooks share only that
 * cache and key, so a region read sees what a non-region thread last published for the same
 * section.
 */
package net.callevia.core.mixin;

import net.minecraft.class_4076;
import net.minecraft.class_4153;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.region.RegionPoiCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4153.class)
public abstract class PointOfInterestRegionGuardMixin {

	// Region threads read the cached value instead of running the storage query.
	@Inject(method = "getDistanceFromNearestOccupied(Lnet/minecraft/util/math/ChunkSectionPos;)I", at = @At("HEAD"), cancellable = true)
	private void threadcore_poiNoRegionMutation(class_4076 pos, CallbackInfoReturnable<Integer> cir) {
		if (ThreadContext.current() != ThreadDomain.REGION) {
			return;
		}
		// Setting a return value at HEAD cancels the original method, so the storage query never
		// runs on a region thread.
		cir.setReturnValue(RegionPoiCache.get(pos.method_18694()));
	}

	// Other threads publish their computed values for region threads to read.
	@Inject(method = "getDistanceFromNearestOccupied(Lnet/minecraft/util/math/ChunkSectionPos;)I", at = @At("RETURN"))
	private void threadcore_poiPublish(class_4076 pos, CallbackInfoReturnable<Integer> cir) {
		if (ThreadContext.current() == ThreadDomain.REGION) {
			return;
		}
		// This runs at the original's return, so cir already holds the distance that was just
		// computed.
		RegionPoiCache.put(pos.method_18694(), cir.getReturnValue());
	}
}
