/*
 * Builds the per-element style rows of the composer settings panel: background, outline, text
 * shadow, distance shortening, and the near/facing visibility rules. Each add method takes the
 * current y, adds rows through the screen's composerAdd helpers, and returns the y below them, so
 * callers chain the calls top to bottom. Every control writes straight into the captured
 * ElementStyle or element and saves the composition. Toggles that open or close a section also
 * start its disclosure animation and call screen.init() to rebuild the rows.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.LabelComposition;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class SettingsComposerElementStyleControls {
    private SettingsComposerElementStyleControls() {
    }

    /**
     * The disclosure key is built from the screen's selected kind, so each kind keeps its own open
     * or closed background section.
     */
    static int addBackgroundControls(
        SettingsScreen screen,
        int y,
        int rowH,
        int rowGap,
        ModConfig cfg,
        LabelComposition comp,
        ElementStyle style
    ) {
        y += 4;
        y = screen.composerAddSectionHeader(y, "Element options");
        y += 4;
        String backgroundKey = screen.composerDisclosureKey(screen.composerSelectedKind, "background");
        y = screen.composerAddLeadControlRow(y, rowH, rowGap, "Background", null, new ComposerSquareToggle(
            0, 0, rowH, rowH,
            () -> style.backgroundEnabled, value -> {
            screen.composerStartDisclosureAnimation(backgroundKey, value);
            // The enable toggle, padding and outline changes go through mutatePreservingCenters.
            // Opacity and the colour flags are written directly.
            SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp, () -> style.backgroundEnabled = value);
            SettingsComposerChangeCoordinator.save(screen, cfg, comp);
            // Rebuilding the panel right after the toggle makes the sub-rows appear, or begin
            // collapsing, at once.
            screen.init();
        }));
        float backgroundVisibility = screen.composerDisclosureProgress(backgroundKey, style.backgroundEnabled);
        // Sub-rows are built while the background is on or while disclosure progress is still
        // above 0.001. They therefore stay laid out through the closing animation and disappear
        // once it ends. The Begin and End group calls bracket them with the same key.
        if (style.backgroundEnabled || backgroundVisibility > 0.001F) {
            int sectionStart = y;
            screen.composerBeginDisclosureGroup(backgroundKey);
            y = screen.composerAddControlRow(y, rowH, rowGap, "Use waypoint color", null, new ComposerSquareToggle(
                0, 0, rowH, rowH,
                () -> style.coloredFill, value -> {
                style.coloredFill = value;
                // Both waypoint-colour toggles stamp composerColorPreviewAnimMs with the current
                // time; the sliders do not touch it.
                screen.composerColorPreviewAnimMs = System.currentTimeMillis();
                SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                screen.init();
            }));
            y = screen.composerAddControlRow(y, rowH, rowGap, "BG Opacity", null, new PercentSlider(
                0, 0, 10, rowH,
                () -> style.opacityPercent,
                value -> {
                    style.opacityPercent = value;
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                },
                value -> Component.literal(value + "%"),
                50));
            y = screen.composerAddControlRow(y, rowH, rowGap, "Padding (%)", null, new PercentSlider(
                0, 0, 10, rowH,
                () -> style.paddingPercent,
                value -> {
                    SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp, () -> {
                        style.paddingPercent = value;
                    });
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                },
                value -> Component.literal(value + "%"),
                10));
            y = screen.composerEndDisclosureGroup(backgroundKey, sectionStart, y, style.backgroundEnabled);
        }
        return y;
    }

    static int addOutlineControls(
        SettingsScreen screen,
        int y,
        int rowH,
        int rowGap,
        ModConfig cfg,
        LabelComposition comp,
        ElementStyle style
    ) {
        y += 8;
        y = screen.composerAddSectionHeader(y, "Outline");
        String outlineKey = screen.composerDisclosureKey(screen.composerSelectedKind, "outline");
        y = screen.composerAddLeadControlRow(y, rowH, rowGap, "Outline", null, new ComposerSquareToggle(
            0, 0, rowH, rowH,
            () -> style.outlineEnabled, value -> {
            screen.composerStartDisclosureAnimation(outlineKey, value);
            SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp, () -> style.outlineEnabled = value);
            SettingsComposerChangeCoordinator.save(screen, cfg, comp);
            screen.init();
        }));
        float outlineVisibility = screen.composerDisclosureProgress(outlineKey, style.outlineEnabled);
        if (style.outlineEnabled || outlineVisibility > 0.001F) {
            int sectionStart = y;
            screen.composerBeginDisclosureGroup(outlineKey);
            y = screen.composerAddControlRow(y, rowH, rowGap, "Use waypoint color", null, new ComposerSquareToggle(
                0, 0, rowH, rowH,
                () -> style.coloredOutline, value -> {
                style.coloredOutline = value;
                screen.composerColorPreviewAnimMs = System.currentTimeMillis();
                SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                screen.init();
            }));
            y = screen.composerAddControlRow(y, rowH, rowGap, "Outline Thickness", null, new PercentSlider(
                0, 0, 10, rowH,
                () -> Mth.clamp(style.outlineThicknessPercent, 0, 100),
                value -> {
                    SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp, () -> {
                        style.outlineThicknessPercent = Mth.clamp(value, 0, 100);
                    });
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                },
                value -> Component.literal(value + "%"),
                50));
            y = screen.composerEndDisclosureGroup(outlineKey, sectionStart, y, style.outlineEnabled);
        }
        return y;
    }

    /**
     * Adds a Text section with the shadow toggle, plus a shorten-distance toggle only when
     * selected is a DistanceElement.
     */
    static int addNonTextElementTextControls(
        SettingsScreen screen,
        int y,
        int rowH,
        int rowGap,
        ModConfig cfg,
        LabelComposition comp,
        Object selected,
        ElementStyle style
    ) {
        y += 6;
        y = screen.composerAddSectionHeader(y, "Text");
        y = addTextShadowControl(screen, y, rowH, rowGap, cfg, comp, style);
        if (selected instanceof DistanceElement distance) {
            y = screen.composerAddControlRow(y, rowH, rowGap, "Shorten Distance", null, new ComposerSquareToggle(
                0, 0, rowH, rowH,
                () -> distance.shortenDistance,
                v -> {
                    // Boolean.TRUE.equals treats anything but TRUE, including null, as false.
                    distance.shortenDistance = Boolean.TRUE.equals(v);
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                }));
        }
        return y;
    }

    static int addTextShadowControl(
        SettingsScreen screen,
        int y,
        int rowH,
        int rowGap,
        ModConfig cfg,
        LabelComposition comp,
        ElementStyle style
    ) {
        return screen.composerAddControlRow(y, rowH, rowGap, "Text Shadow", null, new ComposerSquareToggle(
            0, 0, rowH, rowH,
            () -> style.shadowEnabled,
            v -> {
                style.shadowEnabled = v;
                // Turning the shadow on always resets its opacity to 70 percent; turning it off
                // leaves the stored opacity as it was.
                if (v) style.shadowOpacityPercent = 70;
                SettingsComposerChangeCoordinator.save(screen, cfg, comp);
            }));
    }

    /**
     * Both rows go through SettingsComposerElementModel, so the same toggles serve any of the four
     * element types. An element of another type reads false and ignores writes.
     */
    static int addVisibilityRules(
        SettingsScreen screen,
        int y,
        int rowH,
        int rowGap,
        ModConfig cfg,
        LabelComposition comp,
        Object element
    ) {
        y += 4;
        y = screen.composerAddSectionHeader(y, "Visibility");
        y = screen.composerAddControlRow(y, rowH, rowGap, "Hide when near", null, new ComposerSquareToggle(
            0, 0, rowH, rowH,
            () -> SettingsComposerElementModel.hideWhenNear(element),
            value -> {
                SettingsComposerElementModel.setHideWhenNear(element, value);
                SettingsComposerChangeCoordinator.save(screen, cfg, comp);
            }));
        y = screen.composerAddControlRow(y, rowH, rowGap, "Show only when facing", null, new ComposerSquareToggle(
            0, 0, rowH, rowH,
            () -> SettingsComposerElementModel.showOnlyWhenFacing(element),
            value -> {
                SettingsComposerElementModel.setShowOnlyWhenFacing(element, value);
                SettingsComposerChangeCoordinator.save(screen, cfg, comp);
            }));
        return y;
    }
}
