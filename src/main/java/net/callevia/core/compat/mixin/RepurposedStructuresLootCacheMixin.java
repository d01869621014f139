package net.callevia.core.compat.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Repurposed Structures keeps reverse loot-table mappings in a static map that may be reached
 * from several threads. Once the class is initialised, swap it for a
 * {@link ConcurrentHashMap} holding the same entries; no business logic changes.
 */
@Pseudo
@Mixin(targets = "com.telepathicgrunt.repurposedstructures.misc.fabric.lootmanager.StructureModdedLootImporterApplier", remap = false)
public abstract class RepurposedStructuresLootCacheMixin {

	@Shadow
	@Final
	@Mutable
	private static Map<Object, Object> REVERSED_TABLES;

	/**
	 * TAIL runs after the original static initialiser has assigned the field, so its entries are
	 * copied before the swap.
	 */
	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void threadcore$concurrentCache(CallbackInfo ci) {
		Map<Object, Object> old = REVERSED_TABLES;
		ConcurrentHashMap<Object, Object> safe = new ConcurrentHashMap<>();
		// A null map still ends up as an empty concurrent one; a null key or value in the old map
		// would make putAll throw here.
		if (old != null) {
			safe.putAll(old);
		}
		REVERSED_TABLES = safe;
	}
}
