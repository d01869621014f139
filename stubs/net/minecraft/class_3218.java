// Stand-in for Minecraft 1.20.1's net.minecraft.server.world.ServerWorld (class_3218), host stand-in: only the members Threadcore calls.
// Holds its server, its entities (an EntityList) and its chunk manager; implements Threadcore's ServerWorld accessors/invokers,
// as Mixin adds them at run time.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.callevia.core.mixin.ServerWorldEntityListAccessor;
import net.callevia.core.mixin.ServerWorldIdleAccessor;
import net.callevia.core.mixin.ServerWorldLightningPosAccessor;
import net.callevia.core.mixin.ServerWorldSpawnCancelInvoker;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements ServerWorldSpawnCancelInvoker, ServerWorldIdleAccessor,
        ServerWorldEntityListAccessor, ServerWorldLightningPosAccessor {
    private final MinecraftServer server;
    private final class_3215 chunkManager = new class_3215(this);
    private final class_5574 entityList = new class_5574();
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** Host side: a world named {@code id} (e.g. minecraft:overworld); give it to MinecraftServer.addWorld. */
    public class_3218(MinecraftServer server, class_2960 id) {
        super(new class_5321<>(id));
        this.server = server;
    }

    public MinecraftServer method_8503() { return server; }      // getServer
    public class_3215 method_14178() { return chunkManager; }    // getChunkManager
    public Iterable<class_1297> method_27909() { return entityList.values(); } // iterateEntities
    @Override public List<class_3222> method_18456() { return players; }
    public LongSet method_17984() { return LongSets.EMPTY_SET; } // getForcedChunks: none here

    @Override public class_2818 method_8497(int x, int z) { return chunkManager.chunks.get(class_1923.method_8331(x, z)); }

    @Override public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entityList.values()) {
            if (type.isInstance(e) && e.method_5829().method_994(box) && predicate.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** tickEntity */
    public void method_18762(class_1297 entity) { entity.method_5773(); }

    /** spawnEntity: tracks the entity in this world, with its change listener. */
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entityList.method_31793(entity)) return false;
        entity.changeListener = new class_5579.Listener(this, entity);
        entityList.add(entity);
        if (entity instanceof class_3222 player) players.add(player);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** The change listener's remove: the entity leaves this world. */
    void untrack(class_1297 entity) {
        entityList.remove(entity);
        if (entity instanceof class_3222 player) players.remove(player);
    }

    /** Host side: loads (creates and stores) the chunk at x, z, or returns the one already loaded. */
    public class_2818 loadChunk(int x, int z) {
        return chunkManager.chunks.computeIfAbsent(class_1923.method_8331(x, z), k -> new class_2818(this, new class_1923(x, z)));
    }

    @Override public boolean threadcore$shouldCancelSpawn(class_1297 entity) { return false; }
    @Override public int threadcore$idleTimeout() { return 0; } // the host world is never idled here
    @Override public class_5574 threadcore$getEntityList() { return entityList; }
    @Override public class_2338 threadcore_getLightningPos(class_2338 pos) { return null; }
}
