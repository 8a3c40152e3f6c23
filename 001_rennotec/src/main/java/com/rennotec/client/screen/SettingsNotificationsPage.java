/*
 * Builds the notifications settings page, with a popup-duration slider first and then one toggle
 * row for each notification category, each with a preview action. Every change is written straight
 * into the shared current preferences object and saved to the client config at once, so there is
 * no separate apply step.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.NotificationPreferences;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;

final class SettingsNotificationsPage {
    private SettingsNotificationsPage() {
    }

    /**
     * Each add call returns the next free y, and y is passed through in order so the rows stack
     * one after another.
     */
    static void build(SettingsScreen screen, int y, int h, int gap) {
        NotificationPreferences prefs = NotificationPreferences.current();
        y = SettingsContentRows.addHeader(screen, y, "Duration");
        y = duration(screen, y, h, gap, "Popup duration",
                "How long all notification popup cards stay visible.",
                () -> prefs.popupDurationSeconds,
                v -> prefs.popupDurationSeconds = v,
                1, 30, 3);
        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Show notifications");
        for (NotificationPreferences.Category category : NotificationPreferences.Category.values()) {
            // The reset default comes from a newly constructed preferences object, so resetting
            // uses the constructor's value for this category.
            y = SettingsRowControls.addToggleRowWithPreview(screen, y, h, gap, category.label(), category.description(),
                    SettingsDefaults.toggle(() -> prefs.enabled(category),
                            new NotificationPreferences().enabled(category)),
                    enabled -> {
                        prefs.setEnabled(category, enabled);
                        WaypointsClient.saveConfig();
                    },
                    () -> NotificationPreview.show(category));
        }
    }

    private static int duration(SettingsScreen screen, int y, int h, int gap, String label, String tip,
                                IntSupplier get, IntConsumer set,
                                int min, int max, int defaultValue) {
        // Each slider move stores the value and saves the config. Values step by 1 from min to
        // max, and 0 would be labelled Default instead of seconds.
        RangedIntSlider slider = new RangedIntSlider(0, 0, 10, h, get, v -> {
            set.accept(v);
            WaypointsClient.saveConfig();
        }, min, max, 1, v -> Component.literal(v == 0 ? "Default" : v + " s"), defaultValue);
        return SettingsContentRows.addSettingRow(screen, y, h, gap, label, tip, slider);
    }
}
