// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer, host stand-in: its worlds, tick counter and server
// thread (the thread that creates it), its task queue, and the host-side helpers the example server drives it with.
package net.minecraft.server;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.minecraft.class_3218;

public class MinecraftServer implements Executor {
    private final List<class_3218> worlds = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private volatile int ticks;

    public Iterable<class_3218> method_3738() { return worlds; }                         // getWorlds
    public int method_3780() { return ticks; }                                           // getTicks
    public boolean method_18854() { return Thread.currentThread() == serverThread; }     // isOnThread

    /** Runs the task now on the server thread, otherwise queues it for {@link #runTasks}. */
    @Override public void execute(Runnable task) {
        if (method_18854()) task.run(); else tasks.add(task);
    }

    /** Host side: adds a world to this server and returns it. */
    public class_3218 addWorld(class_3218 world) { worlds.add(world); return world; }

    /** Host side: advances the tick counter, returns the new tick. */
    public int advanceTick() { return ++ticks; }

    /** Host side: runs the tasks other threads queued, returns how many ran. */
    public int runTasks() {
        int n = 0;
        for (Runnable r; (r = tasks.poll()) != null; n++) r.run();
        return n;
    }
}
