package net.callevia.core.compat.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin of the third-party compat mixins. Holds the switches those mixins read,
 * set once when the config loads; every mixin applies as Mixin would apply it without a plugin.
 */
public final class ThirdPartyCompatPlugin implements IMixinConfigPlugin {

	private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/Compat");

	/** Open Parties and Claims is loaded: {@link OpacServerDataMixin} serves its server data on region threads. */
	public static volatile boolean OPAC_OFF_THREAD = false;

	@Override
	public void onLoad(String mixinPackage) {
		OPAC_OFF_THREAD = FabricLoader.getInstance().isModLoaded("openpartiesandclaims");
		if (OPAC_OFF_THREAD) {
			LOGGER.info("[Threadcore/Compat] Open Parties and Claims found: ServerData.from is served directly on region threads.");
		}
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
