package net.callevia.core.audit;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.class_1277;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1730;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Items leaving a player's inventory or ender chest, with the cause that moved them. The hooks
 * bracket causes on the current thread ({@link #enter}/{@link #exit}, and gameplay consumption with
 * {@link #enterConsuming}/{@link #exitConsuming}); every departure goes to the debug log with its
 * cause, and one with no cause is noted, naming the third-party caller when there is one.
 */
public final class InventoryWatch {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/Audit");

    /** {@code -Dthreadcore.noInventoryWatch} turns the inventory hooks off. */
    public static final boolean DISABLED = Props.getBoolean("noInventoryWatch");

    private static final ThreadLocal<ArrayDeque<String>> CAUSES = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<Consuming>> CONSUMING = ThreadLocal.withInitial(ArrayDeque::new);

    private record Consuming(String how, class_1799 stack, int before) {}

    private InventoryWatch() {}

    private static boolean on() {
        return Audit.ENABLED && !DISABLED;
    }

    public static void enter(String cause) {
        if (on()) CAUSES.get().push(cause);
    }

    public static void exit() {
        if (on()) CAUSES.get().poll();
    }

    /** {@code stack} is being used up by gameplay ({@code how}: durability, used-up). */
    public static void enterConsuming(String how, class_1799 stack) {
        if (on()) CONSUMING.get().push(new Consuming(how, stack, stack.method_7947()));
    }

    public static void exitConsuming(class_1309 entity, class_1799 stack) {
        if (!on()) return;
        Consuming c = CONSUMING.get().poll();
        if (c == null || c.stack != stack || !(entity instanceof class_1657 player)) return;
        int gone = c.before - (stack.method_7960() ? 0 : stack.method_7947());
        if (gone > 0 && LOGGER.isDebugEnabled()) {
            LOGGER.debug("[Threadcore/Audit] {} {}x {} {}", name(player), gone, item(stack), c.how);
        }
    }

    /** A slot set from {@code before} to {@code after}: what of {@code before} is not in {@code after} left. */
    public static void left(class_1657 player, String where, int slot, class_1799 before, class_1799 after) {
        if (before == null || before.method_7960()) return;
        boolean same = after != null && !after.method_7960() && after.method_31574(before.method_7909());
        leftAmount(player, where, slot, before, same ? before.method_7947() - after.method_7947() : before.method_7947());
    }

    /** {@code amount} of {@code stack} leaves slot {@code slot} of {@code where} ("inv", "ender"). */
    public static void leftAmount(class_1657 player, String where, int slot, class_1799 stack, int amount) {
        if (!on() || player == null || stack == null || stack.method_7960() || amount <= 0) return;
        String cause = cause(stack);
        String what = name(player) + " " + where + "[" + slot + "] -" + amount + " " + item(stack);
        if (cause != null) {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("[Threadcore/Audit] {} ({})", what, cause);
            return;
        }
        String who = Audit.thirdPartyCaller();
        Audit.note(what + " left with no known cause" + (who == null ? "" : ", caller " + who));
    }

    /** The player whose ender chest this is, or null for any other inventory. */
    public static class_1657 enderChestOwner(class_1277 inventory) {
        MinecraftServer server = Audit.server();
        if (!(inventory instanceof class_1730) || server == null) return null;
        for (class_3218 world : server.method_3738()) {
            for (class_1657 p : world.method_18456()) {
                if (p.method_7274() == inventory) return p;
            }
        }
        return null;
    }

    /** The open causes on this thread, outermost first, or null if none. */
    static String cause() {
        ArrayDeque<String> causes = CAUSES.get();
        if (causes.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = causes.descendingIterator(); it.hasNext(); ) {
            sb.append(sb.length() == 0 ? "" : " > ").append(it.next());
        }
        return sb.toString();
    }

    /** The cause, counting the consumption of this very stack as one. */
    private static String cause(class_1799 stack) {
        for (Consuming c : CONSUMING.get()) {
            if (c.stack == stack) return c.how;
        }
        return cause();
    }

    static String name(class_1657 player) {
        return player.method_7334().getName();
    }

    static String item(class_1799 stack) {
        return String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
    }
}
