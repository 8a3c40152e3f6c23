/*
 * Drives moving, resizing, marquee selection and centering on the label composer canvas, keeping
 * all mutable drag state in fields of the SettingsScreen passed in. Drag and resize follow a
 * begin/update order: beginGroupDrag or beginGroupResize snapshots offsets, scales and world
 * positions, and every later update recomputes from that snapshot rather than adding up small
 * steps. It then refreshes the element rects through the canvas viewport. An element's world
 * position is the group offset plus its own offset, and for Y also the layout's natural centre Y.
 * Layout-changing helpers rewrite offsets afterwards so those world positions stay put, and
 * centering helpers shift offsets so a bounding-box midpoint lands on zero.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.render.LabelCompositionRenderer;

import java.util.Map;

/**
 * Holds only static methods. The begin and update calls cooperate only when given the same screen,
 * because the snapshot they share is stored on that screen.
 */
final class SettingsComposerTransformModel {

    /**
     * Private so the class cannot be instantiated.
     */
    private SettingsComposerTransformModel() {
    }

    /**
     * Tests the pointer against each handle of the selection box, which is enlarged by 2 px on
     * every side. A hit is a square test: both axis distances must be within the screen's hit
     * size. With no selection bounds there are no handles, so the result is false.
     */
    static boolean hitGroupHandle(SettingsScreen screen, double mouseX, double mouseY) {
        int[] b = screen.composerSelectionBounds();
        if (b == null) return false;
        int pad = 2;
        // The rectangle grows by pad on each side, so both width and height grow by twice pad.
        // Example: bounds [10,20,30,40] give handles for [8,18,34,44].
        int[] c = SettingsComposerCanvasViewport.handleCenters(screen, b[0] - pad, b[1] - pad, b[2] + pad * 2, b[3] + pad * 2);
        int handle = screen.composerHandleHit();
        // The handle centres come back as a flat array of x,y pairs, so the loop steps by two and
        // reads c[i+1] as the matching y.
        for (int i = 0; i < c.length; i += 2) {
            if (java.lang.Math.abs(mouseX - c[i]) <= handle && java.lang.Math.abs(mouseY - c[i + 1]) <= handle) return true;
        }
        return false;
    }

    /**
     * Must run before updateDrag. Stores the press point, resets the snap lock, records the
     * selection box edges and centres for snapping, and records each selected element's starting
     * offsets.
     */
    static void beginGroupDrag(SettingsScreen screen, LabelComposition comp, double mouseX, double mouseY) {
        screen.composerDragActive = true;
        screen.composerDragStartMx = mouseX;
        screen.composerDragStartMy = mouseY;
        // Lock anchors, tiers and targets go back to their starting values so a lock from an
        // earlier drag cannot affect this one.
        screen.composerSnapLockAnchorX = 0;
        screen.composerSnapLockAnchorY = 0;
        screen.composerSnapLockTierX = 1;
        screen.composerSnapLockTierY = 1;
        screen.composerSnapLockTargetX = Float.NaN;
        screen.composerSnapLockTargetY = Float.NaN;
        // When there are no bounds, the snap start edges keep whatever values an earlier drag
        // left.
        float[] b = screen.composerSelectionBoundsF();
        if (b != null) {
            screen.composerSnapStartL = b[0];
            screen.composerSnapStartCX = b[0] + b[2] / 2f;
            screen.composerSnapStartR = b[0] + b[2];
            screen.composerSnapStartT = b[1];
            screen.composerSnapStartCY = b[1] + b[3] / 2f;
            screen.composerSnapStartB = b[1] + b[3];
        }
        // All four slots are zeroed first, so slots that are unselected or have no element hold 0
        // rather than stale offsets.
        for (int i = 0; i < 4; i++) {
            screen.composerDragStartOffX[i] = 0f;
            screen.composerDragStartOffY[i] = 0f;
        }
        // Kinds with no slot index (negative) or no element in the composition are skipped and
        // keep the zero set above.
        for (String kind : screen.composerSelection) {
            int idx = screen.composerKindIndex(kind);
            if (idx >= 0) {
                Object el = screen.composerElementForKind(comp, kind);
                if (el != null) {
                    screen.composerDragStartOffX[idx] = screen.composerOffsetX(el);
                    screen.composerDragStartOffY[idx] = screen.composerOffsetY(el);
                }
            }
        }
    }

