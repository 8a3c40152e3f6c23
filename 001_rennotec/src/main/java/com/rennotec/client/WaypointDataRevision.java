package com.rennotec.client;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Revision counter that is bumped whenever waypoint data is changed externally.
 */
public final class WaypointDataRevision {
    /**
     * Static and atomic, so any thread may bump it; readers compare a saved value with the current
     * one.
     */
    private static final AtomicLong EXTERNAL_REVISION = new AtomicLong();

    private WaypointDataRevision() {}

    public static long externalRevision() {
        return EXTERNAL_REVISION.get();
    }

    public static void markExternalChange() {
        EXTERNAL_REVISION.incrementAndGet();
    }
}
