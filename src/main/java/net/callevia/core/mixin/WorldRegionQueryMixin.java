/*
 * Both injects look up the snapshot view by the world's id string, walk its nearby sections, and
 * keep an entity only if it passes the removal check, its snapshot box intersects the query box
 * via method_994, and the caller's predicate accepts it. Results come only from the snapshot,
 * since vanilla is cancelled once the walk ends.
 */
package net.callevia.core.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_5575;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.region.RegionEntityQuerySnapshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When on and on a region thread, serves the world's entity queries from the
 * per-world snapshot. With {@code RegionEntityQuerySnapshot.ENABLED} off these injects
 * return at once and vanilla runs untouched.
 */
@Mixin(class_1937.class)
public abstract class WorldRegionQueryMixin {

    /**
     * Builds a new key string on every query call from method_27983().method_29177().
     */
    private String threadcore_worldId() {
        return ((class_1937) (Object) this).method_27983().method_29177().toString();
    }

    @Inject(method = "getOtherEntities", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionGetOtherEntities(class_1297 except, class_238 box,
                                                   Predicate<? super class_1297> predicate,
                                                   CallbackInfoReturnable<List<class_1297>> cir) {
        if (!RegionEntityQuerySnapshot.ENABLED) return;
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        RegionEntityQuerySnapshot.WorldView view =
            RegionEntityQuerySnapshot.get(threadcore_worldId());
        // A fresh list each call, so callers may change it without touching the snapshot.
        List<class_1297> out = new ArrayList<>();
        view.forEachNearSections(box, ev -> {
            class_1297 e = ev.entity();
            // The excluded entity is skipped by identity, and any entity for which method_31481 is
            // true is dropped.
            if (e == except || e.method_31481()) return;
            // The intersection test uses the box stored in the snapshot entry, not one read from
            // the entity.
            if (!ev.box().method_994(box)) return;
            // A null predicate accepts every entity that passed the checks above.
            if (predicate == null || predicate.test(e)) out.add(e);
        });
        cir.setReturnValue(out);
    }

    /**
     * Cancels the whole method on a region thread and serves it from the snapshot; stops
     * collecting on reaching {@code limit}.
     */
    @Inject(method = "collectEntitiesByType(Lnet/minecraft/util/TypeFilter;Lnet/minecraft/util/math/Box;Ljava/util/function/Predicate;Ljava/util/List;I)V",
            at = @At("HEAD"), cancellable = true)
    private <T extends class_1297> void threadcore_regionCollectEntitiesByType(
            class_5575<class_1297, T> filter, class_238 box,
            Predicate<? super T> predicate, List<T> out,
            int limit, CallbackInfo ci) {
        if (!RegionEntityQuerySnapshot.ENABLED) return;
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        RegionEntityQuerySnapshot.WorldView view =
            RegionEntityQuerySnapshot.get(threadcore_worldId());
        view.forEachNearSections(box, ev -> {
            // The walk has no early exit, so past the limit each remaining entry is just skipped;
            // entries already in out count too, e.g. limit 3 with one item present adds at most
            // two.
            if (out.size() >= limit) return;
            // A null from method_31796 means the entity is dropped for this filter.
            T typed = filter.method_31796(ev.entity());
            if (typed == null || typed.method_31481()) return;
            if (!ev.box().method_994(box)) return;
            if (predicate == null || predicate.test(typed)) out.add(typed);
        });
        // Cancels vanilla even when nothing matched, so out holds only what the snapshot supplied.
        ci.cancel();
    }
}