    /**
     * Must run before updateResize. The active flag is set before the bounds check, so with no
     * bounds the snapshot fields keep their earlier values. Otherwise it records the group centre
     * in screen px and in world units, the start distance and outward direction, and per-slot
     * scales, offsets and world positions.
     */
    static void beginGroupResize(SettingsScreen screen, ModConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        screen.composerResizeActive = true;
        float[] b = screen.composerSelectionBoundsF();
        if (b == null) return;
        screen.composerResizeGroupCenterX = b[0] + b[2] / 2.0;
        screen.composerResizeGroupCenterY = b[1] + b[3] / 2.0;
        // The preview scale is floored at 0.01 so the divisions below never divide by zero.
        float previewScale = java.lang.Math.max(0.01f, SettingsComposerCanvasViewport.previewScale(screen, cfg));
        // Screen to world conversion: subtract the canvas view centre, then divide by the preview
        // scale. Example: centre 200, view centre 150, scale 2 gives 25 world units.
        screen.composerResizeStartCenterWorldX = (screen.composerResizeGroupCenterX - SettingsComposerCanvasViewport.canvasViewCenterX(screen)) / previewScale;
        screen.composerResizeStartCenterWorldY = (screen.composerResizeGroupCenterY - SettingsComposerCanvasViewport.canvasViewCenterY(screen, cfg)) / previewScale;
        // Floored at 6 px so a press very near the centre does not give a tiny denominator that
        // would make the scale factor jump.
        double startR = java.lang.Math.max(6.0, java.lang.Math.hypot(mouseX - screen.composerResizeGroupCenterX, mouseY - screen.composerResizeGroupCenterY));
        screen.composerResizeStartDistance = startR;
        // Capture the outward drag axis once in screen px.
        screen.composerResizeCenterX = screen.composerResizeGroupCenterX;
        screen.composerResizeCenterY = screen.composerResizeGroupCenterY;
        // Divided by startR to get the drag direction. Because startR is floored at 6, a press
        // closer than 6 px gives a vector shorter than one. Example: an offset of (3,0) gives
        // (0.5,0).
        screen.composerResizeOutX = (mouseX - screen.composerResizeGroupCenterX) / startR;
        screen.composerResizeOutY = (mouseY - screen.composerResizeGroupCenterY) / startR;
        screen.composerResizeStartProj = startR; // start radial projection == distance
        screen.composerResizeStartGroupOffX = comp.groupOffsetX;
        screen.composerResizeStartGroupOffY = comp.groupOffsetY;
        // Natural Y positions are read before any scaling so that start world Y matches the layout
        // at press time.
        Map<String, Float> startNatY = SettingsComposerChangeCoordinator.naturalYWorld(screen, cfg, comp);
        for (int i = 0; i < 4; i++) {
            String kindK = screen.composerKindForIndex(i);
            Object elK = screen.composerElementForKind(comp, kindK);
            // Slots with no element get scale 1 and offset 0, so the arrays are fully defined for
            // all four slots.
            screen.composerResizeStartScaleMulti[i] = elK != null ? screen.composerElementScale(elK) : 1f;
            screen.composerResizeStartScaleMultiY[i] = elK != null ? screen.composerElementScaleY(elK) : 1f;
            screen.composerResizeStartOffX[i] = elK != null ? screen.composerOffsetX(elK) : 0f;
            screen.composerResizeStartOffY[i] = elK != null ? screen.composerOffsetY(elK) : 0f;
            Float natY = startNatY.get(kindK);
            screen.composerResizeStartWorldX[i] = screen.composerResizeStartGroupOffX + screen.composerResizeStartOffX[i];
            // World Y adds the natural centre Y, or 0 when the layout has no entry for the kind,
            // to the group and element offsets.
            screen.composerResizeStartWorldY[i] = (natY != null ? natY : 0f) + screen.composerResizeStartGroupOffY + screen.composerResizeStartOffY[i];
        }
    }

    /**
     * Packs the screen's snap start edges and lock state into the snap model and writes the guides
     * and the updated lock back to the screen. This keeps the lock across successive drag updates.
     * Returns the adjusted screen-px delta as {dx, dy}.
     */
    static float[] computeSnap(SettingsScreen screen, float[] s, float dxIn, float dyIn) {
        SettingsComposerSnapModel.SnapResult result = SettingsComposerSnapModel.compute(
                s,
                dxIn,
                dyIn,
                screen.composerSnapThreshold(),
                new SettingsComposerSnapModel.StartState(
                        screen.composerSnapStartL, screen.composerSnapStartCX, screen.composerSnapStartR,
                        screen.composerSnapStartT, screen.composerSnapStartCY, screen.composerSnapStartB),
                new SettingsComposerSnapModel.LockState(
                        screen.composerSnapLockAnchorX, screen.composerSnapLockAnchorY,
                        screen.composerSnapLockTierX, screen.composerSnapLockTierY,
                        screen.composerSnapLockTargetX, screen.composerSnapLockTargetY),
                (l, cx, r, thr) -> pickSnapX(screen, l, cx, r, thr),
                (t, cy, b, thr) -> pickSnapY(screen, t, cy, b, thr));
        screen.composerSnapGX = result.guideX();
        screen.composerSnapGY = result.guideY();
        SettingsComposerSnapModel.LockState lock = result.lock();
        screen.composerSnapLockAnchorX = lock.anchorX();
        screen.composerSnapLockAnchorY = lock.anchorY();
        screen.composerSnapLockTierX = lock.tierX();
        screen.composerSnapLockTierY = lock.tierY();
        screen.composerSnapLockTargetX = lock.targetX();
        screen.composerSnapLockTargetY = lock.targetY();
        return new float[]{result.dx(), result.dy()};
    }

