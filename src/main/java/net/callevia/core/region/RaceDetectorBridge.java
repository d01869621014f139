package net.callevia.core.region;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects the main mod to the {@code rewire} agent's
 * {@code net.callevia.rewire.RaceDetector}: when static state is found touched
 * by two region threads, the calling thread's current entity is demoted to the
 * main thread on the spot.
 *
 * <p>Reflective by necessity: the detector lives in the agent, and when it is
 * absent the whole cost is one class lookup.
 */
public final class RaceDetectorBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/RaceBridge");

    private RaceDetectorBridge() {}

    private static volatile boolean installed = false;
    private static final AtomicLong findings = new AtomicLong();

    public static synchronized void install() {
        if (installed) return;
        try {
            // A null loader means the bootstrap loader, so the detector is found only when the
            // agent placed it there; false leaves its static initializer unrun.
            final Class<?> detector = Class.forName("net.callevia.rewire.RaceDetector",
                    false, null);
            final Class<?> consumer = Class.forName("net.callevia.rewire.RaceDetector$Consumer",
                    false, null);
            // The proxy is defined in the consumer's loader so the interface is visible to it.
            final Object proxy = Proxy.newProxyInstance(
                    consumer.getClassLoader(), new Class<?>[]{consumer},
                    (p, method, args) -> {
                        // Only a one-argument accept is acted on; every other call returns null.
                        if ("accept".equals(method.getName()) && args != null && args.length == 1) {
                            onFinding(String.valueOf(args[0]));
                        }
                        return null;
                    });
            Field f = detector.getField("ON_FINDING");
            // The field is static, so the target is null. installed stays false on any failure, so
            // a later install() retries.
            f.set(null, proxy);
            installed = true;
            LOGGER.info("[Threadcore/RaceBridge] Race detector found and connected. "
                    + "A modded entity whose static state is touched by two region "
                    + "threads will be demoted to the main thread on the spot.");
        } catch (ClassNotFoundException e) {
            LOGGER.debug("[Threadcore/RaceBridge] rewire agent not present; race-driven demotion off.");
        } catch (Throwable t) {
            LOGGER.warn("[Threadcore/RaceBridge] Could not connect to the race detector: {}", t.toString());
        }
    }

    private static void onFinding(final String fieldKey) {
        // Counted before demoting, so findings also counts demotions that throw.
        findings.incrementAndGet();
        RegionEntityProbation.demoteCurrent("touched shared static state across regions: " + fieldKey);
    }

    public static boolean isInstalled() { return installed; }

    public static long findings() { return findings.get(); }
}
