/*
 * Hooks the chunk's block-state setter at its head, before any write, and reports the touched
 * section to ChunkDirtyTracker with the chunk's method_12200 value and its
 * method_12004().method_8324() key; running at HEAD marks the section even when the setter ends up
 * changing nothing.
 */
package net.callevia.core.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.callevia.core.snapshot.ChunkDirtyTracker;
import net.callevia.core.snapshot.SnapshotService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the section dirty when any block in this chunk changes.
 */
@Mixin(class_2818.class)
public abstract class WorldChunkDirtyMixin {

    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void threadcore_markSectionDirty(class_2338 pos, class_2680 state, boolean moved,
                                             CallbackInfoReturnable<class_2680> cir) {
        // With SnapshotService.CAPTURE_BLOCK_DATA false, the hook costs one static read and marks
        // nothing.
        if (!SnapshotService.CAPTURE_BLOCK_DATA) return;
        class_2818 self = (class_2818) (Object) this;
        // Only the y coordinate picks the section; x and z already fixed which chunk this is.
        int index = self.method_31602(pos.method_10264()); // getSectionIndex(int)
        ChunkDirtyTracker.markDirty(self.method_12200(), self.method_12004().method_8324(), index);
    }
}
