package net.callevia.core.mixin;

import net.minecraft.class_1542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Calls {@code ItemEntity.tryMerge()} from the main-thread drain. */
@Mixin(class_1542.class)
public interface ItemEntityMergeInvoker {
    @Invoker("tryMerge") void threadcore_tryMerge();
}
