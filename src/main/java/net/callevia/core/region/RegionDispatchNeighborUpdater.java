package net.callevia.core.region;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_7164;
import net.minecraft.class_7165;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;

/**
 * Routes {@link class_7165} (NeighborUpdater) calls by thread.
 *
 * <p>Region-worker threads each get their own {@code class_7164} for the
 * world; every other thread uses the global updater.
 *
 * <p>The choice is made at call time, not at construction time.
 */
public final class RegionDispatchNeighborUpdater implements class_7165 {

    private final class_7165 global;
    private final ThreadLocal<class_7165> regionLocal;

    public RegionDispatchNeighborUpdater(class_1937 world,
                                         class_7165 global) {
        this.global = global;
        this.regionLocal = ThreadLocal.withInitial(() -> new class_7164(world));
    }

    private class_7165 pick() {
        return ThreadContext.current() == ThreadDomain.REGION ? regionLocal.get() : global;
    }

    @Override
    public void method_42392(class_2350 direction, class_2680 neighborState, class_2338 pos, class_2338 neighborPos, int flags, int maxUpdateDepth) {
        pick().method_42392(direction, neighborState, pos, neighborPos, flags, maxUpdateDepth);
    }

    @Override
    public void method_41704(class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos) {
        pick().method_41704(pos, sourceBlock, sourcePos);
    }

    @Override
    public void method_41703(class_2680 state, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify) {
        pick().method_41703(state, pos, sourceBlock, sourcePos, notify);
    }
}
