/*
 * Serializes access to each instance of the mixed-in class by wrapping its mutating, ticking,
 * loading and query methods so that each wrapped call runs while holding one reentrant lock per
 * instance. Scalar and Optional results come straight from the locked call through
 * threadcore$locked. Stream-returning queries go through threadcore$eager, which drains the stream
 * into a list before unlocking. The lock is exposed through PoiLockHolder so code outside the
 * mixin can reach the same lock, and PoiLockHolder.ENABLED decides whether any locking happens at
 * all.
 */
package net.callevia.core.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2826;
import net.minecraft.class_4076;
import net.minecraft.class_4153;
import net.minecraft.class_4158;
import net.minecraft.class_4538;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.callevia.core.region.PoiLockHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_4153.class)
public abstract class PoiStorageQueryLockMixin implements PoiLockHolder {

	/**
	 * Created with each instance, so calls on different instances do not contend on this lock.
	 */
	@Unique
	private final ReentrantLock threadcore$poiLock = new ReentrantLock();

	/**
	 * Hands out the very lock the wrappers take, so an outside holder blocks every wrapped method
	 * on this instance until it unlocks.
	 */
	@Override
	public ReentrantLock threadcore$poiLock() {
		return threadcore$poiLock;
	}

	@Unique
	private ReentrantLock threadcore$lock() {
		return threadcore$poiLock();
	}

	/**
	 * Runs body and returns its result, with the lock held while ENABLED is true. The finally
	 * block releases the lock even if the original method throws. Because the lock is reentrant, a
	 * wrapped method reached again on the same thread while locked raises the hold count instead
	 * of deadlocking.
	 */
	@Unique
	private <T> T threadcore$locked(Supplier<T> body) {
		ReentrantLock lock = threadcore$lock();
		if (PoiLockHolder.ENABLED) lock.lock();
		try {
			return body.get();
		} finally {
			if (PoiLockHolder.ENABLED) lock.unlock();
		}
	}

	// Collects the stream while holding the lock so the lazy source is not read after unlocking.
	@Unique
	private <T> Stream<T> threadcore$eager(Supplier<Stream<T>> body) {
		ReentrantLock lock = threadcore$lock();
		if (PoiLockHolder.ENABLED) lock.lock();
		try {
			// Calling toList forces the whole source to be read now, so the result is a snapshot.
			// Changes made after this call returns are not seen by the caller's stream, and the
			// full list is built even if the caller later stops at the first element.
			List<T> list = body.get().toList();
			return list.stream();
		} finally {
			if (PoiLockHolder.ENABLED) lock.unlock();
		}
	}

	/**
	 * Mutators and queries share the single lock, so a wrapped read cannot run in the middle of a
	 * wrapped add or remove.
	 */
	@WrapMethod(method = "add")
	private void threadcore$add(class_2338 pos, class_6880<class_4158> type, Operation<Void> original) {
		// Returning null only satisfies the Supplier shape of threadcore$locked; the void target
		// produces no value.
		threadcore$locked(() -> {
			original.call(pos, type);
			return null;
		});
	}

	@WrapMethod(method = "remove")
	private void threadcore$remove(class_2338 pos, Operation<Void> original) {
		threadcore$locked(() -> {
			original.call(pos);
			return null;
		});
	}

	@WrapMethod(method = "releaseTicket")
	private boolean threadcore$releaseTicket(class_2338 pos, Operation<Boolean> original) {
		return threadcore$locked(() -> original.call(pos));
	}

	/**
	 * The whole tick runs under the lock, so wrapped calls from other threads wait until it
	 * finishes; keepTicking is passed through unchanged.
	 */
	@WrapMethod(method = "tick")
	private void threadcore$tick(BooleanSupplier keepTicking, Operation<Void> original) {
		threadcore$locked(() -> {
			original.call(keepTicking);
			return null;
		});
	}

	@WrapMethod(method = "initForPalette")
	private void threadcore$initForPalette(class_4076 sectionPos, class_2826 section, Operation<Void> original) {
		threadcore$locked(() -> {
			original.call(sectionPos, section);
			return null;
		});
	}

