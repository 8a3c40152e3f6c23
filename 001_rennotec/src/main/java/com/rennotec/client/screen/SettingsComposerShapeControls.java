/*
 * Builds the composer inspector rows for a shape element: a Shape section with type, uniform-scale
 * toggle, X and Y scale and rotation, then a Fill section, then an Outline section. Each row is
 * added through the screen's row helpers, which take the current y and return the y below the new
 * row. Each control's callback writes straight into the ShapeElement fields and then asks
 * SettingsComposerChangeCoordinator to save. Edits to type, scale, rotation, outline presence and
 * thickness are wrapped in mutatePreservingCenters. Toggles that show or hide rows call
 * screen.init() so the whole inspector is rebuilt from the new state.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Shape and Outline property families for the composer inspector. */
final class SettingsComposerShapeControls {
    private SettingsComposerShapeControls() {}

    /**
     * Returns the y just below the last row added, so the caller can stack further sections; y is
     * threaded through every helper call in order.
     */
    static int addControls(SettingsScreen screen, int y, int rowH, int rowGap, ModConfig cfg, LabelComposition comp,
            ShapeElement shape) {
        y = screen.composerAddSectionHeader(y, "Shape");

        y = screen.composerAddControlRow(y, rowH, rowGap, "Type", null,
                new UiDropdown<>(0, 0, 10, rowH, List.of(ShapeElement.Type.SQUARE, ShapeElement.Type.CIRCLE,
                        ShapeElement.Type.DIAMOND, ShapeElement.Type.TRIANGLE), shape.type, t -> switch (t) {
                            case SQUARE -> "Square";
                            case CIRCLE -> "Circle";
                            case DIAMOND -> "Diamond";
                            case TRIANGLE -> "Triangle";
                        }, t -> {
                            // A null selection falls back to SQUARE, so the type field is never
                            // left null.
                            SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp,
                                    () -> shape.type = t != null ? t : ShapeElement.Type.SQUARE);
                            SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                        }));

        // Scales within 0.001 of each other count as uniform: 1.0 and 1.0005 give true, while 1.0
        // and 1.05 give false. This guess is used only when the screen holds no stored choice for
        // the selected kind.
        boolean inferredUniformScale = Math.abs(shape.scaleX - shape.scaleY) < 0.001f;
        boolean uniformScale = screen.composerShapeUniformScaleByKind.getOrDefault(screen.composerSelectedKind,
                inferredUniformScale);
        String shapeScaleDisclosureKey = screen.composerDisclosureKey(screen.composerSelectedKind, "shape-scale-axis");

