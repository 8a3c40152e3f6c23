/*
 * Adds the "Properties" section of the special-stylist settings: a death-only slider for the death
 * waypoint limit, and a delete-on-arrival toggle bound to the config default of the kind being
 * edited. Each control reads the config through a supplier, and each change writes it back and
 * saves at once. The returned y lies below the last row, so the caller can stack more rows under
 * it.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;

import net.minecraft.network.chat.Component;

final class SettingsSpecialStylistPropertyControls {
    private SettingsSpecialStylistPropertyControls() {
    }

    static int addControls(SettingsScreen screen, int y, int rowH, int rowGap) {
        // Leaves an 8-pixel gap above the section header.
        y += 8;
        y = screen.composerAddSectionHeader(y, "Properties");

        if (screen.specialStylistKind == HopliteAppearanceScreen.Kind.DEATH) {
            // The slider covers 1 to 32 in steps of 1 with 8 as its default; a missing config also
            // reads as 8.
            y = screen.composerAddControlRow(
                y,
                rowH,
                rowGap,
                "Max limit",
                null,
                new UiIntSlider(0, 0, 10, rowH,
                    () -> {
                        ModConfig c = WaypointsClient.getConfig();
                        return c != null ? c.deathWaypointLimit : 8;
                    },
                    v -> {
                        ModConfig c = WaypointsClient.getConfig();
                        if (c == null) return;
                        c.deathWaypointLimit = v;
                        WaypointsClient.saveConfig();
                        // Runs after the save, so the new limit is already in the config when it
                        // is applied.
                        WaypointsClient.enforceDeathWaypointLimitNow();
                    },
                    1,
                    32,
                    1,
                    v -> Component.literal(Integer.toString(v)),
                    8
                )
            );
        }

        y = screen.composerAddControlRow(
            y,
            rowH,
            rowGap,
            "Delete on arrival",
            null,
            new ComposerSquareToggle(
                0,
                0,
                rowH,
                rowH,
                () -> {
                    // A missing config or a null default reads as enabled, the same fallback
                    // deleteOnArrival uses; specialStylistKind must be set, because switching on
                    // null throws.
                    ModConfig c = WaypointsClient.getConfig();
                    if (c == null) return true;
                    return switch (screen.specialStylistKind) {
                        case AUTO_PICK -> c.hopliteAutoPickDeleteOnArrivalDefault == null
                            || c.hopliteAutoPickDeleteOnArrivalDefault;
                        case DEATH -> c.deathWaypointDeleteOnArrivalDefault == null
                            || c.deathWaypointDeleteOnArrivalDefault;
                        case SUPPLY_DROP -> c.hopliteSupplyDropDeleteOnArrivalDefault == null
                            || c.hopliteSupplyDropDeleteOnArrivalDefault;
                    };
                },
                value -> {
                    ModConfig c = WaypointsClient.getConfig();
                    if (c == null) return;
                    // Only the current kind's default changes; deleteOnArrival reads it for supply
                    // drop and auto-pick waypoints that have no override of their own.
                    switch (screen.specialStylistKind) {
                        case AUTO_PICK -> c.hopliteAutoPickDeleteOnArrivalDefault = value;
                        case DEATH -> c.deathWaypointDeleteOnArrivalDefault = value;
                        case SUPPLY_DROP -> c.hopliteSupplyDropDeleteOnArrivalDefault = value;
                    }
                    WaypointsClient.saveConfig();
                }
            )
        );
        return y;
    }
}
