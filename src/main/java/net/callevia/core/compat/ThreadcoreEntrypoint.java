package net.callevia.core.compat;

/**
 * Implemented by a third-party mod to declare its content against Threadcore's region model,
 * for example through the registration methods on {@link Threadcore}.
 */
@FunctionalInterface
public interface ThreadcoreEntrypoint {

	/** Registers this mod's declarations with Threadcore. */
	void configure();
}
