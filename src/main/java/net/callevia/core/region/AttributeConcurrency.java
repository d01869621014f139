package net.callevia.core.region;

import net.callevia.api.config.Props;

/**
 * Switch for the entity attribute concurrency guard.
 */
public final class AttributeConcurrency {

    /** Default: on. The {@code noAttributeGuard} property disables it. */
    public static final boolean ENABLED = !Props.getBoolean("noAttributeGuard");

    private AttributeConcurrency() {}
}
