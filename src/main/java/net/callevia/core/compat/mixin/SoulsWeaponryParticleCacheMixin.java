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
 * Souls Weaponry shares one static map for outburst particle state that may be reached from
 * several threads. Swap in a {@link ConcurrentHashMap} holding the same
 * entries once the class is initialised.
 */
@Pseudo
@Mixin(targets = "net.soulsweaponry.particles.ParticleHandler", remap = false)
public abstract class SoulsWeaponryParticleCacheMixin {

	@Shadow
	@Final
	@Mutable
	private static Map<String, Object> PARTICLE_OUTBURST_CACHE;

	/**
	 * Injecting at the end of static initialisation means the field already holds the original
	 * map, so its entries survive the swap.
	 */
	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void threadcore$concurrentCache(CallbackInfo ci) {
		Map<String, Object> old = PARTICLE_OUTBURST_CACHE;
		ConcurrentHashMap<String, Object> safe = new ConcurrentHashMap<>();
		// Null becomes an empty map; ConcurrentHashMap rejects null keys and values, so putAll
		// throws if the old map holds any.
		if (old != null) {
			safe.putAll(old);
		}
		PARTICLE_OUTBURST_CACHE = safe;
	}
}
