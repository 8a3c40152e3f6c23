/*
 * Copies a source preset's block-render flag, through-walls flag, fill and outline opacity and
 * outline thickness onto target presets. canApply and apply use the same eligible and matches
 * tests, so canApply is true exactly when apply would change at least one target. Comparisons use
 * effective values, with config defaults filling in unset opacity or thickness.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.List;
import java.util.Objects;

/** Copies block render, occlusion, opacity and outline values from one preset to others. */
final class PresetBlockPropertiesActions {
    private PresetBlockPropertiesActions() {}

    static boolean canApply(LabelPreset source, List<LabelPreset> targets, ModConfig config) {
        if (source == null) return false;
        return targets.stream().anyMatch(target -> eligible(source, target) && !matches(source, target, config));
    }

    static boolean apply(LabelPreset source, List<LabelPreset> targets, ModConfig config) {
        if (source == null) return false;
        boolean changed = false;
        for (LabelPreset target : targets) {
            if (!eligible(source, target) || matches(source, target, config)) continue;
            // Block-only targets always keep blockRender true; other targets take the source's
            // effective flag, which treats a block-only source as enabled.
            target.blockRender = LabelPresetStore.isBlockOnlyPreset(target) || enabled(source);
            target.blockThroughWalls = source.blockThroughWalls;
            target.fillOpacityPercent = source.fillOpacityPercent;
            target.outlineOpacityPercent = source.outlineOpacityPercent;
            target.outlineThickness = source.outlineThickness;
            // Only targets that actually changed get a new timestamp.
            target.lastModifiedMs = System.currentTimeMillis();
            changed = true;
        }
        return changed;
    }

    private static boolean eligible(LabelPreset source, LabelPreset target) {
        // Skips null entries, the source instance itself, and any preset sharing the source's
        // non-null id.
        return target != null && target != source
                && (source.id == null || !Objects.equals(source.id, target.id));
    }

    private static boolean enabled(LabelPreset preset) {
        return LabelPresetStore.isBlockOnlyPreset(preset) || preset.blockRender;
    }

    private static boolean matches(LabelPreset source, LabelPreset target, ModConfig config) {
        // Compares what the target would become with its current effective state; e.g. source fill
        // -1 with config 80 matches a target fill of 80, so that target is skipped although the
        // raw values differ.
        return (LabelPresetStore.isBlockOnlyPreset(target) || enabled(source)) == enabled(target)
                && source.blockThroughWalls == target.blockThroughWalls
                && opacity(source.fillOpacityPercent, config.fillOpacityPercent)
                == opacity(target.fillOpacityPercent, config.fillOpacityPercent)
                && opacity(source.outlineOpacityPercent, config.outlineOpacityPercent)
                == opacity(target.outlineOpacityPercent, config.outlineOpacityPercent)
                && Float.compare(thickness(source, config), thickness(target, config)) == 0;
    }

    /**
     * A negative value means unset and resolves to the config default.
     */
    private static int opacity(int value, int fallback) { return value >= 0 ? value : fallback; }

    private static float thickness(LabelPreset preset, ModConfig config) {
        // A null, NaN or infinite thickness falls back to the config thickness.
        return preset.outlineThickness != null && Float.isFinite(preset.outlineThickness)
                ? preset.outlineThickness : config.outlineThickness;
    }
}
