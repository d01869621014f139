package net.callevia.core.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoca {@code shouldCancelSpawn} do {@code ServerWorld} via interface {@code @Invoker}.
 */
@Mixin(class_3218.class)
public interface ServerWorldSpawnCancelInvoker {

    @Invoker("shouldCancelSpawn")
    boolean threadcore$shouldCancelSpawn(class_1297 entity);
}
