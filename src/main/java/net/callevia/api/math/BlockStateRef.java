package net.callevia.api.math;

/** An opaque block state: the host's state object plus a readable name, for API users without Minecraft types. */
public final class BlockStateRef {

    private final Object handle;
    private final String name;

    private BlockStateRef(Object handle, String name) {
        this.handle = handle;
        this.name = name;
    }

    public static BlockStateRef wrap(Object handle, String name) {
        if (handle == null) throw new IllegalArgumentException("block state handle is null");
        return new BlockStateRef(handle, name);
    }

    /** The wrapped host block state. */
    public Object handle() {
        return handle;
    }

    @Override
    public String toString() {
        return name != null ? name : String.valueOf(handle);
    }
}