	/**
	 * The lock is held for the full original call, however large radius is, so concurrent callers
	 * block for that whole time.
	 */
	@WrapMethod(method = "preloadChunks")
	private void threadcore$preload(class_4538 world, class_2338 pos, int radius, Operation<Void> original) {
		threadcore$locked(() -> {
			original.call(world, pos, radius);
			return null;
		});
	}

	/**
	 * The count is computed entirely inside the lock, so it reflects a single consistent state of
	 * the storage.
	 */
	@WrapMethod(method = "count")
	private long threadcore$count(Predicate<class_6880<class_4158>> type, class_2338 pos, int radius,
			class_4153.class_4155 status, Operation<Long> original) {
		return threadcore$locked(() -> original.call(type, pos, radius, status));
	}

	@WrapMethod(method = "hasTypeAt")
	private boolean threadcore$hasTypeAt(class_5321<class_4158> type, class_2338 pos, Operation<Boolean> original) {
		return threadcore$locked(() -> original.call(type, pos));
	}

	@WrapMethod(method = "test")
	private boolean threadcore$test(class_2338 pos, Predicate<class_6880<class_4158>> type, Operation<Boolean> original) {
		return threadcore$locked(() -> original.call(pos, type));
	}

	@WrapMethod(method = "getType")
	private Optional<class_6880<class_4158>> threadcore$getType(class_2338 pos, Operation<Optional<class_6880<class_4158>>> original) {
		return threadcore$locked(() -> original.call(pos));
	}

	@WrapMethod(method = "getFreeTickets")
	private int threadcore$getFreeTickets(class_2338 pos, Operation<Integer> original) {
		return threadcore$locked(() -> original.call(pos));
	}

	@WrapMethod(method = "getDistanceFromNearestOccupied")
	private int threadcore$distance(class_4076 pos, Operation<Integer> original) {
		return threadcore$locked(() -> original.call(pos));
	}

	/**
	 * The full descriptor selects one overload. Three getPosition overloads with different
	 * parameter lists are wrapped separately, each by a handler whose parameters match exactly one
	 * target.
	 */
	@WrapMethod(method = "getPosition(Ljava/util/function/Predicate;Ljava/util/function/Predicate;Lnet/minecraft/util/math/BlockPos;ILnet/minecraft/world/poi/PointOfInterestStorage$OccupationStatus;)Ljava/util/Optional;")
	private Optional<class_2338> threadcore$getPosition1(Predicate<class_6880<class_4158>> type, Predicate<class_2338> posFilter,
			class_2338 pos, int radius, class_4153.class_4155 status, Operation<Optional<class_2338>> original) {
		return threadcore$locked(() -> original.call(type, posFilter, pos, radius, status));
	}

	@WrapMethod(method = "getPosition(Ljava/util/function/Predicate;Ljava/util/function/BiPredicate;Lnet/minecraft/util/math/BlockPos;I)Ljava/util/Optional;")
	private Optional<class_2338> threadcore$getPosition2(Predicate<class_6880<class_4158>> type,
			BiPredicate<class_6880<class_4158>, class_2338> filter, class_2338 pos, int radius,
			Operation<Optional<class_2338>> original) {
		return threadcore$locked(() -> original.call(type, filter, pos, radius));
	}

	@WrapMethod(method = "getPosition(Ljava/util/function/Predicate;Ljava/util/function/Predicate;Lnet/minecraft/world/poi/PointOfInterestStorage$OccupationStatus;Lnet/minecraft/util/math/BlockPos;ILnet/minecraft/util/math/random/Random;)Ljava/util/Optional;")
	private Optional<class_2338> threadcore$getPosition3(Predicate<class_6880<class_4158>> type,
			Predicate<class_2338> posFilter, class_4153.class_4155 status, class_2338 pos, int radius, class_5819 random,
			Operation<Optional<class_2338>> original) {
		return threadcore$locked(() -> original.call(type, posFilter, status, pos, radius, random));
	}

