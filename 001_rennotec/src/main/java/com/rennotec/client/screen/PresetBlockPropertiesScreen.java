/*
 * Modal editor for one label preset's block rendering: a display toggle, a through-walls toggle,
 * fill and outline opacity sliders, and an outline thickness slider. Every widget reads its value
 * through a supplier that fetches the preset by id again. Every change mutates that preset, stamps
 * lastModifiedMs, saves the whole store and then calls refreshState to recompute which controls
 * are enabled. Slider values equal to the global config are stored as an inherit marker (-1 or
 * null) rather than as numbers. Apply to All Presets copies the five stored block fields onto the
 * user's other presets.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class PresetBlockPropertiesScreen extends ScaledModalScreen {
    private final String presetId;
    private ToggleRowWidget blockDisplayToggle;
    private ToggleRowWidget throughWallsToggle;
    private PercentSlider fillOpacitySlider;
    private PercentSlider outlineOpacitySlider;
    private RangedFloatSlider outlineThicknessSlider;
    private AbstractWidget applyButton;

    PresetBlockPropertiesScreen(Screen parent, String presetId) {
        super(parent, Component.literal("Block Properties"), 360, 228, 214);
        this.presetId = presetId;
    }

    @Override
    protected void initModal() {
        LabelPreset preset = preset();
        // A preset deleted or missing from the store closes the modal at once, before any widget
        // exists.
        if (preset == null) {
            closeToParent();
            return;
        }

        int rowH = 22;
        int gap = 8;
        int x = panelX + padding;
        int y = panelY + 34;
        int w = panelWidth - padding * 2;

        blockDisplayToggle = new ToggleRowWidget(
                x,
                y,
                w,
                rowH,
                "Block Display",
                this::blockDisplayEnabled,
                () -> {
                    LabelPreset current = preset();
                    // Block-only presets always display as blocks, so the toggle cannot switch
                    // them off.
                    if (current == null || LabelPresetStore.isBlockOnlyPreset(current)) {
                        return;
                    }
                    current.blockRender = !current.blockRender;
                    save(current);
                    refreshState();
                }
        );
        addModalWidget(blockDisplayToggle);
        // Each row advances 30 pixels (22 high plus an 8 gap).
        y += rowH + gap;

        throughWallsToggle = new ToggleRowWidget(
                x,
                y,
                w,
                rowH,
                "Render Through Walls",
                this::renderThroughWalls,
                () -> {
                    LabelPreset current = preset();
                    if (current == null) {
                        return;
                    }
                    current.blockThroughWalls = !current.blockThroughWalls;
                    save(current);
                    refreshState();
                }
        );
        addModalWidget(throughWallsToggle);
        y += rowH + gap;

        fillOpacitySlider = new PercentSlider(
                x,
                y,
                w,
                rowH,
                () -> effectiveFillOpacity(preset()),
                value -> {
                    LabelPreset current = preset();
                    if (current == null) {
                        return;
                    }
                    int global = WaypointsClient.getConfig().fillOpacityPercent;
                    // With a global of 40, choosing 40 stores -1 so the preset keeps following
                    // later global changes; choosing 55 stores 55.
                    current.fillOpacityPercent = value == global ? -1 : Mth.clamp(value, 0, 100);
                    save(current);
                    refreshState();
                },
                value -> Component.literal("Fill Opacity: " + value + "%"),
                WaypointsClient.getConfig().fillOpacityPercent
        );
        addModalWidget(fillOpacitySlider);
        y += rowH + gap;

        outlineOpacitySlider = new PercentSlider(
                x,
                y,
                w,
                rowH,
                () -> effectiveOutlineOpacity(preset()),
                value -> {
                    LabelPreset current = preset();
                    if (current == null) {
                        return;
                    }
                    int global = WaypointsClient.getConfig().outlineOpacityPercent;
                    current.outlineOpacityPercent = value == global ? -1 : Mth.clamp(value, 0, 100);
                    save(current);
                    refreshState();
                },
                value -> Component.literal("Outline Opacity: " + value + "%"),
                WaypointsClient.getConfig().outlineOpacityPercent
        );
        addModalWidget(outlineOpacitySlider);
        y += rowH + gap;

        outlineThicknessSlider = new RangedFloatSlider(
                x,
                y,
                w,
                rowH,
                () -> effectiveOutlineThickness(preset()),
                value -> {
                    LabelPreset current = preset();
                    if (current == null) {
                        return;
                    }
                    float global = WaypointsClient.getConfig().outlineThickness;
                    // Thickness uses a small tolerance rather than exact float equality, and a
                    // match stores null to mean inherit the global value.
                    current.outlineThickness = Math.abs(value - global) < 0.0001F ? null : Mth.clamp(value, 0.0F, 10.0F);
                    save(current);
                    refreshState();
                },
                0.0F,
                10.0F,
                0.5F,
                value -> WaypointListDisplayText.outlineThicknessLabel(
                        WaypointsClient.getConfig().outlineThickness,
                        value,
                        preset() != null && preset().outlineThickness != null
                ),
                WaypointsClient.getConfig().outlineThickness
        );
        addModalWidget(outlineThicknessSlider);

        int bottomY = panelY + panelHeight - padding - buttonHeight;
        applyButton = new ApplyToAllButton(
                panelX + padding,
                bottomY,
                170,
                buttonHeight,
                Component.literal("Apply to All Presets"),
                this::applyToAllPresets,
                SettingsScreen.APPLY_TO_ALL_ICON
        );
        addModalWidget(applyButton);
        addModalWidget(new UiButton(panelX + panelWidth - padding - 78, bottomY, 78, buttonHeight, Component.literal("Done"), this::closeToParent));

        // Sets the initial enabled states before the first frame; the widget callbacks call it
        // again after each change.
        refreshState();
    }

    @Override
    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Draws a disabled overlay over the dependent controls when block display is off, reusing
        // the same blockDisplayEnabled rule as refreshState.
        BlockPropertiesUi.renderDisabledOverlay(this, graphics, blockDisplayEnabled(), throughWallsToggle, outlineThicknessSlider);
    }

    @Override
    protected int modalPanelBackground() {
        return 0xEE11161C;
    }

    @Override
    protected int modalHeaderBackground() {
        return 0xD0202020;
    }

    private void refreshState() {
        LabelPreset preset = preset();
        boolean blockEnabled = blockDisplayEnabled();
        boolean blockOnly = LabelPresetStore.isBlockOnlyPreset(preset);
        // The display toggle is locked for block-only presets, and the remaining controls are
        // driven by whether block display is on.
        BlockPropertiesUi.setActive(blockDisplayToggle, !blockOnly, blockEnabled, throughWallsToggle, fillOpacitySlider, outlineOpacitySlider, outlineThicknessSlider);
        if (applyButton != null) {
            // The button is enabled only when at least one other eligible preset would actually
            // change.
            applyButton.active = canApplyToAllPresets(preset);
        }
    }

    /**
     * Fetched afresh on every call instead of cached, so every callback works on the store's
     * current object; a null id or a deleted preset gives null, which each handler checks.
     */
    private LabelPreset preset() {
        return presetId != null ? LabelPresetStore.findById(presetId) : null;
    }

    private boolean blockDisplayEnabled() {
        LabelPreset preset = preset();
        // Block-only presets count as enabled whatever their blockRender flag says.
        return preset != null && (LabelPresetStore.isBlockOnlyPreset(preset) || preset.blockRender);
    }

    private boolean renderThroughWalls() {
        LabelPreset preset = preset();
        return preset != null && preset.blockThroughWalls;
    }

    private void applyToAllPresets() {
        LabelPreset source = preset();
        if (!canApplyToAllPresets(source)) {
            return;
        }
        for (LabelPreset target : LabelPresetStore.myPresets()) {
            // The source is skipped both by reference and by id, and block-only targets are never
            // touched. Targets that already match are skipped so their timestamps stay unchanged.
            if (target == null || target == source || Objects.equals(source.id, target.id) || LabelPresetStore.isBlockOnlyPreset(target)
                    || blockPropertiesMatch(source, target)) {
                continue;
            }
            target.blockRender = source.blockRender;
            target.blockThroughWalls = source.blockThroughWalls;
            target.fillOpacityPercent = source.fillOpacityPercent;
            target.outlineOpacityPercent = source.outlineOpacityPercent;
            target.outlineThickness = source.outlineThickness;
            target.lastModifiedMs = System.currentTimeMillis();
        }
        // The store is saved once after the loop rather than once per target.
        LabelPresetStore.save();
        refreshState();
    }

    /**
     * Applies the same exclusions as applyToAllPresets and returns true on the first eligible
     * preset that differs; a null or block-only source, or no differing target, gives false.
     */
    private static boolean canApplyToAllPresets(LabelPreset source) {
        if (source == null || LabelPresetStore.isBlockOnlyPreset(source)) {
            return false;
        }
        for (LabelPreset target : LabelPresetStore.myPresets()) {
            if (target == null || target == source || Objects.equals(source.id, target.id) || LabelPresetStore.isBlockOnlyPreset(target)) {
                continue;
            }
            if (!blockPropertiesMatch(source, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares raw stored values, inherit markers included, so a preset holding -1 differs from
     * one storing an explicit number even when their effective opacity is the same.
     */
    private static boolean blockPropertiesMatch(LabelPreset source, LabelPreset target) {
        return source.blockRender == target.blockRender
                && source.blockThroughWalls == target.blockThroughWalls
                && source.fillOpacityPercent == target.fillOpacityPercent
                && source.outlineOpacityPercent == target.outlineOpacityPercent
                && Objects.equals(source.outlineThickness, target.outlineThickness);
    }

    private static int effectiveFillOpacity(LabelPreset preset) {
        int global = WaypointsClient.getConfig().fillOpacityPercent;
        // Any negative stored percent means inherit, so the global value is shown.
        return preset != null && preset.fillOpacityPercent >= 0 ? preset.fillOpacityPercent : global;
    }

    private static int effectiveOutlineOpacity(LabelPreset preset) {
        int global = WaypointsClient.getConfig().outlineOpacityPercent;
        return preset != null && preset.outlineOpacityPercent >= 0 ? preset.outlineOpacityPercent : global;
    }

    private static float effectiveOutlineThickness(LabelPreset preset) {
        float global = WaypointsClient.getConfig().outlineThickness;
        // A null or non-finite stored thickness falls back to the global thickness.
        return preset != null && preset.outlineThickness != null && Float.isFinite(preset.outlineThickness) ? preset.outlineThickness : global;
    }

    private static void save(LabelPreset preset) {
        if (preset == null) {
            return;
        }
        // Each per-preset edit refreshes the timestamp and then saves the whole store.
        preset.lastModifiedMs = System.currentTimeMillis();
        LabelPresetStore.save();
    }
}
