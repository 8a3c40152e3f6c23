/*
 * Keeps two feature bitmasks, one set from the server's policy payload and one from developer
 * restrictions, and answers feature checks against their union. Each change passes the previous
 * combined mask to notifyListeners, which informs ServerPolicyFeedback and then every registered
 * listener. apply always notifies, while the reset and developer methods notify only when their
 * own mask changes.
 */
package com.rennotec.client;

import com.rennotec.WaypointsMod;
import com.rennotec.protocol.WaypointsFeature;
import com.rennotec.protocol.WaypointsPolicyPayload;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the server's bitmask of disabled features; 0 allows everything. Restrictions set from the
 * developer page add to the server's, for local testing, until they are reset.
 */
public final class ServerFeaturePolicy {
    /**
     * Copy-on-write lets listeners be added while a notification iterates, and addIfAbsent drops a
     * listener that is already registered.
     */
    private static final CopyOnWriteArrayList<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile int disabledMask;
    private static volatile int developerDisabledMask;

    private ServerFeaturePolicy() {
    }

    /**
     * Returns false and keeps the current mask when the payload is null, invalid or not protocol
     * version 1. An accepted payload replaces the server mask outright rather than merging it, and
     * notifies listeners even when the mask is unchanged.
     */
    public static boolean apply(WaypointsPolicyPayload payload) {
        if (payload == null || !payload.valid()) {
            WaypointsMod.LOGGER.warn("Ignoring malformed rennotec:policy payload");
            return false;
        }
        if (payload.protocolVersion() != 1) {
            WaypointsMod.LOGGER.warn(
                    "Ignoring unsupported rennotec:policy protocol version {} (supported={})",
                    payload.protocolVersion(),
                    1
            );
            return false;
        }
        int previous = disabledMask();
        disabledMask = payload.disabledMask();
        WaypointsMod.LOGGER.info("Applied server rennoTec policy: disabledMask={}", disabledMask);
        notifyListeners(previous);
        return true;
    }

    /**
     * Clears only the server mask; developer restrictions stay in effect.
     */
    public static void reset() {
        boolean changed = disabledMask != 0;
        int previous = disabledMask();
        disabledMask = 0;
        if (changed) {
            notifyListeners(previous);
        }
    }

    public static boolean allows(WaypointsFeature feature) {
        if (feature == null) {
            return false;
        }
        // Reads the volatile fields once so both checks see the same mask. The ENTIRE_MOD bit
        // disables every feature.
        int mask = disabledMask();
        // Example: with mask 0b0100, a feature whose mask is 0b0010 is allowed and one whose mask
        // is 0b0100 is not.
        return (mask & WaypointsFeature.ENTIRE_MOD.mask()) == 0 && (mask & feature.mask()) == 0;
    }

    public static boolean allowsMod() {
        return allows(WaypointsFeature.ENTIRE_MOD);
    }

    /**
     * True only when sign modifications are allowed and the config turns the sign popup off; a
     * null config gives false.
     */
    public static boolean suppressesSignEditor(ModConfig config) {
        return allows(WaypointsFeature.SIGN_MODIFICATIONS) && config != null && !config.signGuiPopup;
    }

    /** The server's restrictions together with the developer's. */
    public static int disabledMask() {
        return disabledMask | developerDisabledMask;
    }

    public static int developerDisabledMask() {
        return developerDisabledMask;
    }

    /**
     * A null or FALSE restriction clears the bit and TRUE sets it. Example: developer mask 0b0101
     * with a feature mask of 0b0010 gives 0b0111 when restricted and 0b0101 when not. The combined
     * mask is captured before the write, so feedback sees the before and after values.
     */
    public static void setDeveloperRestriction(WaypointsFeature feature, Boolean restricted) {
        if (feature == null) {
            return;
        }
        int previous = developerDisabledMask;
        int previousMask = disabledMask();
        developerDisabledMask = Boolean.TRUE.equals(restricted) ? previous | feature.mask() : previous & ~feature.mask();
        if (developerDisabledMask != previous) {
            notifyListeners(previousMask);
        }
    }

    public static void resetDeveloperRestrictions() {
        boolean changed = developerDisabledMask != 0;
        int previous = disabledMask();
        developerDisabledMask = 0;
        if (changed) {
            notifyListeners(previous);
        }
    }

    public static void addListener(Runnable listener) {
        if (listener != null) {
            LISTENERS.addIfAbsent(listener);
        }
    }

    /**
     * The restrictions notice follows the change first. A throwing listener is logged and the
     * rest still run.
     */
    private static void notifyListeners(int previousMask) {
        ServerPolicyFeedback.policyChanged(previousMask, disabledMask());
        for (Runnable listener : LISTENERS) {
            try {
                listener.run();
            } catch (RuntimeException exception) {
                WaypointsMod.LOGGER.warn("rennoTec policy listener failed", exception);
            }
        }
    }
}
