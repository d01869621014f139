/*
 * Intercepts the target world's getPlayers and getEntityById calls at their start. When region
 * snapshots are enabled and the calling thread is in the REGION domain, both calls are answered
 * from the RegionEntityQuerySnapshot for that world, and the original bodies never run. Otherwise
 * each handler returns without setting a value, and vanilla behaviour proceeds.
 */
package net.callevia.core.mixin;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.region.RegionEntityQuerySnapshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
public abstract class ServerWorldRegionQueryMixin {
    @Inject(method = "getPlayers()Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionGetPlayers(CallbackInfoReturnable<List<class_3222>> cir) {
        if (!RegionEntityQuerySnapshot.ENABLED) return;
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        // The world id string is the snapshot key, so it must match the key under which snapshots
        // are stored.
        String worldId = ((class_3218) (Object) this).method_27983().method_29177().toString();
        cir.setReturnValue(RegionEntityQuerySnapshot.get(worldId).players());
    }

    @Inject(method = "getEntityById(I)Lnet/minecraft/entity/Entity;", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionGetEntityById(int id, CallbackInfoReturnable<class_1297> cir) {
        if (!RegionEntityQuerySnapshot.ENABLED) return;
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        String worldId = ((class_3218) (Object) this).method_27983().method_29177().toString();
        // Setting a return value cancels the original lookup. Whatever byId().get(id) yields for
        // an unknown id becomes the result.
        cir.setReturnValue(RegionEntityQuerySnapshot.get(worldId).byId().get(id));
    }
}
