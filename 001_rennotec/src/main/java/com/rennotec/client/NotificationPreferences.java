/*
 * Holds the user's notification settings: which categories are hidden and how long popups stay on
 * screen. Callers map a topic string to a Category with categoryForTopic, then ask current() for
 * the live settings and check enabled on them. current() reads the config passed to bind and falls
 * back to built-in defaults when none is bound. Loaded values are repaired by normalize, and
 * durationMillis clamps again, so an unnormalized duration still gives a usable length.
 */
package com.rennotec.client;

import java.util.HashSet;
import java.util.Set;

/** User control over notification categories and popup duration. */
public final class NotificationPreferences {
    public static final int DEFAULT_POPUP_DURATION_SECONDS = 3;
    public static final int MAX_POPUP_DURATION_SECONDS = 30;

    public enum Category {
        BACKEND("wBackend", "Connection loss, reconnection, and retry exhaustion."),
        PARTY("Party notifications", "Party disbanding and members unable to join your Party Folder."),
        WAYPOINT_RECEIVED("Received waypoints", "Waypoints delivered by another player."),
        INVITATIONS("Sharing invitations", "Waypoint, shared-folder, and party invitations, including request summaries."),
        PRESET_INVITATIONS(
                "Preset invitations",
                "A sound and popup when someone sends a preset. Invitations stay in Settings for two minutes."
        ),
        SHARED_FOLDER_SYNC("Shared folder sync", "Folder size limits and synchronization paused to preserve local edits."),
        SERVER_RESTRICTIONS("Server restrictions", "Features restricted or disabled by the server.");

        private final String label;
        private final String description;

        Category(String label, String description) {
            this.label = label;
            this.description = description;
        }

        public String label() {
            return label;
        }

        public String description() {
            return description;
        }
    }

    public int popupDurationSeconds = DEFAULT_POPUP_DURATION_SECONDS;
    /**
     * Only disabled categories are stored, so any category not in the set is shown.
     */
    public Set<Category> hiddenCategories = new HashSet<>();

    /**
     * Fallback returned by current whenever no config, or no preferences object, is bound; it is
     * one shared instance.
     */
    private static final NotificationPreferences DEFAULTS = new NotificationPreferences();

    /**
     * Volatile, so a config bound on one thread is visible to readers on others.
     */
    private static volatile ModConfig activeConfig;

    public static void bind(ModConfig config) {
        activeConfig = config;
    }

    /** Returns the bound config's live preferences, or defaults when none are bound. */
    public static NotificationPreferences current() {
        ModConfig config = activeConfig;
        return config != null && config.notificationPreferences != null
                ? config.notificationPreferences
                : DEFAULTS;
    }

    public boolean enabled(Category category) {
        // A null category (an unknown topic from categoryForTopic) and a null set both count as
        // enabled.
        return category == null || hiddenCategories == null || !hiddenCategories.contains(category);
    }

    public void setEnabled(Category category, boolean enabled) {
        if (hiddenCategories == null) {
            hiddenCategories = new HashSet<>();
        }
        if (enabled) {
            hiddenCategories.remove(category);
        } else {
            hiddenCategories.add(category);
        }
    }

    /** Clamps the popup duration and repairs the hidden category set. */
    public void normalize() {
        popupDurationSeconds = clampPopupSeconds(popupDurationSeconds);
        if (hiddenCategories == null) {
            hiddenCategories = new HashSet<>();
        }
        // A HashSet accepts a null element; removing it leaves only real categories.
        hiddenCategories.remove(null);
    }

    public long durationMillis() {
        // Multiplying by 1_000L makes the product a long; with clamping, 0 gives 1000 ms and 45
        // gives 30000 ms.
        return clampPopupSeconds(popupDurationSeconds) * 1_000L;
    }

    public static Category categoryForTopic(String topic) {
        // A null topic throws NullPointerException in a String switch; an unrecognised topic
        // returns null.
        return switch (topic) {
            case "connection", "backend" -> Category.BACKEND;
            case "party" -> Category.PARTY;
            case "delivery" -> Category.WAYPOINT_RECEIVED;
            case "invitations" -> Category.INVITATIONS;
            case "preset-invitations" -> Category.PRESET_INVITATIONS;
            case "folder-sync" -> Category.SHARED_FOLDER_SYNC;
            case "restrictions" -> Category.SERVER_RESTRICTIONS;
            default -> null;
        };
    }

    private static int clampPopupSeconds(int value) {
        // Keeps the value within 1 to MAX_POPUP_DURATION_SECONDS inclusive.
        return Math.max(1, Math.min(MAX_POPUP_DURATION_SECONDS, value));
    }
}
