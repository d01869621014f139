package net.callevia.api.math;

/** A block position. */
public record BlockVec(int x, int y, int z) {

    public static BlockVec of(int x, int y, int z) {
        return new BlockVec(x, y, z);
    }

    /** The chunk holding this block (floor division by 16, so negative coordinates work). */
    public ChunkVec toChunk() {
        return ChunkVec.of(x >> 4, z >> 4);
    }
}
