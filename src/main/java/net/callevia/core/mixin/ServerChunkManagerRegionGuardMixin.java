/*
 * Sends chunk lookups made on region-domain threads to RegionChunkRegistry, keyed by the chunk
 * manager's method_16434 result and the chunk coordinates. On those threads getChunk and
 * getWorldChunk always answer from getForRead and cancel the original, so leastStatus and create
 * are ignored and the original lookup never runs. isChunkLoaded is redirected only while
 * VIEW_ENABLED is set. Calls on other threads run the original methods unchanged.
 */
package net.callevia.core.mixin;

import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_3215;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.region.RegionChunkRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3215.class)
public abstract class ServerChunkManagerRegionGuardMixin {

	@Inject(method = "getChunk(IILnet/minecraft/world/chunk/ChunkStatus;Z)Lnet/minecraft/world/chunk/Chunk;", at = @At("HEAD"), cancellable = true)
	private void threadcore_regionSafeGetChunk(int x, int z, class_2806 leastStatus, boolean create, CallbackInfoReturnable<class_2791> cir) {
		if (ThreadContext.current() != ThreadDomain.REGION) {
			return;
		}
		class_3215 self = (class_3215) (Object) this;
		// The original's status and create arguments play no part in this answer, so a region
		// thread gets only what the registry hands out for reads.
		cir.setReturnValue(RegionChunkRegistry.getForRead(self.method_16434(), x, z));
	}

	@Inject(method = "getWorldChunk(II)Lnet/minecraft/world/chunk/WorldChunk;", at = @At("HEAD"), cancellable = true)
	private void threadcore_regionSafeGetWorldChunk(int x, int z, CallbackInfoReturnable<class_2818> cir) {
		if (ThreadContext.current() != ThreadDomain.REGION) {
			return;
		}
		cir.setReturnValue(RegionChunkRegistry.getForRead(((class_3215) (Object) this).method_16434(), x, z));
	}

	@Inject(method = "isChunkLoaded(II)Z", at = @At("HEAD"), cancellable = true)
	private void threadcore_regionIsChunkLoaded(int x, int z, CallbackInfoReturnable<Boolean> cir) {
		if (ThreadContext.current() != ThreadDomain.REGION) {
			return;
		}
		// With the view flag off, region threads fall through to the original isChunkLoaded even
		// though the chunk getters stay redirected.
		if (!RegionChunkRegistry.VIEW_ENABLED) {
			return;
		}
		cir.setReturnValue(RegionChunkRegistry.isLoadedForRegion(((class_3215) (Object) this).method_16434(), x, z));
	}
}
