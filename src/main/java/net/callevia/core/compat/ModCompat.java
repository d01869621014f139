package net.callevia.core.compat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audits the mods installed alongside Threadcore and acts on the ones that
 * matter.
 *
 * <h3>Why this exists at all</h3>
 * Several mods in this space move <em>tick work</em> off the main thread
 * (parallel entity ticking, whole-tick multithreading). Threadcore's region
 * model also moves tick work off the main thread. Two independent systems
 * each assuming they own entity ticking risk double-ticked and torn state,
 * so detection has to be a real safety feature, not a log line.
 *
 * <h3>The levels</h3>
 * <ul>
 *   <li><b>COMPATIBLE / CAUTION</b>: coexistence is plausible. CAUTION mods
 *       are logged with the specific interaction to watch.</li>
 *   <li><b>BLOCKING</b>: known to take ownership of work Threadcore also
 *       schedules. {@link #allowOffload(String)} will refuse to let
 *       Threadcore enable its offloads, logs loudly, and the server keeps
 *       running on the main-thread-only path. Degraded performance,
 *       not a broken server.</li>
 * </ul>
 *
 * <h3>Maintaining the table</h3>
 * A mod should get a CAUTION/BLOCKING entry in {@link #REGISTRY} when it
 * touches the entity tick thread or world multithreading, and the
 * interaction should be described in the {@code note}.
 */
public final class ModCompat {

	private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/ModCompat");

	public enum Level { BLOCKING, CAUTION, COMPATIBLE }

	public record Known(String modId, String name, Level level, String note) {}

	/** Every mod Threadcore has an opinion about, with its level and the interaction to watch. */
	private static final List<Known> REGISTRY = List.of(
		// ── Tick ownership: conflicts ────────────────────────────────────
		new Known("async", "Async", Level.BLOCKING,
			"Also ticks entities in parallel (derived from MCMTFabric). Two mods independently moving "
			+ "entity ticks off-thread will double-tick and race on the same entity state."),
		new Known("mcmt", "MCMT", Level.BLOCKING,
			"Multithreads game logic wholesale. Directly overlaps Threadcore's tick model."),
		new Known("mcmtfabric", "MCMTFabric", Level.BLOCKING,
			"Multithreads game logic wholesale. Directly overlaps Threadcore's tick model."),
		new Known("dimthread", "Dimensional Threading", Level.BLOCKING,
			"Ticks dimensions on separate threads. Overlaps Threadcore's ownership of world ticking."),

		// ── Things that must be checked, not assumed ────────────────────
		new Known("lithium", "Lithium", Level.CAUTION,
			"Redirects getOtherPushableEntities (entity cramming) and, if its EXPERIMENTAL "
			+ "item_entity_merging option is enabled, reads SectionedEntityCache directly. Both bypass "
			+ "Threadcore's region-safe entity snapshot, so a region thread would touch the live entity "
			+ "index. Threadcore's item-merge deferral cancels tryMerge on region threads before Lithium's "
			+ "redirect runs, which covers the merging case; the cramming redirect is the one to watch. "
			+ "Keep Lithium's experimental options OFF."),
		new Known("c2me", "C2ME", Level.CAUTION,
			"Parallelises chunk generation/IO. Its threads are not REGION-tagged so they bypass "
			+ "Threadcore's guards harmlessly, but it also drives chunk load/unload, which is what "
			+ "creates and destroys regions. Region churn during heavy exploration is expected."),
		new Known("scalablelux", "ScalableLux", Level.CAUTION,
			"Replaces the light engine with a threaded one. Threadcore's ServerLightingProviderMixin "
			+ "cancels checkBlock for REGION threads; if ScalableLux replaces that class the mixin may "
			+ "not apply, leaving region-thread block changes to enqueue into its scheduler."),

		// ── Compatible ──────────────────────────────────────────────────
		new Known("ferritecore", "FerriteCore", Level.COMPATIBLE, "Memory layout only; no tick or threading interaction."),
		new Known("krypton", "Krypton", Level.COMPATIBLE, "Networking and entity tracker; runs on the netty/main threads."),
		new Known("vmp", "Very Many Players", Level.COMPATIBLE, "Server-side scaling; no region-model overlap known."),
		new Known("modernfix", "ModernFix", Level.COMPATIBLE, "Startup/memory; no tick-loop interaction."),
		new Known("noisium", "Noisium", Level.COMPATIBLE, "Worldgen only."),
		new Known("threadtweak", "ThreadTweak", Level.COMPATIBLE, "Tunes JVM/game thread scheduling; does not move tick work."),
		new Known("sodium", "Sodium", Level.COMPATIBLE, "Client rendering; Threadcore is server-side."),
		new Known("ferritecore-mc", "FerriteCore", Level.COMPATIBLE, "Memory layout only."));

	/** Whether a conflicting mod or option was found. Read by every offload gate. */
	private static volatile boolean blocked = false;
	private static volatile String blockedBy = null;

	private ModCompat() {}

	/** Scan the installed mods and log a full report. */
	public static void scanAndReport() {
		FabricLoader loader = FabricLoader.getInstance();
		Map<Level, List<Known>> found = new LinkedHashMap<>();
		for (Level l : Level.values()) found.put(l, new ArrayList<>());

		for (Known k : REGISTRY) {
			if (loader.isModLoaded(k.modId())) found.get(k.level()).add(k);
		}

		// Lithium's lethal option is config-gated, so discovered rather than guessed. If it is
		// live the conflict must be treated as BLOCKING, not merely CAUTION.
		LithiumCompat.Status lithium = LithiumCompat.status();
		if (lithium == LithiumCompat.Status.HAZARDOUS) {
			blocked = true;
			blockedBy = "Lithium (mixin.entity.inactive_navigations)";
			LithiumCompat.reportHazard();
		} else if (lithium == LithiumCompat.Status.UNKNOWN) {
			// This Lithium does not expose the option to ask, so read its config file. It is deliberately
			// fail-closed: if the file cannot be read the conflict is NOT assumed to be resolved.
			String lithiumConflict = lithiumInactiveNavigationsConflict();
			if (lithiumConflict != null) {
				blocked = true;
				blockedBy = "Lithium (mixin.entity.inactive_navigations)";
				LOGGER.error("[Threadcore/Compat] BLOCKING Lithium — this build of Lithium is not one "
					+ "Threadcore can inspect directly, so the config file was read instead: {}",
					lithiumConflict);
			}
		}

		List<Known> blocking = found.get(Level.BLOCKING);
		List<Known> caution = found.get(Level.CAUTION);
		List<Known> compatible = found.get(Level.COMPATIBLE);

		if (blocking.isEmpty() && caution.isEmpty() && compatible.isEmpty()) {
			LOGGER.info("[Threadcore/Compat] No known performance mods detected.");
			return;
		}

		LOGGER.info("[Threadcore/Compat] ── compatibility report ──");
		for (Known k : compatible) LOGGER.info("[Threadcore/Compat] OK       {} — {}", k.name(), k.note());
		for (Known k : caution) LOGGER.warn("[Threadcore/Compat] CAUTION  {} — {}", k.name(), k.note());
		if (!blocking.isEmpty()) {
			blocked = true;
			blockedBy = blocking.get(0).name();
			for (Known k : blocking) LOGGER.error("[Threadcore/Compat] BLOCKING {} — {}", k.name(), k.note());
			LOGGER.error("[Threadcore/Compat] Threadcore's region offloads will NOT arm while {} is installed. "
				+ "Two mods independently moving tick work off the main thread cannot be made safe by either of "
				+ "them. Remove one, or accept that Threadcore stays in observation-only mode.", blockedBy);
		}
		LOGGER.info("[Threadcore/Compat] ──────────────────────────");
	}

	/** True when a conflicting mod or option was found. */
	public static boolean isBlocked() {
		return blocked;
	}

	public static String blockedBy() {
		return blockedBy;
	}

	/**
	 * Dev-only override for the compatibility block, used to re-test the hazards it guards against.
	 *
	 * <p>It is honoured only with the {@code threadcore-devtools} harness mod installed, not on the
	 * JVM flag alone.
	 */
	public static final boolean IGNORE_BLOCKS = resolveIgnoreBlocks();

	private static boolean resolveIgnoreBlocks() {
		if (!Props.getBoolean("unsafeIgnoreCompatBlocks")) return false;
		if (FabricLoader.getInstance().isModLoaded("threadcore-devtools")) return true;
		LOGGER.error("[Threadcore/Compat] -Dthreadcore.unsafeIgnoreCompatBlocks=true was set and is "
			+ "being IGNORED: it disables a guard against a measured hard crash, and it is honoured only "
			+ "with the threadcore-devtools harness mod installed. The compatibility blocks stay in force.");
		return false;
	}

	/**
	 * Checked by every offload gate. Returns false when a conflict was found, unless the dev-only
	 * override is in effect, so the failure mode is "runs slowly", not "divergent state".
	 */
	public static boolean allowOffload(String featureName) {
		if (IGNORE_BLOCKS) {
			LOGGER.error("[Threadcore/Compat] COMPATIBILITY BLOCKS IGNORED by "
				+ "-Dthreadcore.unsafeIgnoreCompatBlocks=true. This exists to re-test known hazards, not "
				+ "to run servers. Expect the crash the block prevents.");
			return true;
		}
		if (!blocked) return true;
		LOGGER.error("[Threadcore/Compat] REFUSING to arm {} — {} is installed and also moves tick work "
			+ "off the main thread. Enabling both risks double-ticked and corrupted world state.",
			featureName, blockedBy);
		return false;
	}

	/**
	 * Checks lithium.properties directly. Returns a human-readable description of the conflict if it is
	 * still live, or {@code null} if {@code inactive_navigations} has been turned off.
	 *
	 * <p>Returning {@code null} means it is KNOWN to be safe, not merely that nothing was found. A
	 * missing or unreadable file is therefore treated as a conflict.
	 */
	private static String lithiumInactiveNavigationsConflict() {
		if (!FabricLoader.getInstance().isModLoaded("lithium")) return null;

		Path cfg = FabricLoader.getInstance().getConfigDir().resolve("lithium.properties");
		boolean disabled = false;
		try {
			if (Files.exists(cfg)) {
				for (String line : Files.readAllLines(cfg)) {
					String t = line.trim();
					if (t.startsWith("#")) continue;
					if (t.replace(" ", "").startsWith("mixin.entity.inactive_navigations=")) {
						disabled = t.replace(" ", "").endsWith("=false");
					}
				}
			}
		} catch (Exception e) {
			return "could not read " + cfg + " (" + e + "), so the required option cannot be confirmed "
				+ "disabled. Add 'mixin.entity.inactive_navigations=false' to it.";
		}

		if (disabled) return null;
		return "Lithium's entity.inactive_navigations keeps a ReferenceOpenHashSet of pathing mobs that "
			+ "it mutates when a path starts/stops and iterates on the main thread. Threadcore ticks "
			+ "navigation on region threads, so those collide and fastutil's iterator throws (observed: "
			+ "hard crash in 3 of 4 runs). "
			+ "FIX: add this line to " + cfg + " --\n"
			+ "        mixin.entity.inactive_navigations=false\n"
			+ "        Every other Lithium optimisation keeps working. Offload stays DISARMED until then, "
			+ "so the server is slow rather than broken.";
	}
}
