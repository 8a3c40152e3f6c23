/*
 * Builds the General settings page by stacking rows from top to bottom on the settings screen. A
 * running y coordinate is passed through each helper, and each helper returns the y just below
 * what it placed, so the next row starts there. Each control reads its current value from the
 * shared config object. Its callback writes the new value back and persists it with saveConfig.
 * The final y is handed to the sharing page builder, so the sharing rows appear beneath the UI
 * rows.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.BlockModelHighlightGeometry;
import com.rennotec.client.ModConfig;
import com.rennotec.client.UiScale;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

final class SettingsGeneralPage {
    private SettingsGeneralPage() {
    }

    /**
     * The order of calls here is the visual order. Moving a line moves its row, and every row
     * after it shifts by the same height.
     */
    static void build(SettingsScreen screen, int startY, int btnH, int rowGap) {
        int y = SettingsContentRows.addHeader(screen, startY, "General");
        // This one config instance is captured by every callback below, so each edit lands on the
        // object that saveConfig persists.
        ModConfig cfg = WaypointsClient.getConfig();

        y = SettingsContentRows.addSectionSpacer(screen, y, 6);
        y = addZoomWithFovRow(screen, y, btnH, rowGap, cfg);
        y = addDeathWaypointsRow(screen, y, btnH, rowGap, cfg);
        y = SettingsContentRows.addSectionSpacer(screen, y, 6);
        y = addUseBlockModelRow(screen, y, btnH, rowGap, cfg);
        y = addSortOrderRow(screen, y, btnH, rowGap, cfg);
        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = addGeneralUiRows(screen, y, btnH, rowGap, cfg);
        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        SettingsSharingPage.build(screen, y, btnH, rowGap);
    }

    private static int addZoomWithFovRow(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg) {
        String zoomLabel = Component.translatable("rennotec.setting.zoom_with_fov").getString();
        String zoomDesc = Component.translatable("rennotec.setting.zoom_with_fov.tip").getString();
        return SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, zoomLabel, zoomDesc,
                () -> cfg.ignoreFov, v -> {
                    cfg.ignoreFov = v;
                    // The current game FOV is recorded as the baseline in degrees only when the
                    // option is switched on. Switching it off keeps whatever baseline was stored
                    // before. If the client or its options are unavailable, the toggle is still
                    // stored without updating the baseline.
                    if (cfg.ignoreFov) {
                        Minecraft mc = Minecraft.getInstance();
                        if (mc != null && mc.options != null) {
                            cfg.ignoreFovBaselineDeg = mc.options.fov().get();
                        }
                    }
                    // The save runs for both on and off.
                    WaypointsClient.saveConfig();
                }, true);
    }

    private static int addDeathWaypointsRow(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg) {
        return SettingsContentRows.addToggleRowWithButton(screen, y, btnH, rowGap,
                "Death waypoints",
                "Create a temporary waypoint at your death location.",
                () -> cfg.deathWaypoints,
                v -> {
                    // The previous value is read before assignment so the hidden-state sync runs
                    // only on a real change. The config is still saved when the value did not
                    // change.
                    boolean prev = cfg.deathWaypoints;
                    cfg.deathWaypoints = v;
                    WaypointsClient.saveConfig();
                    if (prev != v) {
                        WaypointsClient.syncDeathWaypointsHiddenStateAfterToggle(v);
                    }
                },
                true,
                "Configure",
                () -> screen.openSpecialLabelStylist(HopliteAppearanceScreen.Kind.DEATH));
    }

    private static int addUseBlockModelRow(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg) {
        return SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Use Block Model",
                "When ON, block highlights fit slabs, stairs, buttons, and similar block shapes.", () -> cfg.useBlockModel, v -> {
                    // Choosing the value already set returns at once. That pushes no undo entry
                    // and does no clearing or saving.
                    if (cfg.useBlockModel == v) {
                        return;
                    }
                    // The undo push runs before the assignment, while the config still holds the
                    // old value.
                    SettingsConfigUndoModel.push(screen, cfg);
                    cfg.useBlockModel = v;
                    // The cached geometry is cleared when the mode flips, before both the config
                    // and the waypoints are saved.
                    BlockModelHighlightGeometry.clearLastAirShapeCache();
                    WaypointsClient.saveConfig();
                    WaypointsClient.saveWaypoints();
                }, true);
    }

    private static int addSortOrderRow(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg) {
        // A null stored order shows as Proximity. Nothing is written back until the user picks an
        // entry.
        UiDropdown<ModConfig.WaypointMenuSortOrder> sortOrder = new UiDropdown<>(
                0, 0, 10, btnH,
                List.of(ModConfig.WaypointMenuSortOrder.PROXIMITY,
                        ModConfig.WaypointMenuSortOrder.ALPHABETICAL,
                        ModConfig.WaypointMenuSortOrder.CUSTOM),
                cfg.waypointMenuSortOrder != null ? cfg.waypointMenuSortOrder : ModConfig.WaypointMenuSortOrder.PROXIMITY,
                v -> switch (v) {
                    case PROXIMITY -> "Proximity";
                    case ALPHABETICAL -> "Alphabetical";
                    case CUSTOM -> "Custom";
                },
                v -> {
                    cfg.waypointMenuSortOrder = v;
                    WaypointsClient.saveConfig();
                }
        );
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Sort order",
                "Applies on new waypoints and when opening the Waypoints menu.", sortOrder);
    }

    private static int addGeneralUiRows(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg) {
        y = SettingsContentRows.addHeader(screen, y, "UI");
        // The stored scale is normalized before it is used as the selected entry among the three
        // options. A null pick is applied as 2.0.
        float selectedScale = UiScale.normalizeMenuReferenceScale(cfg.waypointMenuGuiScale);
        UiDropdown<Float> menuScale = new UiDropdown<>(
                0, 0, 10, btnH,
                List.of(1.0f, 2.0f, 3.0f),
                selectedScale,
                UiScale::menuReferenceScaleLabel,
                value -> SettingsScaleAnimation.applyUiScaleChangeAnimated(screen, cfg, value != null ? value : 2.0f));
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "UI Scale",
                "Menu size. The middle option adapts for lower resolutions.", menuScale);

        y = SettingsContentRows.addSectionSpacer(screen, y, 6);
        AbstractSliderButton darkness = new PercentSlider(
                0, 0, 10, btnH,
                () -> cfg.menuBackgroundDarknessPercent,
                value -> {
                    // The slider value passes through UiConfigValues.percent before it is stored.
                    cfg.menuBackgroundDarknessPercent = UiConfigValues.percent(value);
                    WaypointsClient.saveConfig();
                },
                value -> Component.literal(value + "%"),
                50);
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Menu background darkness",
                "How dark the backdrop around menus is.", darkness);

        return addAnimationsRow(screen, y, btnH, rowGap, cfg);
    }

    private static int addAnimationsRow(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg) {
        UiDropdown<ModConfig.UiAnimationMode> animations = new UiDropdown<>(
                0, 0, 10, btnH,
                List.of(ModConfig.UiAnimationMode.ALL,
                        ModConfig.UiAnimationMode.REDUCED,
                        ModConfig.UiAnimationMode.NONE),
                cfg.uiAnimationMode != null ? cfg.uiAnimationMode : ModConfig.UiAnimationMode.ALL,
                value -> switch (value) {
                    case ALL -> "All";
                    case REDUCED -> "Reduced";
                    case NONE -> "None";
                },
                value -> {
                    // A null pick falls back to All before saving. The screen's navigation
                    // indicators are reset after every change.
                    cfg.uiAnimationMode = value != null ? value : ModConfig.UiAnimationMode.ALL;
                    WaypointsClient.saveConfig();
                    screen.resetNavigationIndicators();
                });
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Animations",
                "All enables full UI motion. Reduced stays non-disruptive and avoids motion that slows you down. None snaps UI changes.", animations);
    }
}