        y = screen.composerAddControlRow(y, rowH, rowGap, "Uniform Scale", null,
                new ComposerSquareToggle(0, 0, rowH, rowH, () -> uniformScale, v -> {
                    screen.composerShapeUniformScaleByKind.put(screen.composerSelectedKind, v);
                    // The disclosure opens when uniform scale is turned off, since the separate
                    // Scale Y row is only needed then.
                    screen.composerStartDisclosureAnimation(shapeScaleDisclosureKey, !v);
                    if (v) {
                        // Switching to uniform copies scaleX into scaleY so both axes agree at
                        // once; switching it off leaves both values as they are.
                        SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp,
                                () -> shape.scaleY = shape.scaleX);
                        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    }
                    // The lambdas here captured uniformScale at build time, so rebuilding the
                    // inspector is what makes them, and the presence of the Scale Y row, follow
                    // the new toggle state.
                    screen.init();
                }));
        y = screen.composerAddControlRow(y, rowH, rowGap, "Scale X", null,
                new RangedFloatSlider(0, 0, 10, rowH, () -> shape.scaleX, v -> {
                    // The value is clamped to 0.25–2.0 again before writing, and with uniform
                    // scale on it also goes to scaleY, so one slider drives both axes. Locale.ROOT
                    // keeps a dot as the decimal separator, so 1.5 shows as "1.50".
                    float scale = Mth.clamp(v, 0.25f, 2.0f);
                    SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp, () -> {
                        shape.scaleX = scale;
                        if (uniformScale) shape.scaleY = scale;
                    });
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                }, 0.25f, 2.0f, 0.05f, v -> Component.literal(String.format(Locale.ROOT, "%.2f", v)), 1.0f));
        float shapeScaleProgress = screen.composerDisclosureProgress(shapeScaleDisclosureKey, !uniformScale);
        // The Scale Y row is built while uniform scale is off, and also while the closing
        // animation's progress is still above 0.001, so the row stays present until it has
        // animated closed.
        if (!uniformScale || shapeScaleProgress > 0.001f) {
            int groupStart = y;
            screen.composerBeginDisclosureGroup(shapeScaleDisclosureKey);
            y = screen.composerAddControlRow(y, rowH, rowGap, "Scale Y", null,
                    new RangedFloatSlider(0, 0, 10, rowH, () -> shape.scaleY, v -> {
                        SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp,
                                () -> shape.scaleY = Mth.clamp(v, 0.25f, 2.0f));
                        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    }, 0.25f, 2.0f, 0.05f, v -> Component.literal(String.format(Locale.ROOT, "%.2f", v)), 1.0f));
            // The group helper gets the y where the group began and returns the y that the
            // following rows should use.
            y = screen.composerEndDisclosureGroup(shapeScaleDisclosureKey, groupStart, y, !uniformScale);
        }

        y = screen.composerAddControlRow(y, rowH, rowGap, "Rotate", null,
                new UiTextureButton(0, 0, 10, rowH, Component.literal("Rotate 90 degrees"), () -> SettingsScreen.ROTATE_ICON,
                        16, 2, () -> {
                            SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp,
                                    () -> shape.rotationDeg = ((shape.rotationDeg + 90) % 360 + 360) % 360);
                            SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                        }).withAccentSquare());
        y += 6;

        y = screen.composerAddSectionHeader(y, "Fill");
        y = screen.composerAddControlRow(y, rowH, rowGap, "Use waypoint color", null,
                new ComposerSquareToggle(0, 0, rowH, rowH, () -> shape.coloredFill, v -> {
                    shape.coloredFill = v;
                    // Stamps the current time on the screen for the colour preview animation
                    // before saving. Colour and opacity edits write the field and save without the
                    // centre-preserving wrapper.
                    screen.composerColorPreviewAnimMs = System.currentTimeMillis();
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    screen.init();
                }));

        y = screen.composerAddControlRow(y, rowH, rowGap, "Fill opacity", null,
                new PercentSlider(0, 0, 10, rowH, () -> shape.fillOpacityPercent, v -> {
                    shape.fillOpacityPercent = v;
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                }, v -> Component.literal(v + "%"), 50));

        y += 8;
        y = screen.composerAddSectionHeader(y, "Outline");
        String shapeOutlineDisclosureKey = screen.composerDisclosureKey(screen.composerSelectedKind, "shape-outline");
        y = screen.composerAddLeadControlRow(y, rowH, rowGap, "Outline", null,
                new ComposerSquareToggle(0, 0, rowH, rowH, () -> shape.outlineEnabled, v -> {
                    // The disclosure animation starts before the field changes, opening for true
                    // and closing for false. The outline rows below use the same rule as Scale Y:
                    // they are built while enabled or while still animating.
                    screen.composerStartDisclosureAnimation(shapeOutlineDisclosureKey, v);
                    SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp,
                            () -> shape.outlineEnabled = v);
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    screen.init();
                }));
        float shapeOutlineProgress = screen.composerDisclosureProgress(shapeOutlineDisclosureKey, shape.outlineEnabled);
        if (shape.outlineEnabled || shapeOutlineProgress > 0.001f) {
            int groupStart = y;
            screen.composerBeginDisclosureGroup(shapeOutlineDisclosureKey);

            y = screen.composerAddControlRow(y, rowH, rowGap, "Use waypoint color", null,
                    new ComposerSquareToggle(0, 0, rowH, rowH, () -> shape.coloredOutline, v -> {
                        shape.coloredOutline = v;
                        screen.composerColorPreviewAnimMs = System.currentTimeMillis();
                        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                        screen.init();
                    }));

            y = screen.composerAddSectionHeader(y, "Outline options");
            y = screen.composerAddControlRow(y, rowH, rowGap, "Outline opacity", null,
                    new PercentSlider(0, 0, 10, rowH, () -> shape.outlineOpacityPercent, v -> {
                        shape.outlineOpacityPercent = v;
                        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    }, v -> Component.literal(v + "%"), 100));
            y = screen.composerAddControlRow(y, rowH, rowGap, "Outline Thickness", null,
                    new PercentSlider(0, 0, 10, rowH, () -> shape.outlineThicknessPercent, v -> {
                        // Thickness, unlike opacity, goes through mutatePreservingCenters, like
                        // the other geometry edits.
                        SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp,
                                () -> shape.outlineThicknessPercent = v);
                        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    }, v -> Component.literal(v + "%"), 50));
            y = screen.composerEndDisclosureGroup(shapeOutlineDisclosureKey, groupStart, y, shape.outlineEnabled);
        }
        return y;
    }
}
