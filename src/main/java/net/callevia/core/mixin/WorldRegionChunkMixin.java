/*
 * Changes how a world answers chunk, block, fluid, height and block-entity lookups when
 * ThreadContext reports the REGION domain; on any other domain each hook returns at once and
 * vanilla runs. Reads go through RegionChunkRegistry.getForRead, while the block write and
 * block-entity lookup use RegionChunkRegistry.get. A chunk the registry lacks makes reads return
 * fixed fallbacks and writes fail, and with RegionWorldEditQueue.ENABLED an allowed write is
 * queued instead of applied. Four lookups bump GuardCounters before the thread check, so they
 * count calls from every thread.
 */
package net.callevia.core.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.diag.GuardCounters;
import net.callevia.core.region.RegionBlockEntityTick;
import net.callevia.core.region.RegionChunkRegistry;
import net.callevia.core.region.RegionWorldEditQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public abstract class WorldRegionChunkMixin {
    @Inject(method = "getChunk(II)Lnet/minecraft/world/chunk/WorldChunk;", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionOwnedChunk(int chunkX, int chunkZ, CallbackInfoReturnable<class_2818> cir) {
        GuardCounters.hit(GuardCounters.WORLD_GET_CHUNK);
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        // On a region thread this always cancels vanilla getChunk and returns the registry's
        // answer, null included.
        cir.setReturnValue(RegionChunkRegistry.getForRead((class_1937) (Object) this, chunkX, chunkZ));
    }

    @Inject(method = "getBlockState(Lnet/minecraft/util/math/BlockPos;)Lnet/minecraft/block/BlockState;", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionGetBlockState(class_2338 pos, CallbackInfoReturnable<class_2680> cir) {
        GuardCounters.hit(GuardCounters.WORLD_BLOCKSTATE);
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        // Chunk coordinates are block coordinates shifted right by 4: x = 31 gives chunk 1, x = -1
        // gives chunk -1. Only a missing chunk is answered here; when the chunk is present vanilla
        // getBlockState still runs.
        if (RegionChunkRegistry.getForRead((class_1937) (Object) this, pos.method_10263() >> 4, pos.method_10260() >> 4) == null) {
            cir.setReturnValue(class_2246.field_10124.method_9564());
        }
    }

    @Inject(method = "setBlockState(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/BlockState;II)Z", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionSetBlockState(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth,
                                                CallbackInfoReturnable<Boolean> cir) {
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        class_1937 self = (class_1937) (Object) this;
        // Uses get, not getForRead, so the write is allowed only for chunks this lookup returns;
        // otherwise it reports false and nothing changes.
        if (RegionChunkRegistry.get(self, pos.method_10263() >> 4, pos.method_10260() >> 4) == null) {
            cir.setReturnValue(false);
            return;
        }
        // With the queue on, true is returned before the block is written, so callers see success
        // while the world is still unchanged; with it off, vanilla setBlockState runs on the
        // region thread.
        if (RegionWorldEditQueue.ENABLED) {
            RegionWorldEditQueue.defer(self, pos, state, flags);
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getFluidState(Lnet/minecraft/util/math/BlockPos;)Lnet/minecraft/fluid/FluidState;", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionGetFluidState(class_2338 pos, CallbackInfoReturnable<class_3610> cir) {
        GuardCounters.hit(GuardCounters.WORLD_FLUIDSTATE);
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        // Same chunk check as getBlockState, falling back to the fixed state from
        // class_3612.field_15906.
        if (RegionChunkRegistry.getForRead((class_1937) (Object) this, pos.method_10263() >> 4, pos.method_10260() >> 4) == null) {
            cir.setReturnValue(class_3612.field_15906.method_15785());
        }
    }

    /**
     * With no chunk there, returns the world's bottom y (without reading a heightmap).
     * With a chunk, lets the vanilla path go on.
     */
    @Inject(method = "getTopY(Lnet/minecraft/world/Heightmap$Type;II)I", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionGetTopY(class_2902.class_2903 heightmap, int x, int z,
                                          CallbackInfoReturnable<Integer> cir) {
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        class_1937 self = (class_1937) (Object) this;
        if (RegionChunkRegistry.getForRead(self, x >> 4, z >> 4) == null) {
            cir.setReturnValue(self.method_31607());
        }
    }

    @Inject(method = "getBlockEntity(Lnet/minecraft/util/math/BlockPos;)Lnet/minecraft/block/entity/BlockEntity;", at = @At("HEAD"), cancellable = true)
    private void threadcore_regionGetBlockEntity(class_2338 pos, CallbackInfoReturnable<class_2586> cir) {
        GuardCounters.hit(GuardCounters.WORLD_BLOCKENTITY);
        if (ThreadContext.current() != ThreadDomain.REGION) return;
        class_1937 self = (class_1937) (Object) this;
        // Positions for which method_31606 is true get null before any chunk lookup.
        if (self.method_31606(pos)) { cir.setReturnValue(null); return; }
        class_2818 chunk = RegionChunkRegistry.get(self, pos.method_10263() >> 4, pos.method_10260() >> 4);
        if (chunk == null) { cir.setReturnValue(null); return; }
        // Reads the block entity straight from the registry's chunk via method_12201 rather than
        // through vanilla's world path.
        class_2586 be = chunk.method_12201(pos, class_2818.class_2819.field_12859);
        // A block that should have a block entity but has no instance: count the lookup.
        if (be == null && self.method_8320(pos).method_31709()) {
            RegionBlockEntityTick.countUninstantiatedLookup();
        }
        // The result, null or not, always replaces vanilla's, so on a region thread vanilla
        // getBlockEntity never runs.
        cir.setReturnValue(be);
    }
}