    /**
     * Supplies the snap model with the horizontal candidates: the canvas centre, the inner rect,
     * the gutter, and the per-slot screen rects. The selection set lets it tell the selected slots
     * from the others.
     */
    static float[] pickSnapX(SettingsScreen screen, float l, float cx, float r, float thr) {
        return SettingsComposerSnapModel.pickSnapX(
                l, cx, r, thr,
                SettingsComposerCanvasViewport.canvasCenterX(screen), screen.composerCanvasInnerRect(),
                screen.composerGutterPx(), screen.composerSelection,
                screen::composerKindForIndex,
                screen.composerElScreenXF, screen.composerElScreenWF, screen.composerElScreenHF
        );
    }

    /**
     * Vertical counterpart of pickSnapX, using Y positions and the canvas centre Y.
     */
    static float[] pickSnapY(SettingsScreen screen, float t, float cy, float b, float thr) {
        return SettingsComposerSnapModel.pickSnapY(
                t, cy, b, thr,
                SettingsComposerCanvasViewport.canvasCenterY(screen), screen.composerCanvasInnerRect(),
                screen.composerGutterPx(), screen.composerSelection,
                screen::composerKindForIndex,
                screen.composerElScreenYF, screen.composerElScreenWF, screen.composerElScreenHF
        );
    }

    /**
     * Each call works from the total pointer movement since the press, applied to the start
     * offsets, so repeated calls never add up rounding error. The steps are: screen delta,
     * optional snapping, conversion to world units, group clamp, writing offsets, and a rect
     * refresh.
     */
    static void updateDrag(SettingsScreen screen, ModConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        if (screen.composerSelection.isEmpty()) return;
        float previewScale = java.lang.Math.max(0.01f, SettingsComposerCanvasViewport.previewScale(screen, cfg));
        float dxPixels = (float) (mouseX - screen.composerDragStartMx);
        float dyPixels = (float) (mouseY - screen.composerDragStartMy);
        // Horizontal motion is removed before snapping so the snap model only sees vertical
        // movement when the config forces horizontal centering.
        if (cfg != null && cfg.labelStylistAlwaysCenterHorizontally) dxPixels = 0f;
        // Guides are cleared on every update, so they stay NaN (hidden) when Ctrl is held or the
        // selection has no bounds.
        screen.composerSnapGX = Float.NaN;
        screen.composerSnapGY = Float.NaN;
        // Holding Ctrl skips snapping and uses the raw pointer delta.
        if (!UiInputUtil.isCtrlDown()) {
            float[] b = screen.composerSelectionBoundsF();
            if (b != null) {
                float[] snapped = computeSnap(screen, b, dxPixels, dyPixels);
                dxPixels = snapped[0];
                dyPixels = snapped[1];
            }
        }
        // Example: a 30 px drag at preview scale 2 moves 15 world units.
        float worldDx = dxPixels / previewScale;
        float worldDy = dyPixels / previewScale;
        // Cleared again after conversion because snapping can return a horizontal correction even
        // when the raw X delta was zero.
        if (cfg != null && cfg.labelStylistAlwaysCenterHorizontally) worldDx = 0f;
        // The clamp gets the start offsets and returns a possibly smaller delta. The same delta
        // goes to every selected element, so the group keeps its shape.
        float[] clamped = screen.composerClampGroupDelta(cfg, comp,
                screen.composerDragStartOffX, screen.composerDragStartOffY, worldDx, worldDy);
        worldDx = clamped[0];
        worldDy = clamped[1];
        for (String kind : screen.composerSelection) {
            int idx = screen.composerKindIndex(kind);
            if (idx < 0) continue;
            Object el = screen.composerElementForKind(comp, kind);
            if (el == null) continue;
            screen.composerSetOffsets(el,
                    screen.composerDragStartOffX[idx] + worldDx,
                    screen.composerDragStartOffY[idx] + worldDy);
        }
        // Rects are refreshed so later hit tests and the next snap pass see the new positions.
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
    }

