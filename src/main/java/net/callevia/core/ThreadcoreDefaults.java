package net.callevia.core;

import java.util.HashSet;
import java.util.Set;

import net.callevia.api.config.Props;
import net.callevia.core.compat.ModCompat;
import net.callevia.core.region.RegionBlockChangeQueue;
import net.callevia.core.region.RegionBlockEntityTick;
import net.callevia.core.region.RegionEntityIndexQueue;
import net.callevia.core.region.RegionEntityQuerySnapshot;
import net.callevia.core.region.RegionEntityRegistry;
import net.callevia.core.region.RegionEntityTick;
import net.callevia.core.region.RegionScheduledTickQueue;
import net.callevia.core.region.RegionWorldEditQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arms the default region-offload subsystems at startup.
 *
 * <p>Passing {@code -Dthreadcore.noOffload=true} turns all of this off. The {@code only}
 * property (comma-separated, e.g. {@code entityRegistry}) arms ONLY the listed subsystems, as a
 * diagnostic; that configuration is logged loudly.</p>
 */
public final class ThreadcoreDefaults {

    private static final Logger LOGGER = LoggerFactory.getLogger("threadcore/Defaults");

    private static final String OPT_OUT = "threadcore.noOffload";

    /**
     * Comma-separated subsystem bisect filter; when set, ONLY the named subsystems are armed.
     * Recognized names: entityRegistry, entityQuery, entityIndex, entityTick, worldEdit,
     * blockChange, blockEntity, scheduledTick. {@code null} when unset.
     */
    private static final Set<String> ONLY = parseOnly();

    private static Set<String> parseOnly() {
        String v = Props.get("only", null);
        if (v == null || v.isBlank()) return null;
        Set<String> out = new HashSet<>();
        for (String s : v.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** Subsystem gate: armed iff the filter is unset or lists this name. */
    private static boolean on(String subsystem) {
        return ONLY == null || ONLY.contains(subsystem);
    }

    private ThreadcoreDefaults() {}

    /**
     * Arms the default subsystems unless the operator opted out or mod compatibility forbids it.
     */
    public static void applyIfAllowed() {
        if (Boolean.getBoolean(OPT_OUT)) {
            LOGGER.info("[Threadcore] Offload disabled by -D{}=true — running vanilla tick behaviour.", OPT_OUT);
            return;
        }
        if (!ModCompat.allowOffload("default region offload")) return;

        // Subsystem-gated by the "only" filter (unset = all on).
        RegionEntityRegistry.ENABLED = on("entityRegistry");
        RegionEntityQuerySnapshot.ENABLED = on("entityQuery");
        RegionEntityIndexQueue.ENABLED = on("entityIndex");
        RegionEntityTick.ENABLED = on("entityTick");
        RegionWorldEditQueue.ENABLED = on("worldEdit");
        RegionBlockChangeQueue.ENABLED = on("blockChange");
        RegionBlockEntityTick.ENABLED = on("blockEntity");
        RegionScheduledTickQueue.ENABLED = on("scheduledTick");
        if (ONLY != null) {
            LOGGER.warn("[Threadcore] BISECT MODE: -Dthreadcore.only={} -- only the named subsystems are armed. This is a diagnostic configuration and is NOT safe to run a world on: the deferral queues exist to make entity offload survivable, and arming them apart from each other is exactly the combination that produced the original crashes.",
                String.join(",", ONLY));
        }
        LOGGER.info("[Threadcore] Region offload ENABLED by default: entities + block entities (safety-classified) + scheduled-tick deferral. Per-region entity cap = {}.",
            RegionEntityTick.MAX_OFFLOAD_PER_REGION);
        LOGGER.info("[Threadcore] Still OFF by design: owned-chunk tick suppression (would stop ice/snow and lightning in owned chunks — ISSUE-2; it does NOT affect mob spawning, see ISSUE-26) and region random ticks (experimental). Disable everything with -D{}=true.", OPT_OUT);
    }
}
