package net.callevia.core.compat;

import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.callevia.api.thread.ThreadDomain;
import net.callevia.core.region.RegionBlockEntitySafety;
import net.callevia.core.region.RegionEntitySafety;
import net.callevia.core.region.RegionExecutor;
import net.callevia.core.region.RegionManager;
import net.callevia.core.thread.ThreadContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for code that runs alongside Threadcore in the same server process.
 */
public final class Threadcore {

	private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/API");

	private Threadcore() {}

	/** Whether this server currently has any active regions. */
	public static boolean isActive() {
		return RegionManager.INSTANCE.getActiveRegionCount() > 0;
	}

	/** Whether the current thread is a Threadcore region thread. */
	public static boolean isRegionThread() {
		return ThreadContextHolder.get() == ThreadDomain.REGION;
	}

	/**
	 * The id of the region owning {@code pos} in {@code world}, or {@code null} when the world or
	 * position is missing or Threadcore cannot resolve a region.
	 */
	public static String regionAt(class_1937 world, class_2338 pos) {
		if (world == null || pos == null) return null;
		// Resolution keys on the world's dimension string plus a value derived from pos, so equal
		// positions in different worlds may resolve to different regions.
		String dim = world.method_27983().method_29177().toString();
		return RegionManager.INSTANCE.resolveRegionId(dim, new class_1923(pos));
	}

	/** Whether two positions resolve to the same region. */
	public static boolean sameRegion(class_1937 world, class_2338 a, class_2338 b) {
		String ra = regionAt(world, a);
		// Two positions that both fail to resolve give false, never true, because a null id is
		// never compared.
		return ra != null && ra.equals(regionAt(world, b));
	}

	/**
	 * Declares that an entity type may be handled on a Threadcore region thread.
	 *
	 * @param entityTypeId the id of the entity type to allow; {@code null} is ignored
	 */
	public static void registerRegionSafeEntity(class_2960 entityTypeId) {
		if (entityTypeId == null) return;
		RegionEntitySafety.allow(entityTypeId.toString());
	}

	/**
	 * Type-safe overload of {@link #registerRegionSafeEntity(class_2960)}.
	 *
	 * <p>Derives the id from the registry; a type without a registry id is ignored with a warning.
	 */
	public static void registerRegionSafeEntity(class_1299<?> type) {
		if (type == null) return;
		class_2960 id = class_7923.field_41177.method_10221(type);
		// An id counts only if looking it up again yields this same type; any other id is refused
		// with a warning instead of being registered.
		if (id == null || class_7923.field_41177.method_10223(id) != type) {
			LOGGER.warn("[Threadcore/API] Ignoring an unregistered entity type — register it with the game before declaring it region-safe.");
			return;
		}
		registerRegionSafeEntity(id);
	}

	/**
	 * Declares that a block entity class only reads and writes its own state and may be ticked on a
	 * Threadcore region thread.
	 *
	 * @param blockEntityClass the block-entity class implementing the self-contained contract.
	 */
	public static void registerSelfContainedBlockEntity(Class<?> blockEntityClass) {
		RegionBlockEntitySafety.allow(blockEntityClass);
	}

	/**
	 * Runs {@code task} on the region thread owning {@code pos} in {@code world}.
	 *
	 * <p>When no region owns the position, or the world or position is missing, the task runs on
	 * the server thread instead, or directly when there is no server.
	 */
	public static void runAt(class_1937 world, class_2338 pos, Runnable task) {
		// A null task is dropped without running or warning.
		if (task == null) return;
		if (world == null || pos == null) { runOnMain(world, task); return; }
		String regionId = regionAt(world, pos);
		RegionExecutor executor =
			regionId == null ? null : RegionManager.INSTANCE.getExecutor(regionId);
		// A resolved id may still have no executor; the task then falls back exactly like an
		// unowned position.
		if (executor == null) { runOnMain(world, task); return; }
		executor.submit(task);
	}

	private static void runOnMain(class_1937 world, Runnable task) {
		// Only a server-side world with a server gets the task queued; any other world runs it
		// synchronously on the calling thread.
		if (world instanceof class_3218 sw && sw.method_8503() != null) {
			sw.method_8503().execute(task);
		} else {
			task.run();
		}
	}
}