    /**
     * Uses the world positions captured by beginGroupResize.
     */
    static void restoreCentersFromResizeSnapshot(SettingsScreen screen, ModConfig cfg, LabelComposition comp) {
        restoreCentersFromResizeSnapshot(screen, cfg, comp, screen.composerResizeStartWorldX, screen.composerResizeStartWorldY);
    }

    /**
     * Turns pointer movement into a scale factor taken against the resize-start snapshot.
     * Multi-selection scales all picked elements about the group centre. A single shape with a
     * handle scales per axis, and any other single element gets a uniform scale.
     */
    static void updateResize(SettingsScreen screen, ModConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        if (screen.composerSelection.isEmpty()) return;
        // Project (cur - centre) onto the start drag direction: outward radial motion gives a
        // uniform factor; perpendicular (tangential) motion is ignored.
        double curOffX = mouseX - screen.composerResizeCenterX;
        double curOffY = mouseY - screen.composerResizeCenterY;
        double projRaw = curOffX * screen.composerResizeOutX + curOffY * screen.composerResizeOutY;
        double proj = java.lang.Math.max(6.0, projRaw);
        double startProj = java.lang.Math.max(6.0, screen.composerResizeStartProj);
        // Example: start distance 40 with direction (1,0), pointer now at centre+(60,25), gives
        // projection 60 and f=1.5; the 25 px sideways part is ignored. Dragging back past the
        // centre floors the projection to 6, giving f=0.15.
        float f = (float) (proj / startProj);
        f = java.lang.Math.max(0.02f, f);
        boolean singleSelect = screen.composerSelectionSize() < 2;
        if (!singleSelect) {
            // Clamp so no picked element's cumulative scale leaves [0.25, 2].
            float effF = f;
            for (int i = 0; i < 4; i++) {
                String kind = screen.composerKindForIndex(i);
                if (!screen.composerSelection.contains(kind)) continue;
                // Start scale floored at 0.0001 so the bound divisions cannot divide by zero.
                float cs = java.lang.Math.max(0.0001f, screen.composerResizeStartScaleMulti[i]);
                effF = java.lang.Math.min(effF, 2.0f / cs);
                effF = java.lang.Math.max(effF, 0.25f / cs);
            }
            screen.composerApplySelectionScaleFromSnapshot(cfg, comp, screen.composerSelection,
                    screen.composerResizeStartScaleMulti, screen.composerResizeStartScaleMultiY,
                    screen.composerResizeStartWorldX, screen.composerResizeStartWorldY,
                    screen.composerResizeStartCenterWorldX, screen.composerResizeStartCenterWorldY, effF);
            // Each selected element's offsets are clamped after scaling, since growing can push an
            // element past the allowed area.
            for (String kind : screen.composerSelection) {
                screen.composerClampElementOffsets(cfg, comp, kind);
            }
            SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
            return;
        }

        String primary = screen.composerSelectionPrimary();
        Object selected = screen.composerElementForKind(comp, primary);
        if (selected == null) return;
        // Handle signs are (x,y): 0 (-1,-1), 1 (0,-1), 2 (1,-1), 3 (1,0), 4 (1,1), 5 (0,1), 6
        // (-1,1), 7 (-1,0). Even indices are corners and odd indices are edges. A shape with a
        // negative handle index takes the uniform path below.
        if (selected instanceof ShapeElement sh && screen.composerResizeHandleIdx >= 0) {
            // Single shape with a handle: corner handles scale both axes proportionally,
            // edge handles stretch one axis by the drag distance from the centre.
            int hi = screen.composerResizeHandleIdx;
            boolean corner = hi == 0 || hi == 2 || hi == 4 || hi == 6;
            boolean affectsX = !corner && (hi == 3 || hi == 7);
            boolean affectsY = !corner && (hi == 1 || hi == 5);
            int signX = (hi == 2 || hi == 3 || hi == 4) ? 1 : ((hi == 0 || hi == 6 || hi == 7) ? -1 : 0);
            int signY = (hi == 4 || hi == 5 || hi == 6) ? 1 : ((hi == 0 || hi == 1 || hi == 2) ? -1 : 0);
            float fX = 1f, fY = 1f;
            if (corner) {
                // Corner: proportional scale on both axes; centres are then restored
                // from the resize-start snapshot.
                screen.composerSetShapeScale(sh, screen.composerResizeStartScale * f, screen.composerResizeStartScaleY * f);
                restoreCentersFromResizeSnapshot(screen, cfg, comp);
                SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
                for (String kind : screen.composerSelection) screen.composerClampElementOffsets(cfg, comp, kind);
                SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
                return;
            }
            // A half-size above 0.001 is needed to divide; otherwise the factor stays 1 and that
            // axis is unchanged.
            if (affectsX && screen.composerResizeStartHalfW > 0.001f) {
                // Factor is the signed pointer distance from the centre over the start half-width.
                // Example: left edge (sign -1), half-width 20, pointer 30 px left gives curOffX
                // -30 and fX 1.5. Crossing the centre turns it negative, and the clamp raises it
                // to 0.05.
                fX = (float) (signX * curOffX) / screen.composerResizeStartHalfW;
                fX = net.minecraft.util.Mth.clamp(fX, 0.05f, 16f);
            }
            if (affectsY && screen.composerResizeStartHalfH > 0.001f) {
                fY = (float) (signY * curOffY) / screen.composerResizeStartHalfH;
                fY = net.minecraft.util.Mth.clamp(fY, 0.05f, 16f);
            }
            // At 90/270 degrees the shape's local axes are swapped relative to the screen,
            // so the screen-axis factors apply to the other local axis.
            int rotMod = ((sh.rotationDeg % 360) + 360) % 360;
            float scaleXNew, scaleYNew;
            if (rotMod == 90 || rotMod == 270) {
                scaleXNew = screen.composerResizeStartScale * fY;
                scaleYNew = screen.composerResizeStartScaleY * fX;
            } else {
                scaleXNew = screen.composerResizeStartScale * fX;
                scaleYNew = screen.composerResizeStartScaleY * fY;
            }
            screen.composerSetShapeScale(sh, scaleXNew, scaleYNew);
        } else {
            // Non-shape elements get one uniform scale from the start scale times f.
            screen.composerSetElementScale(selected, screen.composerResizeStartScale * f);
        }
        // Re-place every element's centre from the resize-start snapshot so the size
        // change does not shift element positions.
        restoreCentersFromResizeSnapshot(screen, cfg, comp);
        // Rects are refreshed once before clamping and once after, so the stored rects match the
        // final clamped offsets.
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
        for (String kind : screen.composerSelection) screen.composerClampElementOffsets(cfg, comp, kind);
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
    }

