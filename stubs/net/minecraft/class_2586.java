// Stand-in for Minecraft 1.20.1's net.minecraft.block.entity.BlockEntity (class_2586), host stand-in: position and removed flag,
// plus a host-side tick() that the chunk's ticker calls and that counts ticks and notes the ticking thread.
package net.minecraft;

public class class_2586 {
    private final class_2338 pos;
    private volatile boolean removed;
    private volatile int ticks;
    private volatile String lastTickThread;

    public class_2586(class_2338 pos, class_2680 state) { this.pos = pos; }

    public class_2338 method_11016() { return pos; }  // getPos
    public boolean method_11015() { return removed; } // isRemoved
    public void method_11012() { removed = true; }    // markRemoved

    /** Host side: one tick of this block entity. */
    public void tick() { ticks++; lastTickThread = Thread.currentThread().getName(); }
    /** Host side: ticks run so far, and the name of the thread that ran the last one (null before any). */
    public int tickCount() { return ticks; }
    public String lastTickThread() { return lastTickThread; }
}
