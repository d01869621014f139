package net.callevia.core.region;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Carries a per-instance {@link ReentrantLock} used to serialize POI access
 * across region threads.
 */
public interface PoiLockHolder {

    /**
     * Default: on. {@code -Dthreadcore.unsafeNoPoiLock=true} to disable.
     */
    boolean ENABLED = !Boolean.getBoolean("threadcore.unsafeNoPoiLock");

    ReentrantLock threadcore$poiLock();
}
