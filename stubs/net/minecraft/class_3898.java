// Stand-in for Minecraft 1.20.1's net.minecraft.server.world.ThreadedAnvilChunkStorage (class_3898), host stand-in: only the members Threadcore calls.
package net.minecraft;

import java.util.Map;

public class class_3898 {
    private final class_3204 ticketManager;

    class_3898(Map<Long, class_2818> chunks) { ticketManager = new class_3204(chunks); }

    public class_3204 method_17263() { return ticketManager; } // getTicketManager
}
