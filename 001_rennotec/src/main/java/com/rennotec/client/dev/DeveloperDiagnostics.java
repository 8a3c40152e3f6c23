/*
 * Holds the client flag for showing party timing. A runtime override, which can only be set while
 * DeveloperPreviewState reports enabled, wins over the JVM system property until reset clears it.
 */
package com.rennotec.client.dev;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class DeveloperDiagnostics {
    public static final String PARTY_TIMING_PROPERTY = "rennotec.partyTiming";

    private static volatile Boolean showPartyTiming;

    private DeveloperDiagnostics() {}

    public static boolean showPartyTiming() {
        Boolean override = showPartyTiming;
        // A null override falls back to the system property, which is read again on every call.
        return override != null ? override : Boolean.getBoolean(PARTY_TIMING_PROPERTY);
    }

    public static void setShowPartyTiming(boolean enabled) {
        if (DeveloperPreviewState.enabled()) showPartyTiming = enabled;
    }

    public static void reset() {
        showPartyTiming = null;
    }
}
