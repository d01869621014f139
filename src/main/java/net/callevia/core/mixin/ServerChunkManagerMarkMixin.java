/*
 * Defers block-update marks made on region-domain threads. When RegionBlockChangeQueue is enabled,
 * the call passes the chunk manager and position to RegionBlockChangeQueue.defer and cancels
 * markForUpdate, so the original does not run on that thread.
 */
package net.callevia.core.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_3215;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.region.RegionBlockChangeQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3215.class)
public abstract class ServerChunkManagerMarkMixin {

	@Inject(method = "markForUpdate", at = @At("HEAD"), cancellable = true)
	private void threadcore_deferRegionBlockChange(class_2338 pos, CallbackInfo ci) {
		// The enabled flag is checked first, so no thread lookup happens while deferral is off.
		if (!RegionBlockChangeQueue.ENABLED) return;
		if (ThreadContext.current() != ThreadDomain.REGION) return;
		// The cast through Object is needed because the compiler sees this mixin class rather than
		// the chunk manager it is merged into.
		RegionBlockChangeQueue.defer((class_3215) (Object) this, pos);
		ci.cancel();
	}
}
