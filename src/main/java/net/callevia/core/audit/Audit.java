package net.callevia.core.audit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.callevia.api.config.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The conservation audit's switch and its log: findings (something that should not happen) and
 *  notes (worth knowing), with the server and stack helpers the hooks share. */
public final class Audit {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/Audit");

    /** {@code -Dthreadcore.audit}; item tracing ({@code auditTraceItems}) needs the ledger, so it
     *  turns the audit on too. */
    public static final boolean ENABLED = Props.getBoolean("audit") || Props.getBoolean("auditTraceItems");

    /** Findings logged in full per kind; after that, every {@link #EVERY}th. */
    private static final long LOGGED_PER_KIND = 20;
    private static final long EVERY = 1000;
    private static final int MAX_FRAMES = 40;

    private static final Map<String, AtomicLong> FINDINGS = new ConcurrentHashMap<>();

    /** Set by {@link AuditHooks} when the server starts. */
    static volatile MinecraftServer current;

    private Audit() {}

    /** The running server, or null before it starts. */
    public static MinecraftServer server() {
        return current;
    }

    /** Something that should not happen, of the given kind; with the stack here when asked. */
    public static void finding(String kind, String detail, boolean withStack) {
        long n = FINDINGS.computeIfAbsent(kind, k -> new AtomicLong()).incrementAndGet();
        if (n > LOGGED_PER_KIND && n % EVERY != 0) return;
        String more = n == LOGGED_PER_KIND ? " (further findings of this kind: every " + EVERY + "th)" : "";
        if (withStack) {
            LOGGER.warn("[Threadcore/Audit] FINDING {} #{}: {}{}{}{}", kind, n, detail, more,
                    System.lineSeparator(), stackHere());
        } else {
            LOGGER.warn("[Threadcore/Audit] FINDING {} #{}: {}{}", kind, n, detail, more);
        }
    }

    public static void note(String text) {
        LOGGER.info("[Threadcore/Audit] {}", text);
    }

    /** Tripwire: {@code what} is happening on a thread other than the server thread. */
    public static void offMain(String what) {
        if (!ENABLED) return;
        MinecraftServer s = current;
        if (s == null || s.method_18854()) return;
        finding("off-main:" + what, what + " on " + Thread.currentThread().getName(), true);
    }

    /** The caller's stack, one frame a line, without the audit's own frames. */
    public static String stackHere() {
        return StackWalker.getInstance().walk(frames -> frames
                .dropWhile(f -> f.getClassName().startsWith(Audit.class.getPackageName() + "."))
                .limit(MAX_FRAMES)
                .map(f -> "\tat " + f.toStackTraceElement())
                .collect(Collectors.joining(System.lineSeparator())));
    }

    /** The nearest caller that is neither the host, a library nor Threadcore: a mod's mixin
     *  handler (named by its mod id) or a mod's class; null if there is none. */
    public static String thirdPartyCaller() {
        return StackWalker.getInstance().walk(frames -> frames
                .map(f -> {
                    String m = f.getMethodName();
                    if (m.startsWith("lambda$")) m = m.substring(7);
                    // Mixin handlers merged into host classes: handler$xxx$modid$name
                    String[] parts = m.split("\\$");
                    if (parts.length >= 4 && !parts[2].equals("threadcore")) return parts[2];
                    String c = f.getClassName();
                    for (String p : HOST) {
                        if (c.startsWith(p)) return null;
                    }
                    return c;
                })
                .filter(w -> w != null)
                .findFirst()
                .orElse(null));
    }

    private static final String[] HOST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "net.minecraft.", "com.mojang.",
        "net.fabricmc.", "org.spongepowered.", "com.llamalad7.", "net.callevia.", "it.unimi.",
        "org.slf4j.", "org.apache.", "io.netty.", "com.google.", "org.objectweb."
    };
}
