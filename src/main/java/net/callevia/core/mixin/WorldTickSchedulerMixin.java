/*
 * Hooks both ordered-tick entry points of the scheduler with the same test: the queue flag first,
 * then the thread domain. When both pass, the tick goes to RegionScheduledTickQueue with this
 * scheduler and vanilla is cancelled, so the tick is not stored in this scheduler at that moment.
 */
package net.callevia.core.mixin;

import net.minecraft.class_6757;
import net.minecraft.class_6760;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.region.RegionScheduledTickQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On a region thread, defers scheduled ticks to {@link RegionScheduledTickQueue} instead of
 * writing them straight into the scheduler. Off the region threads vanilla runs unchanged.
 */
@Mixin(class_6757.class)
public abstract class WorldTickSchedulerMixin {

    @Inject(method = "scheduleTick(Lnet/minecraft/world/tick/OrderedTick;)V", at = @At("HEAD"), cancellable = true)
    private void threadcore_deferRegionScheduledTick(class_6760<?> orderedTick, CallbackInfo ci) {
        // Checking the flag first means that with it off, ThreadContext is never consulted.
        if (!RegionScheduledTickQueue.ENABLED) return;
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        // This scheduler instance travels with the tick, so the queue receives both the tick and
        // the scheduler it was sent to.
        RegionScheduledTickQueue.defer((class_6757) (Object) this, orderedTick);
        ci.cancel();
    }

    /**
     * Hooking schedule as well as scheduleTick means a tick sent through either method is deferred
     * the same way.
     */
    @Inject(method = "schedule(Lnet/minecraft/world/tick/OrderedTick;)V", at = @At("HEAD"), cancellable = true)
    private void threadcore_deferRegionSchedule(class_6760<?> orderedTick, CallbackInfo ci) {
        if (!RegionScheduledTickQueue.ENABLED) return;
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        RegionScheduledTickQueue.defer((class_6757) (Object) this, orderedTick);
        ci.cancel();
    }
}
