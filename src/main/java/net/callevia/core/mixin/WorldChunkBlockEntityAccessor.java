/*
 * Exposes the target chunk class's blockEntityTickers map, keyed by position, through a generated
 * getter so other code can reach it.
 */
package net.callevia.core.mixin;

import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_5562;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2818.class)
public interface WorldChunkBlockEntityAccessor {
    @Accessor("blockEntityTickers")
    Map<class_2338, class_5562> threadcore_getBlockEntityTickers();
}
