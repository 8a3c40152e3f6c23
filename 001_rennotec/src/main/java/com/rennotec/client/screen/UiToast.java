/*
 * Keeps a small, process-wide set of timed status notices, one per topic, for the client overlay
 * to draw. Posting to a topic replaces that topic's earlier notice and makes it the newest. The
 * set never holds more than four notices, and expired ones are pruned whenever a notice is posted
 * or the list is read. All access to the shared map goes through static synchronized methods.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record UiToast(
        String title,
        String text,
        Level level,
        Icon icon,
        long postedAtMs,
        long lifetimeMs) {

    public static final long GOOD_LIFETIME_MS = 4_000L;
    public static final long WARN_LIFETIME_MS = 7_000L;
    public static final long BAD_LIFETIME_MS = 20_000L;

    private static final int MAX_NOTICES = 4;

    @Environment(EnvType.CLIENT)
    public enum Level {
        GOOD,
        WARN,
        BAD
    }

    @Environment(EnvType.CLIENT)
    public enum Icon {
        INFO("invite_info"),
        INVITATION("invitation"),
        WAYPOINT("nav_waypoints"),
        FOLDER("folder_closed"),
        RESTRICTION("lock"),
        PARTY("disband16"),
        CONNECTION("link");

        private final String asset;

        Icon(String asset) {
            this.asset = "textures/gui/icons/" + asset + ".png";
        }

        public String asset() {
            return asset;
        }
    }

    /**
     * Insertion-ordered, so the first key is the oldest surviving post; the cap loop in post and
     * the newest-first reversal in visible both rely on that.
     */
    private static final Map<String, UiToast> NOTICES = new LinkedHashMap<>();

    public static void post(String text, Level level, long nowMs) {
        post("status", "rennoTec", text, level, Icon.INFO, nowMs);
    }

    public static synchronized void post(
            String topic,
            String title,
            String text,
            Level level,
            Icon icon,
            long nowMs) {

        // Blank topics or texts are dropped silently; level must be non-null because lifetimeFor
        // switches on it, and a switch on null throws.
        if (topic == null || topic.isBlank() || text == null || text.isBlank()) {
            return;
        }

        prune(nowMs);
        // Removing first matters: put on an existing key keeps its old insertion position, so a
        // re-posted topic would not count as newest.
        NOTICES.remove(topic);
        NOTICES.put(topic, new UiToast(
                title == null ? "" : title,
                text,
                level,
                icon == null ? Icon.INFO : icon,
                nowMs,
                lifetimeFor(level)));

        // With four live topics, posting a fifth evicts the earliest inserted one.
        while (NOTICES.size() > MAX_NOTICES) {
            NOTICES.remove(NOTICES.keySet().iterator().next());
        }
    }

    /**
     * Shows a sample notice from the settings. All previews share one topic, so a new preview
     * replaces the last one instead of stacking.
     */
    public static void preview(String title, String text, Level level, Icon icon, long nowMs) {
        post("preview", title, text, level, icon, nowMs);
    }

    private static long lifetimeFor(Level level) {
        return switch (level) {
            case GOOD -> GOOD_LIFETIME_MS;
            case WARN -> WARN_LIFETIME_MS;
            case BAD -> BAD_LIFETIME_MS;
        };
    }

    public static synchronized List<UiToast> visible(long nowMs) {
        prune(nowMs);
        var result = new ArrayList<>(NOTICES.values());
        Collections.reverse(result);
        return List.copyOf(result);
    }

    public static UiToast current(long nowMs) {
        var visible = visible(nowMs);
        return visible.isEmpty() ? null : visible.get(0);
    }

    public static synchronized void clear(String topic) {
        NOTICES.remove(topic);
    }

    public static synchronized void clear() {
        NOTICES.clear();
    }

    private static void prune(long nowMs) {
        NOTICES.values().removeIf(toast -> toast.expired(nowMs));
    }

    /**
     * A GOOD notice posted at 1000 ms expires at exactly 5000 ms.
     */
    public boolean expired(long nowMs) {
        return nowMs - postedAtMs >= lifetimeMs;
    }

    /**
     * Elapsed fraction of the lifetime, clamped to 0..1: posted at 1000 with a 4000 ms lifetime,
     * at 3000 it returns 0.5. A non-positive lifetime reads as fully elapsed.
     */
    public float progress(long nowMs) {
        if (lifetimeMs <= 0L) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, (nowMs - postedAtMs) / (float) lifetimeMs));
    }
}
