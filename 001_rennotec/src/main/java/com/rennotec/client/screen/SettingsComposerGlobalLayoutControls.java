/*
 * Builds the global "Label" and "Centering" rows of the label composer's settings panel. Each row
 * is added through the screen, which returns the next free y, and that y is threaded from row to
 * row. Every control reads its value live from ModConfig. On change it writes back and saves
 * through SettingsComposerChangeCoordinator.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.Locale;

import net.minecraft.network.chat.Component;

final class SettingsComposerGlobalLayoutControls {

    private SettingsComposerGlobalLayoutControls() {
    }

    /**
     * Returns the y just below the last row. A caller placing more rows must continue from that
     * value.
     */
    static int add(SettingsScreen screen, int y, int rowH, int rowGap, ModConfig cfg, LabelComposition comp) {
        y += 8;
        y = screen.composerAddSectionHeader(y, "Label");
        y = screen.composerAddControlRow(y, rowH, rowGap, "Label height", null, new RangedFloatSlider(
                0, 0, 10, rowH, () -> cfg.labelEyeOffset,
                v -> { cfg.labelEyeOffset = v; SettingsComposerChangeCoordinator.save(screen, cfg, comp); },
                1f, 3f, 0.1f, v -> Component.literal(String.format(Locale.ROOT, "%.1f blocks", v)), 2.5f, true));
        y += 8;
        // A null fade start or end is shown and edited as 0, both in the getters and in the label
        // text, so an unset config still renders a valid range.
        y = screen.composerAddControlRow(y, rowH, rowGap, "Fade Range (Blocks)", null, new UiRangeSlider(
                0, 0, 10, rowH, 0f, 10f, 0.1f, 2f,
                () -> cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks.floatValue() : 0f,
                () -> cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks.floatValue() : 0f,
                (start, end) -> {
                    cfg.labelFadeStartBlocks = start;
                    cfg.labelFadeEndBlocks = end;
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                },
                () -> {
                    float start = cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks.floatValue() : 0f;
                    float end = cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks.floatValue() : 0f;
                    return Component.literal(String.format(Locale.ROOT, "%.1f → %.1f blocks", start, end));
                }
        ));
        y += 8;
        y = screen.composerAddSectionHeader(y, "Centering");
        y = screen.composerAddControlRow(y, rowH, rowGap, "Always Center X", null, new ComposerSquareToggle(
                0, 0, rowH, rowH, () -> cfg.labelStylistAlwaysCenterHorizontally,
                v -> {
                    cfg.labelStylistAlwaysCenterHorizontally = v;
                    // Centering runs only when the toggle is switched on. Switching it off leaves
                    // elements where they are.
                    if (v) {
                        SettingsComposerTransformModel.centerCompositionBounds(comp, () -> screen.composerLayout(cfg, comp), true, false, () -> SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp));
                    }
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    // Element rectangles are recomputed after the save, so hit-testing uses the
                    // possibly recentered layout at once.
                    SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
                }
        ));
        // The last row's returned y is passed straight back as this method's result.
        return screen.composerAddControlRow(y, rowH, rowGap, "Center When Done", null, new ComposerSquareToggle(
                0, 0, rowH, rowH, () -> cfg.labelStylistCenterWhenDone,
                v -> { cfg.labelStylistCenterWhenDone = v; SettingsComposerChangeCoordinator.save(screen, cfg, comp); }
        ));
    }
}
