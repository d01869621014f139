/*
 * Static helpers copy coordinates between the API's block and chunk vectors and the game's
 * position types, and wrap or unwrap game block states as references that keep the state as their
 * handle.
 */
package net.callevia.core.bridge;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.callevia.api.math.BlockStateRef;
import net.callevia.api.math.BlockVec;
import net.callevia.api.math.ChunkVec;

/**
 * Conversion helpers between standard Minecraft positional types and Threadcore's
 * pure Java {@link BlockVec}/{@link ChunkVec}/{@link BlockStateRef} types.
 */
public final class BlockVecBridge {

    private BlockVecBridge() {}

    public static class_2338 toMC(BlockVec vec) {
        return new class_2338(vec.x(), vec.y(), vec.z());
    }

    public static BlockVec fromMC(class_2338 pos) {
        return BlockVec.of(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public static class_1923 chunkToMC(ChunkVec vec) {
        return new class_1923(vec.x(), vec.z());
    }

    public static ChunkVec chunkFromMC(class_1923 chunkPos) {
        return ChunkVec.of(chunkPos.field_9181, chunkPos.field_9180);
    }

    public static BlockStateRef wrapState(class_2680 state) {
        // The ref stores the state itself as its handle, paired with the string form of
        // method_26204's result.
        return BlockStateRef.wrap(state, state.method_26204().toString());
    }

    public static class_2680 unwrapState(BlockStateRef ref) {
        // The cast throws ClassCastException if the handle is not a class_2680.
        return (class_2680) ref.handle();
    }
}
