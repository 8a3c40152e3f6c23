/*
 * Builds the property-panel rows for the label composer's current selection, passing a running y
 * coordinate through each helper; each helper returns the next free y. For a single selection,
 * addSelectedElementControls sets the panel title from the selected kind. It then shows either a
 * disabled-layer notice or controls chosen by element type: shape controls for shapes, and scale,
 * text or icon, background, outline and text-style rows for the rest, followed by visibility
 * rules. For several selected elements, addMultiSelectionControls offers a shared "Scale all"
 * slider that works from a snapshot of each element's transform, plus a reset button. Edits go
 * through the screen's mutators and are persisted with the change coordinator's save.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

final class SettingsComposerSelectionControls {
    private SettingsComposerSelectionControls() {
    }

    static int addSelectedElementControls(SettingsScreen screen, int y, int rowH, int rowGap, ModConfig cfg,
            LabelComposition comp, Object selected) {
        // The style is resolved once here and handed down to the background, outline and
        // text-style helpers, so they all edit the same ElementStyle instance.
        ElementStyle style = screen.composerStyle(selected);
        screen.composerPropsTitle = screen.composerKindLabel(screen.composerSelectedKind);
        screen.composerPropsTitleIcon = screen.composerLayerIcon(screen.composerSelectedKind);
        screen.composerPropsTitleX = screen.composerPropsPanelX + 8;
        screen.composerPropsTitleY = y;
        screen.composerPropsTitleW = screen.composerPropsPanelW - 16;
        // The title row takes 42 pixels, so the first control starts below it; the title's x
        // offset of 8 and width of panel width minus 16 leave an 8-pixel margin on each side.
        y += 42;

        // A hidden layer gets only a notice: none of the editing controls and none of the
        // visibility rules are added.
        if (!screen.composerIsVisible(comp, screen.composerSelectedKind)) {
            return screen.composerAddDisabledLayerNotice(y, rowH, rowGap, cfg, comp, screen.composerSelectedKind);
        }

        y = addVisibleSelectedElementControls(screen, y, rowH, rowGap, cfg, comp, selected, style);
        return SettingsComposerElementStyleControls.addVisibilityRules(screen, y, rowH, rowGap, cfg, comp, selected);
    }

    static int addVisibleSelectedElementControls(SettingsScreen screen, int y, int rowH, int rowGap, ModConfig cfg,
            LabelComposition comp, Object selected, ElementStyle style) {
        // Shape and non-shape handling are mutually exclusive, so exactly one of the two branches
        // adds rows.
        if (!(selected instanceof ShapeElement)) {
            y = addNonShapeElementControls(screen, y, rowH, rowGap, cfg, comp, selected, style);
        }
        if (selected instanceof ShapeElement shape) {
            y = SettingsComposerShapeControls.addControls(screen, y, rowH, rowGap, cfg, comp, shape);
        }
        return y;
    }

    static int addNonShapeElementControls(SettingsScreen screen, int y, int rowH, int rowGap, ModConfig cfg,
            LabelComposition comp, Object selected, ElementStyle style) {
        // Per-element scale ranges from 0.25 to 2.0 in steps of 0.05 with a default of 1.0, and is
        // labelled with two decimals, for example 1.25 shows as "1.25".
        y = screen.composerAddControlRow(y, rowH, rowGap, "Scale", null, new RangedFloatSlider(0, 0, 10, rowH,
                () -> screen.composerElementScale(selected),
                v -> {
                    // The scale setter runs inside mutatePreservingCenters, and save is called
                    // afterwards so the coordinator persists the final state.
                    SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp, () -> screen.composerSetElementScale(selected, v));
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                },
                0.25f,
                2.0f,
                0.05f,
                v -> Component.literal(String.format(Locale.ROOT, "%.2f", v)),
                1.0f));

        if (selected instanceof TextElement) {
            y = addTextElementControls(screen, y, rowH, rowGap, cfg, comp, style);
        }
        if (selected instanceof IconElement icon) {
            y = SettingsComposerIconTextControls.add(screen, y, rowH, rowGap, cfg, comp, icon, style);
        }

        y = SettingsComposerElementStyleControls.addBackgroundControls(screen, y, rowH, rowGap, cfg, comp, style);
        y = SettingsComposerElementStyleControls.addOutlineControls(screen, y, rowH, rowGap, cfg, comp, style);
        // Text and icon elements already received their text rows above, so only other non-shape
        // elements get the generic text controls here.
        if (!(selected instanceof TextElement) && !(selected instanceof IconElement)) {
            y = SettingsComposerElementStyleControls.addNonTextElementTextControls(screen, y, rowH, rowGap, cfg, comp, selected, style);
        }
        return y;
    }

    static int addTextElementControls(SettingsScreen screen, int y, int rowH, int rowGap, ModConfig cfg,
            LabelComposition comp, ElementStyle style) {
        // In detached-stylist mode the field edits the waypoint name on the screen rather than the
        // config's default text, and that branch does not call save.
        boolean detachedText = screen.detachedStylistActive();
        OffsetEditBox defaultText = new OffsetEditBox(screen.composerFont(), 0, 0, 10, rowH, Component.literal(detachedText ? "Waypoint Name" : "Default Text"), 0)
                .withUiChrome()
                .withCompactChrome();
        defaultText.setMaxLength(64);
        defaultText.setBordered(false);
        defaultText.setHint(Component.literal(detachedText ? "Waypoint" : "wWaypoint"));
        defaultText.setValue(detachedText ? screen.detachedWaypointName() : screen.composerDefaultTextFieldValue(cfg));
        // Cursor and highlight are both set to 0, so the field opens scrolled to the start of the
        // value with nothing selected.
        defaultText.setCursorPosition(0);
        defaultText.setHighlightPos(0);
        defaultText.setResponder(v -> {
            if (detachedText) {
                screen.setDetachedWaypointName(v);
            } else {
                // The sanitized value, not the raw input, is stored both as the draft and in
                // cfg.labelTextDefaultName before saving.
                screen.composerDefaultTextDraft = SettingsValueUtil.sanitizeDefaultNameInput(v);
                cfg.labelTextDefaultName = screen.composerDefaultTextDraft;
                SettingsComposerChangeCoordinator.save(screen, cfg, comp);
            }
        });
        y = screen.composerAddControlRow(y, rowH, rowGap, detachedText ? "Waypoint Name" : "Default Text", null, defaultText);
        return SettingsComposerElementStyleControls.addTextShadowControl(screen, y, rowH, rowGap, cfg, comp, style);
    }

    static int addMultiSelectionControls(SettingsScreen screen, int y, int rowH, int rowGap, ModConfig cfg, LabelComposition comp) {
        // Header row reading, for example, "3 selected"; it takes 28 pixels before the first
        // control.
        SettingsContentRows.addRowText(screen, y, screen.composerSelection.size() + " selected", null,
                screen.composerPropsPanelX + 8, screen.composerPropsPanelW - 16, 20);
        y += 28;
        // Element rects are computed first because the selection bounds read inside the snapshot
        // depend on them.
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
        // Each snapshot array has one slot per kind index 0 to 3, following composerKindForIndex.
        // The slider scales relative to this snapshot rather than compounding on live values, and
        // the one-element arrays act as mutable holders the lambdas can write.
        float[] multiScaleCapturedScale = new float[4];
        float[] multiScaleCapturedScaleY = new float[4];
        float[] multiScaleCapturedOffX = new float[4];
        float[] multiScaleCapturedOffY = new float[4];
        float[] multiScaleCapturedWorldX = new float[4];
        float[] multiScaleCapturedWorldY = new float[4];
        double[] multiScaleCenterWorld = {0.0d, 0.0d};
        float[] multiScaleV = {1.0f};
        Runnable recaptureMultiScale = () -> {
            SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
            Map<String, Float> natY = SettingsComposerChangeCoordinator.naturalYWorld(screen, cfg, comp);
            float[] b = screen.composerSelectionBoundsF();
            // The preview scale is floored at 0.01, so the divisions below never divide by zero.
            float previewScale = Math.max(0.01f, SettingsComposerCanvasViewport.previewScale(screen, cfg));
            if (b != null) {
                // The center is the selection bounds' midpoint relative to the canvas view center,
                // divided by the preview scale. For example, bounds x=100, w=40, view center 80
                // and scale 2 give (100+20-80)/2 = 20. With no bounds, the previous center is
                // kept.
                multiScaleCenterWorld[0] = (b[0] + b[2] * 0.5f - SettingsComposerCanvasViewport.canvasViewCenterX(screen)) / previewScale;
                multiScaleCenterWorld[1] = (b[1] + b[3] * 0.5f - SettingsComposerCanvasViewport.canvasViewCenterY(screen, cfg)) / previewScale;
            }
            for (int _si = 0; _si < 4; _si++) {
                String _sk = screen.composerKindForIndex(_si);
                Object _any = screen.composerElementForKind(comp, _sk);
                // A missing element is recorded as scale 1 with zero offsets, so it does not
                // narrow the clamp below.
                multiScaleCapturedScale[_si] = _any != null ? screen.composerElementScale(_any) : 1.0f;
                multiScaleCapturedScaleY[_si] = _any != null ? screen.composerElementScaleY(_any) : 1.0f;
                multiScaleCapturedOffX[_si] = _any != null ? screen.composerOffsetX(_any) : 0.0f;
                multiScaleCapturedOffY[_si] = _any != null ? screen.composerOffsetY(_any) : 0.0f;
                Float ny = natY.get(_sk);
                multiScaleCapturedWorldX[_si] = comp.groupOffsetX + multiScaleCapturedOffX[_si];
                // World Y adds the element's natural Y (0 when absent from the map) to the group
                // and element offsets, while world X has no natural term.
                multiScaleCapturedWorldY[_si] = (ny != null ? ny : 0.0f) + comp.groupOffsetY + multiScaleCapturedOffY[_si];
            }
            // The multiplier returns to 1 after every recapture, so the slider reads ×1.00 against
            // the new snapshot.
            multiScaleV[0] = 1.0f;
        };
        recaptureMultiScale.run();
        RangedFloatSlider scaleAllSlider = new RangedFloatSlider(0, 0, 10, rowH, () -> multiScaleV[0],
                v -> {
                    multiScaleV[0] = v;
                    float effV = v;
                    // The multiplier is clamped so that each selected element's resulting scale
                    // stays within 0.25 to 2.0. For example, a captured scale of 1.5 with v=2
                    // becomes min(2, 2/1.5) ≈ 1.333, which yields exactly 2.0. The slider keeps
                    // showing the raw v.
                    for (int i = 0; i < 4; i++) {
                        String kind = screen.composerKindForIndex(i);
                        if (screen.composerSelection.contains(kind)) {
                            // The captured scale is floored at 0.0001 to keep 2.0/cs and 0.25/cs
                            // finite.
                            float cs = Math.max(0.0001f, multiScaleCapturedScale[i]);
                            effV = Math.min(effV, 2.0f / cs);
                            effV = Math.max(effV, 0.25f / cs);
                        }
                    }
                    float fV = effV;
                    screen.composerApplySelectionScaleFromSnapshot(cfg, comp, screen.composerSelection,
                            multiScaleCapturedScale, multiScaleCapturedScaleY,
                            multiScaleCapturedWorldX, multiScaleCapturedWorldY,
                            multiScaleCenterWorld[0], multiScaleCenterWorld[1],
                            fV);
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                },
                0.25f,
                2.0f,
                0.05f,
                SettingsComposerSelectionControls::multiSelectionScaleLabel,
                1.0f)
                .withLifecycle(recaptureMultiScale, () -> {
                    // The second lifecycle callback saves and then retakes the snapshot, so the
                    // next drag scales from the updated transforms.
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    recaptureMultiScale.run();
                });
        y = screen.composerAddControlRow(y, rowH, rowGap, "Scale all", null, scaleAllSlider);
        UiButton reflow = new UiButton(0, 0, 10, rowH, Component.literal("Reset transforms"), () -> {
            // Each selected element that exists gets zero offsets and scale 1; kinds without an
            // element are skipped.
            for (String k : screen.composerSelection) {
                Object el = screen.composerElementForKind(comp, k);
                if (el == null) continue;
                screen.composerSetOffsets(el, 0.0f, 0.0f);
                screen.composerSetElementScale(el, 1.0f);
            }
            SettingsComposerChangeCoordinator.save(screen, cfg, comp);
        });
        return screen.composerAddControlRow(y, rowH, rowGap, "Reset", null, reflow);
    }

    /**
     * Multiplier label with a "×" prefix, for example 1.5 becomes "×1.50".
     */
    static Component multiSelectionScaleLabel(float value) {
        return Component.literal(String.format(Locale.ROOT, "×%.2f", value));
    }
}