    /**
     * The marquee only counts once it passes a threshold derived from the screen scale; the canvas
     * model decides using the start and current corners and the active flag.
     */
    static int[] marqueeRect(SettingsScreen screen) {
        return SettingsComposerCanvasModel.marqueeRect(
                screen.composerMarqueeActive,
                screen.composerMarqueeStartX,
                screen.composerMarqueeStartY,
                screen.composerMarqueeCurX,
                screen.composerMarqueeCurY,
                SettingsComposerCanvasModel.marqueeThreshold(screen.screenScale)
        );
    }

    /**
     * Passes the marquee rect, the per-slot screen rects, the additive flag, the baseline and the
     * live selection set to the selection model; its result becomes the selected kind.
     */
    static void commitMarquee(SettingsScreen screen) {
        screen.composerSelectedKind = SettingsComposerSelectionModel.commitMarquee(
                marqueeRect(screen),
                screen.composerElScreenXF,
                screen.composerElScreenYF,
                screen.composerElScreenWF,
                screen.composerElScreenHF,
                screen.composerMarqueeAdditive,
                screen.composerMarqueeBaseline,
                screen.composerSelection,
                screen::composerKindForIndex);
    }

    /**
     * Builds a kind-to-natural-centre-Y map from one layout, in layout order. A null supplier or
     * layout gives an empty map, and a kind repeated in the layout keeps its last value.
     */
    static java.util.Map<String, Float> naturalYWorld(java.util.function.Supplier<LabelCompositionRenderer.CompositionLayout> layoutSupplier) {
        java.util.LinkedHashMap<String, Float> out = new java.util.LinkedHashMap<>();
        LabelCompositionRenderer.CompositionLayout layout = layoutSupplier != null ? layoutSupplier.get() : null;
        if (layout != null) {
            for (LabelCompositionRenderer.CompositionElementLayout element : layout.elements) out.put(element.kind, element.naturalCenterY);
        }
        return out;
    }

