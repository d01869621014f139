package net.callevia.core.compat.mixin;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves Open Parties and Claims {@code ServerData.from} on a region thread when
 * {@link ThirdPartyCompatPlugin#OPAC_OFF_THREAD} is set, by reading the server's
 * {@code getXaero_OPAC_ServerData} accessor directly instead of running OPAC's own path.
 *
 * <p>The original method runs whenever this is not a region thread, the accessor cannot be
 * resolved or invoked, or it returns {@code null}.
 */
@Mixin(targets = "xaero.pac.common.server.ServerData", remap = false)
public abstract class OpacServerDataMixin {

	private static volatile Method threadcore$accessor;
	private static volatile boolean threadcore$lookupFailed;

	@Inject(method = "from", at = @At("HEAD"), cancellable = true, remap = false,
			require = 0)
	private static void threadcore$serveOffThread(MinecraftServer server, CallbackInfoReturnable<Object> cir) {
		if (server == null) return;
		if (!ThirdPartyCompatPlugin.OPAC_OFF_THREAD) return;
		// Only intercept on a region thread; every other thread keeps the original path.
		if (ThreadContext.current() != ThreadDomain.REGION) return;
		if (threadcore$lookupFailed) return;

		Method m = threadcore$accessor;
		if (m == null) {
			// Resolve OPAC's accessor reflectively by name so a rename or signature change
			// degrades to "fall through to the original path", never a crash.
			try {
				m = server.getClass().getMethod("getXaero_OPAC_ServerData");
				m.setAccessible(true);
				threadcore$accessor = m;
			} catch (Throwable t) {
				threadcore$lookupFailed = true;
				return;
			}
		}
		try {
			Object data = m.invoke(server);
			if (data != null) {
				cir.setReturnValue(data);
			}
			// Null: never cancel; fall through to the original call.
		} catch (Throwable t) {
			// Quiet: a reflective failure disables the shortcut rather than affecting gameplay.
			threadcore$lookupFailed = true;
		}
	}
}
