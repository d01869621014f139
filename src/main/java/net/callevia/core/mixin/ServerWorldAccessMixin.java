/*
 * Adds thread checks to world block access. On an ASYNC-domain thread getBlockState calls
 * ThreadGuard.forbid for that domain. setBlockState from any domain other than REGION or GLOBAL is
 * recorded with the thread's name in ForeignThreadWrites. Neither hook cancels, so the checks run
 * before the original methods.
 */
package net.callevia.core.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.callevia.api.guard.ThreadGuard;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.diag.ForeignThreadWrites;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public abstract class ServerWorldAccessMixin {

	@Inject(method = "getBlockState", at = @At("HEAD"))
	private void threadcore_checkGetBlockState(class_2338 pos, CallbackInfoReturnable<class_2680> cir) {
		if (ThreadGuard.is(ThreadDomain.ASYNC)) {
			ThreadGuard.forbid(ThreadDomain.ASYNC);
		}
	}

	/**
	 * Only the overload that takes flags is hooked.
	 */
	@Inject(method = "setBlockState(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/BlockState;I)Z", at = @At("HEAD"))
	private void threadcore_checkSetBlockState(class_2338 pos, class_2680 state, int flags, CallbackInfoReturnable<Boolean> cir) {
		ThreadDomain domain = ThreadContext.current();
		if (domain != ThreadDomain.REGION && domain != ThreadDomain.GLOBAL) {
			ForeignThreadWrites.record(domain, Thread.currentThread().getName());
		}
	}
}