    /**
     * The supplier must build a fresh layout on each call, or pre and post would match and nothing
     * would move. Example: a natural Y of 10 before and 14 after lowers that element's Y offset by
     * 4.
     */
    static void reorderPreservingY(LabelComposition comp, java.util.function.Supplier<LabelCompositionRenderer.CompositionLayout> layoutSupplier, Runnable mutate) {
        java.util.Map<String, Float> preY = naturalYWorld(layoutSupplier);
        mutate.run();
        java.util.Map<String, Float> postY = naturalYWorld(layoutSupplier);
        preserveWorldY(comp, preY, postY);
    }

    /**
     * Centres the whole composition by shifting the group offset, not element offsets. The
     * midpoint comes from the union of all background rects. Example: minX -10 and maxX 30 give a
     * midpoint of 10, so groupOffsetX drops by 10. Recompute only runs when something moved.
     */
    static boolean centerCompositionBounds(LabelComposition comp, java.util.function.Supplier<LabelCompositionRenderer.CompositionLayout> layoutSupplier,
                                           boolean horizontal, boolean vertical, Runnable recompute) {
        if (comp == null || (!horizontal && !vertical)) return false;
        Bounds bounds = boundsFor(layoutSupplier, null);
        if (bounds == null) return false;
        boolean changed = applyCompositionCenter(comp,
                (bounds.minX + bounds.maxX) * 0.5f,
                (bounds.minY + bounds.maxY) * 0.5f,
                horizontal,
                vertical);
        if (changed && recompute != null) recompute.run();
        return changed;
    }

    /**
     * Each axis is corrected only when its midpoint is more than 0.001 from zero, so an
     * already-centred composition reports no change.
     */
    static boolean applyCompositionCenter(LabelComposition comp, float centerX, float centerY, boolean horizontal, boolean vertical) {
        if (comp == null || (!horizontal && !vertical)) return false;
        boolean changed = false;
        if (horizontal && java.lang.Math.abs(centerX) > 0.001f) {
            comp.groupOffsetX -= centerX;
            changed = true;
        }
        if (vertical && java.lang.Math.abs(centerY) > 0.001f) {
            comp.groupOffsetY -= centerY;
            changed = true;
        }
        return changed;
    }

    /**
     * Like centerCompositionBounds, but only the given kinds' own offsets move, and the group
     * offset stays. Duplicate kinds collapse in the set so none is shifted twice. Returns false
     * when no target kind has an element, even if the bounds are off-centre.
     */
    static boolean centerElementKindsBounds(LabelComposition comp, java.util.Collection<String> kinds, java.util.function.Supplier<LabelCompositionRenderer.CompositionLayout> layoutSupplier,
                                            boolean horizontal, boolean vertical, Runnable recompute) {
        if (comp == null || kinds == null || kinds.isEmpty() || (!horizontal && !vertical)) return false;
        java.util.Set<String> targets = new java.util.LinkedHashSet<>(kinds);
        Bounds bounds = boundsFor(layoutSupplier, targets);
        if (bounds == null) return false;
        float dx = horizontal ? -((bounds.minX + bounds.maxX) * 0.5f) : 0f;
        float dy = vertical ? -((bounds.minY + bounds.maxY) * 0.5f) : 0f;
        if (java.lang.Math.abs(dx) <= 0.001f && java.lang.Math.abs(dy) <= 0.001f) return false;
        boolean changed = false;
        for (String kind : targets) {
            Object el = comp.elementForKind(kind);
            if (el == null) continue;
            SettingsComposerElementModel.setOffsets(el,
                    SettingsComposerElementModel.offsetX(el) + dx,
                    SettingsComposerElementModel.offsetY(el) + dy);
            changed = true;
        }
        if (changed && recompute != null) recompute.run();
        return changed;
    }

    /**
     * Same bounds and 0.001 tolerance as centerElementKindsBounds, without changing anything, so a
     * caller can test first.
     */
    static boolean elementNeedsCentering(java.util.Collection<String> kinds, java.util.function.Supplier<LabelCompositionRenderer.CompositionLayout> layoutSupplier,
                                         boolean horizontal, boolean vertical) {
        if (kinds == null || kinds.isEmpty() || (!horizontal && !vertical)) return false;
        Bounds bounds = boundsFor(layoutSupplier, new java.util.LinkedHashSet<>(kinds));
        if (bounds == null) return false;
        return (horizontal && java.lang.Math.abs((bounds.minX + bounds.maxX) * 0.5f) > 0.001f)
                || (vertical && java.lang.Math.abs((bounds.minY + bounds.maxY) * 0.5f) > 0.001f);
    }

