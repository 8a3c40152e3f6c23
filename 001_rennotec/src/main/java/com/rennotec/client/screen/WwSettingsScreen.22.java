package com.rennotec.client.screen;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    private Page page = Page.GENERAL;
    private final List<RowText> stylistRowTexts = new ArrayList<>();
    private final List<SearchJumpTarget> searchJumpTargets = new ArrayList<>();
    private int panelLeft;
    private int panelWidth;
    private int panelRight;
    private boolean searchFilterMode;
    private boolean searchRowTextAllowed;
    private String pendingSearchSectionHeader;
    private String currentSectionHeader;
    private int jumpHighlightBaseX = -1;
    private int jumpHighlightBaseY = -1;
    private int jumpHighlightW;
    private int jumpHighlightH;
    private boolean stylistCompactRows;
    private int stylistRowLabelX;
    private int stylistRowLabelW;
    private int stylistRowControlX;
    private int stylistRowControlW;
    private boolean stylistHsvDragSv;
    private boolean stylistHsvDragHue;
    private String composerSelectedKind = "";
    private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
    private double composerDragStartMx;
    private double composerDragStartMy;
    private final float[] composerDragStartOffX = new float[4];
    private final float[] composerDragStartOffY = new float[4];
    private int composerResizeHandleIdx = -1;
    private float composerResizeStartScale;
    private float composerResizeStartScaleY;
    private float composerResizeStartHalfW;
    private float composerResizeStartHalfH;
    private final float[] composerResizeStartScaleMulti = new float[4];
    private final float[] composerResizeStartScaleMultiY = new float[4];
    private final float[] composerResizeStartWorldX = new float[4];
    private final float[] composerResizeStartWorldY = new float[4];
    private double composerResizeCenterX;
    private double composerResizeCenterY;
    private double composerResizeOutX;
    private double composerResizeOutY;
    private double composerResizeStartProj;
    private double composerResizeStartCenterWorldX;
    private double composerResizeStartCenterWorldY;
    private boolean composerMarqueeActive;
    private boolean composerMarqueeAdditive;
    private double composerMarqueeStartX;
    private double composerMarqueeStartY;
    private double composerMarqueeCurX;
    private double composerMarqueeCurY;
    private final LinkedHashSet<String> composerMarqueeBaseline = new LinkedHashSet<>();
    private final int[] composerElScreenX = new int[4];
    private final int[] composerElScreenY = new int[4];
    private final int[] composerElScreenW = new int[4];
    private final int[] composerElScreenH = new int[4];
    private final float[] composerElScreenXF = new float[4];
    private final float[] composerElScreenYF = new float[4];
    private final float[] composerElScreenWF = new float[4];
    private final float[] composerElScreenHF = new float[4];
    private float composerSnapGX = Float.NaN;
    private float composerSnapGY = Float.NaN;
    @Environment(EnvType.CLIENT)
    private record RowText(int y, String label, String description, String meta, int boxHeight, int x, int w, int labelColor, int descColor, Runnable action) {
    }
    @Environment(EnvType.CLIENT)
    private record SearchJumpTarget(Page page, String section, String label, int x, int y, int w, int h) {
    }

    /**
     * Hit test in the element's local space, with lx/ly measured from its center. tol widens both
     * half-extents, so the box check rejects anything outside the padded rectangle before the
     * per-shape test.
     */
    private boolean shapePrimitiveContains(ShapeElement.Type type, float lx, float ly, float halfW, float halfH, float tol) {
        float ax = halfW + tol;
        float ay = halfH + tol;
        if (Math.abs(lx) > ax || Math.abs(ly) > ay) {
            return false;
        }
        switch (type) {
            case SQUARE -> {
                return true;
            }
            case CIRCLE -> {
                // Guards the division below. With zero extents and no tolerance, a circle or
                // diamond never hits.
                if (ax <= 0.0F || ay <= 0.0F) return false;
                float nx = lx / ax;
                float ny = ly / ay;
                return (nx * nx + ny * ny) <= 1.0F;
            }
            case DIAMOND -> {
                if (ax <= 0.0F || ay <= 0.0F) return false;
                float nx = Math.abs(lx) / ax;
                float ny = Math.abs(ly) / ay;
                return (nx + ny) <= 1.0F;
            }
            // The apex is at the top (ly = -ay gives yT = 0 and zero width) and the base is at the
            // bottom with full half-width ax. With halfW = halfH = 10 and tol 0, the center (0,0)
            // gives yT = 0.5, so hits need |lx| <= 5.
            case TRIANGLE -> {
                if (ay <= 0.0F) return false;
                float yT = (ly + ay) / (2.0F * ay);
                yT = class_3532.method_15363(yT, 0.0F, 1.0F);
                float xMax = ax * yT;
                return Math.abs(lx) <= xMax + tol;
            }
            default -> {
                return true;
            }
        }
    }

    private boolean composerHitSelectedHandle(double mouseX, double mouseY) {
        return composerHitSelectedHandleIndex(mouseX, mouseY) >= 0;
    }

    /**
     * Returns the index of the handle under the cursor on the primary selected element, or -1. c
     * holds x,y pairs, so pair i/2 is handle index i/2.
     */
    private int composerHitSelectedHandleIndex(double mouseX, double mouseY) {
        if (composerSelectedKind == null || composerSelectedKind.isBlank()) {
            return -1;
        }
        int idx = composerKindIndex(composerSelectedKind);
        if (idx < 0 || composerElScreenW[idx] <= 0 || composerElScreenH[idx] <= 0) {
            return -1;
        }
        int[] c = composerHandleCenters(composerElScreenX[idx], composerElScreenY[idx], composerElScreenW[idx], composerElScreenH[idx]);
        WwConfig cfg = rennoTecClient.getConfig();
        boolean[] visibleMask = null;
        if (cfg != null && cfg.defaultLabelComposition != null) {
            visibleMask = composerHandleVisibilityForKind(cfg.defaultLabelComposition, composerSelectedKind);
        }
        int handle = composerHandleHit();
        for (int i = 0; i < c.length; i += 2) {
            int handleIdx = i / 2;
            // Handles past the end of the visibility mask, or with no mask at all, count as
            // visible.
            if (visibleMask != null && handleIdx < visibleMask.length && !visibleMask[handleIdx]) {
                continue;
            }
            // Square hit box reaching composerHandleHit() pixels each way from the handle center.
            if (Math.abs(mouseX - c[i]) <= handle && Math.abs(mouseY - c[i + 1]) <= handle) {
                return handleIdx;
            }
        }
        return -1;
    }
    /**
     * Offsets are always rebuilt from the drag-start snapshot plus the total delta, never added
     * per event, so repeated calls do not build up rounding or snapping drift.
     */
    private void composerUpdateDrag(WwConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        if (composerSelection.isEmpty()) {
            return;
        }
        // Mouse movement in screen pixels since the drag started.
        float previewScale = Math.max(0.01f, composerPreviewScale(cfg));
        float dxPixels = (float)(mouseX - composerDragStartMx);
        float dyPixels = (float)(mouseY - composerDragStartMy);
        // Horizontal motion is zeroed before snapping so a snap cannot bring it back. It is zeroed
        // again after conversion.
        if (cfg != null && cfg.labelStylistAlwaysCenterHorizontally) {
            dxPixels = 0.0f;
        }
        // Reset snap guides; they are set again if a snap matched.
        // Snapping adjusts the pixel delta of the selection bounds. Ctrl bypasses snapping.
        composerSnapGX = Float.NaN;
        composerSnapGY = Float.NaN;
        if (!isCtrlDown()) {
            float[] b = composerSelectionBoundsF();
            if (b != null) {
                float[] snapped = composerComputeSnap(b, dxPixels, dyPixels);
                dxPixels = snapped[0];
                dyPixels = snapped[1];
            }
        }
        // The drag start snapshot is in world-offset space: convert the pixel delta back to
        // world offsets using the preview scale.
        float worldDx = dxPixels / previewScale;
        float worldDy = dyPixels / previewScale;
        if (cfg != null && cfg.labelStylistAlwaysCenterHorizontally) {
            worldDx = 0.0f;
        }
        // Clamp the delta for the whole selection as one group.
        float[] clamped = composerClampGroupDelta(cfg, comp, composerDragStartOffX, composerDragStartOffY, worldDx, worldDy);
        worldDx = clamped[0];
        worldDy = clamped[1];
        for (String kind : composerSelection) {
            int idx = composerKindIndex(kind);
            if (idx < 0) {
                continue;
            }
            Object el = composerElementForKind(comp, kind);
            if (el == null) {
                continue;
            }
            composerSetOffsets(el, composerDragStartOffX[idx] + worldDx, composerDragStartOffY[idx] + worldDy);
        }
        if (cfg != null && cfg.labelStylistAlwaysCenterHorizontally) {
            // With forced centering, each element is centered on its own, not moved as a group.
            composerCenterElementKindsIndividuallyX(cfg, comp, composerSelection);
        }
        composerComputeElementRects(cfg, comp);
    }

    /**
     * Scales the selection by factor about a world-space center, always relative to the given
     * snapshot, so calling it again with a new factor replaces the previous one. Arrays are
     * indexed by composerKindForIndex order.
     */
    private void composerApplySelectionScaleFromSnapshot(WwConfig cfg,
                                                         LabelComposition comp,
                                                         Set<String> selectedKinds,
                                                         float[] startScaleX,
                                                         float[] startScaleY,
                                                         float[] startWorldX,
                                                         float[] startWorldY,
                                                         double centerWorldX,
                                                         double centerWorldY,
                                                         float factor) {
        if (cfg == null || comp == null || selectedKinds == null || selectedKinds.isEmpty()) {
            return;
        }
        // The floor keeps scales positive when the factor is zero or negative.
        float f = Math.max(0.02f, factor);
        for (int i = 0; i < 4; i++) {
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            if (el == null) continue;
            if (selectedKinds.contains(kind)) {
                if (el instanceof ShapeElement sh) {
                    composerSetShapeScale(sh, startScaleX[i] * f, startScaleY[i] * f);
                } else {
                    composerSetElementScale(el, startScaleX[i] * f);
                }
            } else {
                // Non-selected elements are reset to their start scale.
                if (el instanceof ShapeElement sh) {
                    composerSetShapeScale(sh, startScaleX[i], startScaleY[i]);
                } else {
                    composerSetElementScale(el, startScaleX[i]);
                }
            }
        }
        // Natural Y depends on the new scales, so it is read only after all scales are set. Stored
        // offsets are world position minus natural Y minus the group offset.
        Map<String, Float> postNat = composerNaturalYWorld(cfg, comp);
        for (int i = 0; i < 4; i++) {
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            if (el == null) continue;
            Float natY = postNat.get(kind);
            float targetX = startWorldX[i];
            float targetY = startWorldY[i];
            if (selectedKinds.contains(kind)) {
                // Positions spread from the center by the same factor: center 0, start 10 and f
                // 1.5 give 15.
                targetX = (float)(centerWorldX + (startWorldX[i] - centerWorldX) * f);
                targetY = (float)(centerWorldY + (startWorldY[i] - centerWorldY) * f);
            }
            composerSetOffsets(el, targetX - comp.groupOffsetX, targetY - (natY != null ? natY : 0.0f) - comp.groupOffsetY);
        }
        composerComputeElementRects(cfg, comp);
    }

    /**
     * After a scale change moves each element's natural Y, this re-derives offsets so every
     * element keeps its drag-start world position.
     */
    private void composerRestoreCentersFromResizeSnapshot(WwConfig cfg, LabelComposition comp) {
        if (cfg == null || comp == null) {
            return;
        }
        Map<String, Float> postNat = composerNaturalYWorld(cfg, comp);
        for (int i = 0; i < 4; i++) {
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            if (el == null) continue;
            Float natY = postNat.get(kind);
            composerSetOffsets(el,
                    composerResizeStartWorldX[i] - comp.groupOffsetX,
                    composerResizeStartWorldY[i] - (natY != null ? natY : 0.0f) - comp.groupOffsetY);
        }
    }
    private void composerUpdateResize(WwConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        if (composerSelection.isEmpty()) {
            return;
        }
        double curOffX = mouseX - composerResizeCenterX;
        double curOffY = mouseY - composerResizeCenterY;
        // Dot product with the outward handle direction, so only movement along that axis changes
        // size.
        double projRaw = curOffX * composerResizeOutX + curOffY * composerResizeOutY;
        // Projection onto the outward handle direction, floored at 6 pixels.
        double proj = Math.max(6.0, projRaw);
        // Both values share the 6 px floor, so moving past the center gives a small factor, not a
        // zero or negative one. Start 40 and current 60 give f = 1.5.
        double startProj = Math.max(6.0, composerResizeStartProj);
        float f = (float)(proj / startProj);
        f = Math.max(0.02f, f);
        boolean singleSelect = composerSelectionSize() < 2;
        if (!singleSelect) {
            // Group scaling: scale every selected element by the factor around the drag-start center.
            float effF = f;
            // Limit the factor so each selected element's scale stays between 0.25 and 2.0.
            for (int i = 0; i < 4; i++) {
                String kk = composerKindForIndex(i);
                if (!composerSelection.contains(kk)) continue;
                // For a start scale of 0.5 the factor is held to 0.5..4. The lower bound is
                // applied last.
                float cs = Math.max(0.0001f, composerResizeStartScaleMulti[i]);
                effF = Math.min(effF, 2.0f / cs);
                effF = Math.max(effF, 0.25f / cs);
            }
            composerApplySelectionScaleFromSnapshot(cfg, comp, composerSelection,
                    composerResizeStartScaleMulti, composerResizeStartScaleMultiY,
                    composerResizeStartWorldX, composerResizeStartWorldY,
                    composerResizeStartCenterWorldX, composerResizeStartCenterWorldY,
                    effF);
            // Clamping runs after scaling because a larger element can be pushed out of bounds.
            for (String kindx : composerSelection) {
                composerClampElementOffsets(cfg, comp, kindx);
            }
            composerComputeElementRects(cfg, comp);
            return;
        }
        String primary = composerSelectionPrimary();
        Object selected = composerElementForKind(comp, primary);
        if (selected == null) {
            return;
        }
        if (selected instanceof ShapeElement sh && composerResizeHandleIdx >= 0) {
            // Map the 8 handle positions to what they affect: TOP / BOTTOM handles resize the
            // Y axis only; LEFT / RIGHT handles resize the X axis only; corners proportionally
            // scale both axes.
            int hi = composerResizeHandleIdx; // 0=TL,1=T,2=TR,3=R,4=BR,5=B,6=BL,7=L
            boolean corner = (hi == 0 || hi == 2 || hi == 4 || hi == 6);
            boolean affectsX = !corner && (hi == 3 || hi == 7);
            boolean affectsY = !corner && (hi == 1 || hi == 5);
            // Per-handle sign so dragging the handle outward (away from center) grows and inward shrinks.
            int signX = (hi == 2 || hi == 3 || hi == 4) ? 1 : ((hi == 0 || hi == 6 || hi == 7) ? -1 : 0);
            int signY = (hi == 4 || hi == 5 || hi == 6) ? 1 : ((hi == 0 || hi == 1 || hi == 2) ? -1 : 0);
            // Independent per-axis scale factors.
            float fX = 1.0f, fY = 1.0f;
            if (corner) {
                // Corners keep the drag-start aspect ratio by applying one factor to both axes.
                composerSetShapeScale(sh, composerResizeStartScale * f, composerResizeStartScaleY * f);
                // Corner: both axes are scaled proportionally by the projected mouse distance.
                composerRestoreCentersFromResizeSnapshot(cfg, comp);
                composerComputeElementRects(cfg, comp);
                for (String kindx : composerSelection) {
                    composerClampElementOffsets(cfg, comp, kindx);
                }
                composerComputeElementRects(cfg, comp);
                return;
            } else {
                if (affectsX && composerResizeStartHalfW > 0.001f) {
                    // The dragged edge follows the cursor, measured from the center. With a start
                    // half-width of 20 and the cursor 30 px outward, fX = 1.5. Dragging past the
                    // center goes negative and clamps to 0.05.
                    fX = (float) (signX * curOffX) / composerResizeStartHalfW;
                    fX = class_3532.method_15363(fX, 0.05f, 16.0f);
                }
                if (affectsY && composerResizeStartHalfH > 0.001f) {
                    fY = (float) (signY * curOffY) / composerResizeStartHalfH;
                    fY = class_3532.method_15363(fY, 0.05f, 16.0f);
                }
            }
            // When the shape is rotated 90 or 270, width and height swap.
            // Adjust which axis each scale maps to.
            int rotMod = ((sh.rotationDeg % 360) + 360) % 360;
            float nSX, nSY;
            if (rotMod == 90 || rotMod == 270) {
                nSX = composerResizeStartScale * fY;
                nSY = composerResizeStartScaleY * fX;
            } else {
                nSX = composerResizeStartScale * fX;
                nSY = composerResizeStartScaleY * fY;
            }
            composerSetShapeScale(sh, nSX, nSY);
        } else {
            composerSetElementScale(selected, composerResizeStartScale * f);
        }
        composerRestoreCentersFromResizeSnapshot(cfg, comp);
        // Rects are recomputed before clamping so it sees the new sizes, and again after so they
        // match the clamped offsets.
        composerComputeElementRects(cfg, comp);
        for (String kindx : composerSelection) {
            composerClampElementOffsets(cfg, comp, kindx);
        }
        composerComputeElementRects(cfg, comp);
    }

    /**
     * Index order shared by all four-slot composer arrays.
     */
    private String composerKindForIndex(int idx) {
        return switch (idx) {
            case 0 -> "icon";
            case 1 -> "text";
            case 2 -> "distance";
            case 3 -> "shape";
            default -> "";
        };
    }

    /**
     * Returns {x, y, w, h}. Returns null until the drag passes the threshold, so a plain click
     * never counts as a marquee.
     */
    private int[] composerMarqueeRect() {
        if (!composerMarqueeActive) {
            return null;
        }
        double dx = composerMarqueeCurX - composerMarqueeStartX;
        double dy = composerMarqueeCurY - composerMarqueeStartY;
        if (Math.hypot(dx, dy) < composerMarqueeThreshold()) {
            return null;
        }
        int x0 = (int)Math.round(Math.min(composerMarqueeStartX, composerMarqueeCurX));
        int y0 = (int)Math.round(Math.min(composerMarqueeStartY, composerMarqueeCurY));
        int x1 = (int)Math.round(Math.max(composerMarqueeStartX, composerMarqueeCurX));
        int y1 = (int)Math.round(Math.max(composerMarqueeStartY, composerMarqueeCurY));
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    private void composerCommitMarquee() {
        int[] r = composerMarqueeRect();
        if (r == null) {
            return;
        }
        int mx0 = r[0];
        int my0 = r[1];
        int mx1 = r[0] + r[2];
        int my1 = r[1] + r[3];
        LinkedHashSet<String> hits = new LinkedHashSet<>();
        for (int i = 0; i < 4; i++) {
            // Hit-test against the fractional element rects.
            if (!(composerElScreenWF[i] > 0.0f) || !(composerElScreenHF[i] > 0.0f)) {
                continue;
            }
            float ex0 = composerElScreenXF[i];
            float ey0 = composerElScreenYF[i];
            float ex1 = ex0 + composerElScreenWF[i];
            float ey1 = ey0 + composerElScreenHF[i];
            // intersect in continuous space
            if (ex1 >= mx0 && ex0 <= mx1 && ey1 >= my0 && ey0 <= my1) {
                hits.add(composerKindForIndex(i));
            }
        }
        composerSelection.clear();
        // Additive mode toggles: hits already in the baseline are removed, and the others are
        // added.
        if (composerMarqueeAdditive) {
            composerSelection.addAll(composerMarqueeBaseline);
            for (String k : hits) {
                if (composerMarqueeBaseline.contains(k)) {
                    composerSelection.remove(k);
                } else {
                    composerSelection.add(k);
                }
            }
        } else {
            composerSelection.addAll(hits);
        }
        // The primary kind is the first in insertion order, or empty when nothing is selected.
        composerSelectedKind = composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
    }

    /**
     * Returns the next y. While filtering, the header is only held as pending and takes no space,
     * so it shows only if a matching row follows.
     */
    private int addStylistSectionHeader(int y, String text, int x, int w) {
        String headerText = text == null ? "" : text;
        currentSectionHeader = headerText;
        if (searchFilterMode) {
            pendingSearchSectionHeader = headerText;
            return y;
        }
        stylistRowTexts.add(new RowText(y, headerText, null, null, 0, x, Math.max(0, w), 0xFF4C9AFF, 0xFF8FA0B3, null));
        return y + 16;
    }

    private void updateStylistColorLabelsDependentUi() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) {
            return;
        }
        // The HSV drag flags are cleared whenever no preview element uses the colors, so no picker
        // drag stays active while disabled.
        boolean enabled = cfg.defaultLabelComposition != null && composerHasPreviewColorUsers(cfg.defaultLabelComposition);
        if (!enabled) {
            stylistHsvDragSv = false;
            stylistHsvDragHue = false;
        }
        updateStylistLeftScrollPositions();
    }

    /**
     * Returns the y for the next row. Rows that fail the search return y unchanged and add no
     * widget.
     */
    private int addStylistSettingRow(int y, int rowH, int rowGap, int labelX, int labelW, int controlX, int controlW, String label, String description, class_339 control) {
        if (!matchesSearchRow(label, description)) {
            return y;
        }
        y = flushSearchHeaders(y);
        if (searchFilterMode) {
            int pad = 20;
            int innerX = panelLeft + pad;
            int innerW = Math.max(1, panelWidth - pad * 2);
            int searchControlW = preferredSearchControlWidth(control, Math.max(140, controlW));
            int gap = 18;
            // Label width stays within 200..420. With panelWidth 600, innerW is 560, and a 140 px
            // control gives a 402 px label with the control at innerX + 420.
            int searchLabelW = Math.min(420, Math.max(200, innerW - searchControlW - gap));
            int searchControlX = innerX + searchLabelW + gap;
            // If the control would pass the right padding, it is pinned there and the label
            // shrinks to fit.
            if (searchControlX + searchControlW > panelRight - pad) {
                searchControlX = panelRight - pad - searchControlW;
                searchLabelW = Math.max(0, searchControlX - innerX - gap);
            }
            if (control != null) {
                control.method_46421(searchControlX);
                // Provisional y for now; we will vertically center on the text block AFTER we know
                // how many lines the wrapped label consumes, to avoid the "button overlaps the
                // 2-line description" problem.
                control.method_46419(y);
                control.method_25358(searchControlW);
                control.method_53533(rowH);
                method_37063(control);
                registerStylistLeftScrollWidget(control);
            }
            // Row text is only accepted while this flag is set, so it is raised just around the
            // call.
            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, innerX, searchLabelW, rowH);
            searchRowTextAllowed = false;
            int rowHeight = rowH + extra;
            if (control != null) {
                // Now true text block height is known (rowH + extra) — center on that, so toggle
                // sits between the actual visual top of the wrapped label and its bottom.
                control.method_46419(y + Math.max(0, (rowHeight - rowH) / 2));
            }
            // Jump target top aligns with where the title text row starts (offset by any meta
            // line in front of it), so the target covers just the title.
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, searchLabelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, searchLabelW),
                    field_22793 != null ? 13 : rowH));
            return y + rowHeight + rowGap + searchResultExtraGap();
        }
        if (stylistCompactRows) {
            // Compact layout: label text on top, control placed below the text block.
            String meta = currentSearchMetaLine();
            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, stylistRowLabelX,
                    stylistRowLabelW, rowH);
            searchRowTextAllowed = false;
            int textBlockHeight = rowH + extra;
            // Compact rows put the control 4 px below the wrapped text block.
            int compactControlY = y + textBlockHeight + 4;
            if (control != null) {
                control.method_46421(stylistRowControlX);
                control.method_46419(compactControlY);
                control.method_25358(stylistRowControlW);
                control.method_53533(rowH);
                method_37063(control);
                registerStylistLeftScrollWidget(control);
            }
            int rowHeight = (compactControlY + rowH) - y;
            if (searchFilterMode) {
                int targetY = y + searchTitleOffset(meta, stylistRowLabelW);
                searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                        stylistRowLabelX, targetY, Math.max(18, stylistRowLabelW),
                        field_22793 != null ? 13 : rowH));
            } else if (matchesJumpHighlight(label)) {
                // The highlight extends 6 px left, 3 px up, 12 px wider and 6 px taller than the
                // label and control area.
                jumpHighlightBaseX = stylistRowLabelX - 6;
                jumpHighlightBaseY = y - 3;
                jumpHighlightW = Math.max(1, (stylistRowControlX + stylistRowControlW) - stylistRowLabelX + 12);
                jumpHighlightH = rowHeight + 6;
            }
            return compactControlY + rowH + rowGap + searchResultExtraGap();
        }
        if (control != null) {
            control.method_46421(controlX);
            control.method_46419(y);
            control.method_25358(controlW);
            control.method_53533(rowH);
            method_37063(control);
            registerStylistLeftScrollWidget(control);
        }
        searchRowTextAllowed = true;
        int extra = addStylistRowText(y, label, description, labelX, labelW, rowH);
        searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        if (searchFilterMode) {
            if (control != null) {
                // Vertically center the control on rows where the wrapped description makes
                // rowHeight > rowH.
                control.method_46419(y + Math.max(0, (rowHeight - rowH) / 2));
            }
            String metax = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(metax, labelW);
            searchJumpTargets.add(new SearchJumpTarget(
                    page,
                    currentSectionHeader,
                    label,
                    labelX,
                    targetY,
                    Math.max(18, labelW),
                field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            jumpHighlightBaseX = labelX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, (controlX + controlW) - labelX + 12);
            jumpHighlightH = rowHeight + 6;
        }
        // Same total as rowHeight plus gap: y + rowH + extra + rowGap.
        return y + rowH + rowGap + extra + searchResultExtraGap();
    }
}
