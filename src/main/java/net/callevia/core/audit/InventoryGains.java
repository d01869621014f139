package net.callevia.core.audit;

import java.util.ArrayDeque;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Items arriving in a player's inventory or ender chest. An insert is bracketed
 * ({@link #enterInsert}/{@link #exitInsert}); while one is open the slots' growth is summed, and
 * slots that grew by more than the inserted stack gave is a finding. An arrival outside any insert
 * and any {@link InventoryWatch} cause is noted, naming the third-party caller when there is one.
 */
public final class InventoryGains {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/Audit");

    /** {@code -Dthreadcore.noInventoryGains} turns the gain hooks off. */
    public static final boolean DISABLED = Props.getBoolean("noInventoryGains");

    private static final class Insert {
        final class_1799 offered;
        final int count;
        /** Named now: the stack may be empty, and read as air, by the end of the insert. */
        final String item;
        long grown;

        Insert(class_1799 offered) {
            boolean empty = offered == null || offered.method_7960();
            this.offered = offered;
            this.count = empty ? 0 : offered.method_7947();
            this.item = empty ? "nothing" : InventoryWatch.item(offered);
        }
    }

    private static final ThreadLocal<ArrayDeque<Insert>> INSERTS = ThreadLocal.withInitial(ArrayDeque::new);

    private InventoryGains() {}

    /** Whether an insert is open on this thread, so stack count changes are wanted. */
    public static boolean armed() {
        return Audit.ENABLED && !DISABLED && !INSERTS.get().isEmpty();
    }

    public static void enterInsert(class_1799 stack) {
        if (Audit.ENABLED && !DISABLED) INSERTS.get().push(new Insert(stack));
    }

    /** A stack's count changed while armed; growth counts toward the open insert. */
    public static void countChanged(class_1799 stack, int oldCount, int newCount) {
        Insert in = INSERTS.get().peek();
        if (in != null && stack != in.offered && newCount > oldCount) in.grown += newCount - oldCount;
    }

    /** {@code gain} of {@code stack} arrived in slot {@code slot} of {@code where} ("inv", "ender"). */
    public static void arrived(class_1657 player, String where, int slot, class_1799 stack, int gain) {
        if (!Audit.ENABLED || DISABLED || gain <= 0) return;
        Insert in = INSERTS.get().peek();
        if (in != null) {
            in.grown += gain;
            return;
        }
        String what = InventoryWatch.name(player) + " " + where + "[" + slot + "] +" + gain + " "
                + InventoryWatch.item(stack);
        String cause = InventoryWatch.cause();
        if (cause != null) {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("[Threadcore/Audit] {} ({})", what, cause);
            return;
        }
        String who = Audit.thirdPartyCaller();
        Audit.note(what + " arrived with no known cause" + (who == null ? "" : ", caller " + who));
    }

    /** The insert ends with {@code remainder} not taken; the slots may not have grown by more than was taken. */
    public static void exitInsert(class_1657 player, class_1799 remainder) {
        if (!Audit.ENABLED || DISABLED) return;
        Insert in = INSERTS.get().poll();
        if (in == null) return;
        int accepted = in.count - (remainder == null || remainder.method_7960() ? 0 : remainder.method_7947());
        if (in.grown > accepted) {
            Audit.finding("conservation:items:insert-gained-more",
                    InventoryWatch.name(player) + " was offered " + in.count + " " + in.item + ", took " + accepted
                            + " but the slots grew by " + in.grown
                            + (InventoryWatch.cause() == null ? "" : " (" + InventoryWatch.cause() + ")"), true);
        } else if (accepted > 0 && LOGGER.isDebugEnabled()) {
            LOGGER.debug("[Threadcore/Audit] {} took {} {} in an insert ({})", InventoryWatch.name(player), accepted, in.item,
                    InventoryWatch.cause() == null ? "no cause" : InventoryWatch.cause());
        }
    }
}
