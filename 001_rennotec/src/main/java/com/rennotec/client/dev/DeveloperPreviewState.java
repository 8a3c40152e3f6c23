/*
 * Holds session-only developer preview values in static fields and formats the labels for the
 * free-access button. Setters write unconditionally, but each getter returns null unless the
 * rennotec.devCommands system property is true, so stored values are hidden whenever the property
 * is off. reset returns all three values to that null state.
 */
package com.rennotec.client.dev;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Guarded, in-memory preview state. */
public final class DeveloperPreviewState {
    /** Membership tier the sharing screens preview; backend access is unchanged. */
    public enum MembershipPreview { FREE, TIER1, TIER2, TIER3 }

    public static final String ENABLE_PROPERTY = "rennotec.devCommands";
    public static final String FREE_TITLE = "Power this party for free";
    private static LocalDate freeUntil;
    private static Boolean trialPreview;
    private static MembershipPreview membershipPreview;
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("MMM d, uuuu", Locale.ENGLISH);

    private DeveloperPreviewState() {}

    public static boolean enabled() {
        // Boolean.getBoolean reads the system property on every call. It is true only for the text
        // "true", ignoring case; a missing property or any other value gives false.
        return Boolean.getBoolean(ENABLE_PROPERTY);
    }

    public static LocalDate freeUntil() {
        // Returning null when disabled makes callers treat the free preview as off, even if a date
        // was stored earlier.
        return enabled() ? freeUntil : null;
    }

    /**
     * Changed by the dev commands and the developer settings page; it lives in memory and is lost
     * on restart.
     */
    public static void setFreeUntil(LocalDate value) {
        freeUntil = value;
    }

    public static Boolean trialPreview() {
        return enabled() ? trialPreview : null;
    }

    public static void setTrialPreview(Boolean value) {
        trialPreview = value;
    }

    /** Null previews the real account. */
    public static MembershipPreview membershipPreview() {
        return enabled() ? membershipPreview : null;
    }

    public static boolean membershipPreviewActive() {
        // True only when previews are enabled and a tier has been set.
        return membershipPreview() != null;
    }

    public static void setMembershipPreview(MembershipPreview value) {
        membershipPreview = value;
    }

    /** Clears every preview. */
    public static void reset() {
        freeUntil = null;
        trialPreview = null;
        membershipPreview = null;
    }

    public static String buttonLabel(LocalDate date) {
        // A null date produces the promotion wording. Otherwise DISPLAY formats the date in
        // English as an abbreviated month, an unpadded day and the year.
        return FREE_TITLE + " [" + (date == null ? "available during the current promotion"
            : "available until " + DISPLAY.format(date)) + "]";
    }

    public static String expiryLabel(LocalDate date) {
        return date == null
            ? "Available during the current promotion"
            : "Available until " + DISPLAY.format(date);
    }
}
