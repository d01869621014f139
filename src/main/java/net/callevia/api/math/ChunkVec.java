/*
 * Chunk coordinates as an immutable value, equal by x and z.
 */
package net.callevia.api.math;

/** A chunk position. */
public record ChunkVec(int x, int z) {

    public static ChunkVec of(int x, int z) {
        return new ChunkVec(x, z);
    }
}
