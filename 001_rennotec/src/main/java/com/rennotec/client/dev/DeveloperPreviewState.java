package com.rennotec.client.dev;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Guarded, in-memory preview state. */
public final class DeveloperPreviewState {
    public static final String ENABLE_PROPERTY = "rennotec.devCommands";
    public static final String FREE_TITLE = "Power this party for free";
    private static LocalDate freeUntil;
    private static Boolean trialPreview;
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("MMM d, uuuu", Locale.ENGLISH);

    private DeveloperPreviewState() {}

    /**
     * Read on every call, so clearing the property hides stored values without erasing them, and
     * setting it again brings them back.
     */
    public static boolean enabled() {
        return Boolean.getBoolean(ENABLE_PROPERTY);
    }

    public static LocalDate freeUntil() {
        return enabled() ? freeUntil : null;
    }

    /**
     * Package-private, so only the dev commands change this state; it lives in memory and is lost
     * on restart.
     */
    static void setFreeUntil(LocalDate value) {
        freeUntil = value;
    }

    public static Boolean trialPreview() {
        return enabled() ? trialPreview : null;
    }

    static void setTrialPreview(Boolean value) {
        trialPreview = value;
    }

    /**
     * For 2026-10-31 this gives "Power this party for free [available until Oct 31, 2026]".
     */
    public static String buttonLabel(LocalDate date) {
        return FREE_TITLE + " [" + (date == null ? "available during the current promotion"
            : "available until " + DISPLAY.format(date)) + "]";
    }

    public static String expiryLabel(LocalDate date) {
        return date == null
            ? "Available during the current promotion"
            : "Available until " + DISPLAY.format(date);
    }
}