	/**
	 * The two getNearestPosition overloads are told apart by descriptor, the same way as
	 * getPosition.
	 */
	@WrapMethod(method = "getNearestPosition(Ljava/util/function/Predicate;Lnet/minecraft/util/math/BlockPos;ILnet/minecraft/world/poi/PointOfInterestStorage$OccupationStatus;)Ljava/util/Optional;")
	private Optional<class_2338> threadcore$getNearest1(Predicate<class_6880<class_4158>> type, class_2338 pos, int radius,
			class_4153.class_4155 status, Operation<Optional<class_2338>> original) {
		return threadcore$locked(() -> original.call(type, pos, radius, status));
	}

	@WrapMethod(method = "getNearestPosition(Ljava/util/function/Predicate;Ljava/util/function/Predicate;Lnet/minecraft/util/math/BlockPos;ILnet/minecraft/world/poi/PointOfInterestStorage$OccupationStatus;)Ljava/util/Optional;")
	private Optional<class_2338> threadcore$getNearest2(Predicate<class_6880<class_4158>> type, Predicate<class_2338> posFilter,
			class_2338 pos, int radius, class_4153.class_4155 status, Operation<Optional<class_2338>> original) {
		return threadcore$locked(() -> original.call(type, posFilter, pos, radius, status));
	}

	/**
	 * The Optional passes through unchanged; the lock covers computing it, not later use of what
	 * it holds.
	 */
	@WrapMethod(method = "getNearestTypeAndPosition")
	private Optional<?> threadcore$getNearestTypeAndPos(Predicate<class_6880<class_4158>> type, class_2338 pos, int radius,
			class_4153.class_4155 status, Operation<Optional<?>> original) {
		return threadcore$locked(() -> original.call(type, pos, radius, status));
	}

	/**
	 * Stream results use threadcore$eager instead of threadcore$locked. Returning the original
	 * lazy stream would let the caller read the storage after the lock was released.
	 */
	@WrapMethod(method = "getInSquare")
	private Stream<?> threadcore$getInSquare(Predicate<class_6880<class_4158>> type, class_2338 pos, int radius,
			class_4153.class_4155 status, Operation<Stream<?>> original) {
		return threadcore$eager(() -> original.call(type, pos, radius, status));
	}

	@WrapMethod(method = "getInCircle")
	private Stream<?> threadcore$getInCircle(Predicate<class_6880<class_4158>> type, class_2338 pos, int radius,
			class_4153.class_4155 status, Operation<Stream<?>> original) {
		return threadcore$eager(() -> original.call(type, pos, radius, status));
	}

	@WrapMethod(method = "getInChunk")
	private Stream<?> threadcore$getInChunk(Predicate<class_6880<class_4158>> type, class_1923 chunkPos,
			class_4153.class_4155 status, Operation<Stream<?>> original) {
		return threadcore$eager(() -> original.call(type, chunkPos, status));
	}

	@WrapMethod(method = "getPositions")
	private Stream<?> threadcore$getPositions(Predicate<class_6880<class_4158>> type, Predicate<class_2338> posFilter,
			class_2338 pos, int radius, class_4153.class_4155 status, Operation<Stream<?>> original) {
		return threadcore$eager(() -> original.call(type, posFilter, pos, radius, status));
	}

	@WrapMethod(method = "getTypesAndPositions")
	private Stream<?> threadcore$getTypesAndPositions(Predicate<class_6880<class_4158>> type, Predicate<class_2338> posFilter,
			class_2338 pos, int radius, class_4153.class_4155 status, Operation<Stream<?>> original) {
		return threadcore$eager(() -> original.call(type, posFilter, pos, radius, status));
	}

	@WrapMethod(method = "getSortedTypesAndPositions")
	private Stream<?> threadcore$getSortedTypesAndPositions(Predicate<class_6880<class_4158>> type,
			Predicate<class_2338> posFilter, class_2338 pos, int radius, class_4153.class_4155 status,
			Operation<Stream<?>> original) {
		// Sorted order survives the copy, because toList keeps encounter order and list.stream()
		// replays it.
		return threadcore$eager(() -> original.call(type, posFilter, pos, radius, status));
	}
}
