/*
 * Skips the world's per-chunk tick for chunks that RegionManager reports as owned, but only while
 * SUPPRESS_OWNED_CHUNK_TICKS is set. Each call that passes that flag counts as seen, and each skip
 * also counts as suppressed.
 */
package net.callevia.core.mixin;

import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.callevia.core.region.RegionManager;
import net.callevia.core.region.RegionTickSuppression;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerWorldChunkTickMixin {

	@Inject(method = "tickChunk", at = @At("HEAD"), cancellable = true)
	private void threadcore_suppressOwnedChunkTick(class_2818 chunk, int randomTickSpeed, CallbackInfo ci) {
		if (!RegionTickSuppression.SUPPRESS_OWNED_CHUNK_TICKS) return;
		RegionTickSuppression.recordSeen();
		// Ownership is looked up by this string, which is built on every call from
		// method_27983().method_29177().
		String worldKey = ((class_3218) (Object) this).method_27983().method_29177().toString();
		if (RegionManager.INSTANCE.isChunkOwned(worldKey, chunk.method_12004())) {
			RegionTickSuppression.recordSuppressed();
			ci.cancel();
		}
	}
}
