package net.callevia.core.region;

import net.callevia.api.math.ChunkVec;
import net.callevia.api.region.RegionKey;

/**
 * Maps chunks to regions on a fixed grid of {@link #REGION_SIZE} x {@link #REGION_SIZE} chunks.
 */
public final class FixedGridOwnershipResolver {

    /** Chunks per region axis. */
    public static final int REGION_SIZE = 16;

    private FixedGridOwnershipResolver() {}

    /**
     * Resolve the region owning a chunk.
     *
     * @param worldKey mutation world key string
     * @param chunk    target chunk coordinate
     * @return resolved RegionKey
     */
    public static RegionKey resolve(final String worldKey, final ChunkVec chunk) {
        final int rx = Math.floorDiv(chunk.x(), REGION_SIZE);
        final int rz = Math.floorDiv(chunk.z(), REGION_SIZE);
        return RegionKey.of(worldKey + ":" + rx + "," + rz);
    }
}
