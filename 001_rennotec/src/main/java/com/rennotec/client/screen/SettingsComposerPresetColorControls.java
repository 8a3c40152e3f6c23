/*
 * Builds the color section for the active label preset. It shows a Random/Fixed dropdown and, only
 * when the preset's normalized rule is FIXED, a palette strip with a button that opens a custom
 * HSV picker. Every callback looks up the active preset again at the moment it runs, and every
 * change goes through persist. On a successful store update, persist refreshes the screen's cached
 * preset and clears the label sprite cache. Changing the rule calls screen.init so the palette
 * appears or disappears; picking a color does not rebuild the screen.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.LabelPresetColorService;
import com.rennotec.client.ModConfig;
import com.rennotec.client.WaypointColors;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Random/fixed color editor for label presets. */
final class SettingsComposerPresetColorControls {
    private SettingsComposerPresetColorControls() {}

    /**
     * Returns the next free y position. If no preset resolves, nothing is added and y comes back
     * unchanged.
     */
    static int addControls(SettingsScreen screen, int y, int rowH, int rowGap) {
        LabelPreset preset = currentPreset(screen);
        if (preset == null) return y;
        ModConfig.DefaultColorRule selected = LabelPresetColorService.normalizedRule(preset);
        UiDropdown<ModConfig.DefaultColorRule> rule = new UiDropdown<>(0, 0, 10, rowH,
                List.of(ModConfig.DefaultColorRule.RANDOM, ModConfig.DefaultColorRule.FIXED), selected,
                value -> value == ModConfig.DefaultColorRule.FIXED ? "Fixed" : "Random",
                value -> {
                    // Looks up the preset again instead of capturing it, because persist replaces
                    // screen.activeLabelPreset with a fresh store lookup after each update.
                    LabelPreset current = currentPreset(screen);
                    if (current == null) return;
                    // Keeps the preset's current fixed color and passes rebuild=true, so the form
                    // is laid out again for the new rule.
                    persist(screen, current, value, current.fixedColorRgb, true);
                });
        y = screen.composerAddControlRow(y, rowH, rowGap, "Color",
                "Choose how this preset assigns waypoint colors.", rule);
        // Random mode ends the section after the dropdown row.
        if (selected != ModConfig.DefaultColorRule.FIXED) return y;

        int paletteX = screen.composerPropsPanelX + 8;
        // The width is kept at 1 or more even when the panel is narrower than its 16 pixels of
        // side padding.
        int paletteW = Math.max(1, screen.composerPropsPanelW - 16);
        int paletteH = Math.max(18, rowH);
        SettingsContentRows.addRowText(screen, y, "Fixed Color", null, paletteX, paletteW, 12);
        // Advances 14 pixels: the 12-pixel label row plus a 2-pixel gap.
        y += 14;
        PresetColorPaletteWidget palette = new PresetColorPaletteWidget(paletteX, y, paletteW, paletteH,
                index -> WaypointColors.presetRgb(false, index),
                () -> {
                    LabelPreset current = currentPreset(screen);
                    // Falls back to white when no preset resolves.
                    return current != null ? current.fixedColorRgb : 0xFFFFFF;
                },
                rgb -> {
                    LabelPreset current = currentPreset(screen);
                    if (current != null) persist(screen, current, ModConfig.DefaultColorRule.FIXED, rgb, false);
                },
                () -> openCustomPicker(screen));
        screen.composerAddRenderableWidget(palette);
        SettingsComposerPropsCoordinator.registerScrollWidget(screen, palette);
        return y + paletteH + rowGap;
    }

    private static void openCustomPicker(SettingsScreen screen) {
        LabelPreset preset = currentPreset(screen);
        if (preset == null) return;
        ScreenPopupHost.open(screen, new HsvColorPickerScreen(screen, Component.literal("Pick Preset Color"),
                preset.fixedColorRgb, rgb -> {
            LabelPreset current = currentPreset(screen);
            if (current != null) persist(screen, current, ModConfig.DefaultColorRule.FIXED, rgb, false);
        }));
    }

    /**
     * If the store reports no change, the cached preset and sprite cache are left alone. The
     * screen is still rebuilt when rebuild is true.
     */
    private static void persist(SettingsScreen screen, LabelPreset preset, ModConfig.DefaultColorRule rule,
                                int fixedColorRgb, boolean rebuild) {
        if (preset == null) return;
        if (LabelPresetStore.updatePresetColorPolicy(preset.id, rule, fixedColorRgb)) {
            screen.activeLabelPreset = LabelPresetStore.findById(preset.id);
            WaypointOverlayLabelRenderer.clearSpriteCache();
        }
        if (rebuild) screen.init();
    }

    /**
     * Returns null while the detached stylist is active. Otherwise it uses the screen's cached
     * preset, then the config's active preset id; a missing or blank id gives null.
     */
    private static LabelPreset currentPreset(SettingsScreen screen) {
        if (screen == null || screen.detachedStylistActive()) return null;
        if (screen.activeLabelPreset != null) return screen.activeLabelPreset;
        ModConfig cfg = WaypointsClient.getConfig();
        return cfg != null && cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()
                ? LabelPresetStore.findById(cfg.activeLabelPresetId) : null;
    }
}