    /**
     * Runs mutate and then rewrites offsets so each element keeps its world position, even if
     * mutate changed the group offset or the natural layout. A null composition still runs mutate,
     * just without preservation.
     */
    static void mutatePreservingCenters(LabelComposition comp,
                                        java.util.function.Supplier<LabelCompositionRenderer.CompositionLayout> layoutSupplier,
                                        java.util.function.IntFunction<String> kindForIndex,
                                        Runnable mutate) {
        if (comp == null || mutate == null) {
            if (mutate != null) mutate.run();
            return;
        }
        java.util.Map<String, Float> preNat = naturalYWorld(layoutSupplier);
        float[] worldX = new float[4];
        float[] worldY = new float[4];
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 4; i++) {
            String kind = kindForIndex.apply(i);
            Object el = comp.elementForKind(kind);
            Float nat = preNat.get(kind);
            // Only slots that have both an element and a layout entry before mutate are recorded;
            // elements that appear only after mutate are left untouched.
            if (el == null || nat == null) continue;
            seen[i] = true;
            worldX[i] = comp.groupOffsetX + SettingsComposerElementModel.offsetX(el);
            worldY[i] = nat + comp.groupOffsetY + SettingsComposerElementModel.offsetY(el);
        }

        mutate.run();

        java.util.Map<String, Float> postNat = naturalYWorld(layoutSupplier);
        for (int i = 0; i < 4; i++) {
            if (!seen[i]) continue;
            String kind = kindForIndex.apply(i);
            Object el = comp.elementForKind(kind);
            Float nat = postNat.get(kind);
            if (el == null || nat == null) continue;
            // Offset is world minus group minus the new natural Y. Example: world Y 50, natural 20
            // and group 5 give offset 25.
            SettingsComposerElementModel.setOffsets(el,
                    worldX[i] - comp.groupOffsetX,
                    worldY[i] - nat - comp.groupOffsetY);
        }
    }

    /**
     * Moves every selected element by one clamped world delta and saves. Rects are refreshed first
     * so the clamp works from current positions. Returns true in every path, including when the
     * clamp cancels the move and nothing is saved.
     */
    static boolean moveSelectedElements(SettingsScreen screen, ModConfig cfg, LabelComposition comp, float dx, float dy) {
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
        float[] startX = new float[4];
        float[] startY = new float[4];
        // Unselected slots keep 0 in the start arrays handed to the clamp.
        for (String kind : screen.composerSelection) {
            int i = screen.composerKindIndex(kind);
            Object selected = screen.composerElementForKind(comp, kind);
            if (i >= 0 && selected != null) {
                startX[i] = SettingsComposerElementModel.offsetX(selected);
                startY[i] = SettingsComposerElementModel.offsetY(selected);
            }
        }
        float[] clamped = screen.composerClampGroupDelta(cfg, comp, startX, startY, dx, dy);
        float cdx = clamped[0];
        float cdy = clamped[1];
        if (cdx == 0f && cdy == 0f) return true;

        for (String kind : screen.composerSelection) {
            Object selected = screen.composerElementForKind(comp, kind);
            if (selected != null) {
                SettingsComposerElementModel.setOffsets(
                        selected,
                        SettingsComposerElementModel.offsetX(selected) + cdx,
                        SettingsComposerElementModel.offsetY(selected) + cdy);
            }
        }
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
        return true;
    }

    /**
     * Sets every slot's scale from the snapshot, multiplying selected ones by the factor and
     * resetting the others. It then places each element: selected centres scale about the group
     * centre, and others return to their start world position. Example: centre 100, start X 120,
     * factor 1.5 gives 130.
     */
    static void applySelectionScaleFromSnapshot(SettingsScreen screen,
                                                 ModConfig cfg,
                                                 LabelComposition comp,
                                                 java.util.Set<String> selectedKinds,
                                                 float[] startScaleX,
                                                 float[] startScaleY,
                                                 float[] startWorldX,
                                                 float[] startWorldY,
                                                 double centerWorldX,
                                                 double centerWorldY,
                                                 float factor) {
        if (cfg == null || comp == null || selectedKinds == null || selectedKinds.isEmpty()) return;
        // Same 0.02 floor that updateResize uses.
        float f = java.lang.Math.max(0.02f, factor);

        for (int i = 0; i < 4; i++) {
            String kind = screen.composerKindForIndex(i);
            Object el = screen.composerElementForKind(comp, kind);
            if (el == null) continue;
            if (selectedKinds.contains(kind)) {
                if (el instanceof com.rennotec.client.label.compose.ShapeElement sh) {
                    screen.composerSetShapeScale(sh, startScaleX[i] * f, startScaleY[i] * f);
                } else {
                    // Non-shape elements take only the X start scale; the Y snapshot is not used
                    // for them.
                    screen.composerSetElementScale(el, startScaleX[i] * f);
                }
            } else {
                // Non-selected elements are reset to their start scale.
                if (el instanceof com.rennotec.client.label.compose.ShapeElement sh) {
                    screen.composerSetShapeScale(sh, startScaleX[i], startScaleY[i]);
                } else {
                    screen.composerSetElementScale(el, startScaleX[i]);
                }
            }
        }

        // Natural Y is read after scaling because element sizes feed the layout and can move
        // natural centres.
        java.util.Map<String, Float> postNat = SettingsComposerChangeCoordinator.naturalYWorld(screen, cfg, comp);
        for (int i = 0; i < 4; i++) {
            String kind = screen.composerKindForIndex(i);
            Object el = screen.composerElementForKind(comp, kind);
            if (el == null) continue;
                Float natY = postNat.get(kind);
                float targetX = startWorldX[i];
                float targetY = startWorldY[i];
                if (selectedKinds.contains(kind)) {
                    // Selected centres scale about the group centre; others keep their
                    // start position.
                    targetX = (float) (centerWorldX + (startWorldX[i] - centerWorldX) * f);
                    targetY = (float) (centerWorldY + (startWorldY[i] - centerWorldY) * f);
                }
            // Converts the target world position back to an offset by subtracting the current
            // group offset and the post-scale natural Y.
            screen.composerSetOffsets(el, targetX - comp.groupOffsetX, targetY - (natY != null ? natY : 0f) - comp.groupOffsetY);
        }
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
    }

    /**
     * Places every existing element, selected or not, back at its snapshot world position using
     * the current group offset and post-change natural Y. This cancels any drift the scale change
     * caused.
     */
    static void restoreCentersFromResizeSnapshot(SettingsScreen screen,
                                                  ModConfig cfg,
                                                  LabelComposition comp,
                                                  float[] resizeStartWorldX,
                                                  float[] resizeStartWorldY) {
        if (cfg == null || comp == null) return;
        java.util.Map<String, Float> postNat = SettingsComposerChangeCoordinator.naturalYWorld(screen, cfg, comp);
        for (int i = 0; i < 4; i++) {
            String kind = screen.composerKindForIndex(i);
            Object el = screen.composerElementForKind(comp, kind);
            if (el == null) continue;
            Float natY = postNat.get(kind);
            screen.composerSetOffsets(el,
                    resizeStartWorldX[i] - comp.groupOffsetX,
                    resizeStartWorldY[i] - (natY != null ? natY : 0f) - comp.groupOffsetY);
        }
    }

    /**
     * Adjusts only vertical offsets, and only for kinds present in both maps; zero shifts are
     * skipped.
     */
    private static void preserveWorldY(LabelComposition comp, java.util.Map<String, Float> preY, java.util.Map<String, Float> postY) {
        for (java.util.Map.Entry<String, Float> e : preY.entrySet()) {
            Float post = postY.get(e.getKey());
            if (post == null) continue;
            float shift = e.getValue() - post;
            if (shift == 0f) continue;
            Object el = comp.elementForKind(e.getKey());
            if (el != null) {
                SettingsComposerElementModel.setOffsets(el,
                        SettingsComposerElementModel.offsetX(el),
                        SettingsComposerElementModel.offsetY(el) + shift);
            }
        }
    }

    /**
     * Unions the background rects of layout elements, filtered to targets when given, where null
     * means all. Elements with no rect are skipped.
     */
    private static Bounds boundsFor(java.util.function.Supplier<LabelCompositionRenderer.CompositionLayout> layoutSupplier, java.util.Set<String> targets) {
        LabelCompositionRenderer.CompositionLayout layout = layoutSupplier != null ? layoutSupplier.get() : null;
        if (layout == null || layout.elements.isEmpty()) return null;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (LabelCompositionRenderer.CompositionElementLayout element : layout.elements) {
            if (element == null || element.bgRect == null) continue;
            if (targets != null && !targets.contains(element.kind)) continue;
            minX = java.lang.Math.min(minX, element.bgRect.x);
            minY = java.lang.Math.min(minY, element.bgRect.y);
            maxX = java.lang.Math.max(maxX, element.bgRect.right());
            maxY = java.lang.Math.max(maxY, element.bgRect.bottom());
        }
        // If nothing contributed, the minimums stay at positive infinity, so a non-finite edge
        // means there are no bounds and null is returned.
        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) return null;
        return new Bounds(minX, minY, maxX, maxY);
    }

    /**
     * Raw edges only; callers take the midpoints themselves.
     */
    private record Bounds(float minX, float minY, float maxX, float maxY) {
    }
}
