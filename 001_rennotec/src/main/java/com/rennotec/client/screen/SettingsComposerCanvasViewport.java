/*
 * Bridges SettingsScreen's composer fields and the value-only geometry in
 * SettingsComposerCanvasModel. It reads canvas rectangle, screen scale, zoom and pan from the
 * screen and passes them as plain arguments. The view center is the canvas center plus pan, plus
 * the label-height offset on Y. computeElementRects uses it and the preview scale to fill the
 * screen's per-element rectangle arrays, which clampGroupDelta and clampElementOffsets then read.
 * Label-height dragging writes its result straight into the config.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class SettingsComposerCanvasViewport {
    private SettingsComposerCanvasViewport() {
    }

    static int[] innerRect(SettingsScreen screen) {
        return SettingsComposerCanvasModel.innerRect(screen.composerCanvasX, screen.composerCanvasY,
                screen.composerCanvasW, screen.composerCanvasH);
    }

    static int gutterPx(SettingsScreen screen) {
        return SettingsComposerCanvasModel.gutterPx(screen.screenScale);
    }

    /**
     * The screen's element size arrays are read as they stand, so they should have been refreshed
     * by computeElementRects for the current layout and view.
     */
    static float[] clampGroupDelta(SettingsScreen screen, float[] startOffX, float[] startOffY,
            float dxWorld, float dyWorld) {
        return SettingsComposerCanvasModel.clampGroupDelta(screen.composerSelection,
                screen::composerKindIndex, screen.composerElScreenW, screen.composerElScreenH,
                startOffX, startOffY, dxWorld, dyWorld);
    }

    /**
     * Returns without change when the kind has no element or no index. Rectangles are recomputed
     * first when the cached size for this element is zero or negative, meaning it has not been
     * laid out yet. Both offsets are then clamped to unboundedOffsetRange and written back through
     * composerSetOffsets.
     */
    static void clampElementOffsets(SettingsScreen screen, ModConfig cfg,
            LabelComposition comp, String kind) {
        Object el = screen.composerElementForKind(comp, kind);
        if (el == null) return;
        int idx = screen.composerKindIndex(kind);
        if (idx < 0) return;
        if (screen.composerElScreenW[idx] <= 0 || screen.composerElScreenH[idx] <= 0) {
            computeElementRects(screen, cfg, comp);
        }
        float[] rx = SettingsComposerCanvasModel.unboundedOffsetRange();
        float[] ry = SettingsComposerCanvasModel.unboundedOffsetRange();
        float ox = Mth.clamp(screen.composerOffsetX(el), rx[0], rx[1]);
        float oy = Mth.clamp(screen.composerOffsetY(el), ry[0], ry[1]);
        screen.composerSetOffsets(el, ox, oy);
    }

    static boolean innerContains(SettingsScreen screen, double mouseX, double mouseY) {
        return SettingsComposerCanvasModel.innerContains(mouseX, mouseY,
                screen.composerCanvasX, screen.composerCanvasY,
                screen.composerCanvasW, screen.composerCanvasH);
    }

    static int handleDraw(SettingsScreen screen) {
        return SettingsComposerCanvasModel.handleDraw(screen.screenScale);
    }

    static int handleHit(SettingsScreen screen) {
        return SettingsComposerCanvasModel.handleHit(screen.screenScale);
    }

    static float snapThreshold(SettingsScreen screen) {
        return SettingsComposerCanvasModel.snapThreshold(screen.screenScale);
    }

    static int checkerTileSize(int w, int h) {
        return SettingsComposerCanvasModel.checkerTileSize(w, h);
    }

    static int canvasCenterX(SettingsScreen screen) {
        return screen.composerCanvasX + screen.composerCanvasW / 2;
    }

    static int canvasCenterY(SettingsScreen screen) {
        // The center sits at least 20 px below the canvas top: a 30 px tall canvas puts it at y +
        // 20 rather than y + 15.
        return screen.composerCanvasY + Math.max(20, screen.composerCanvasH / 2);
    }

    static float labelHeightOffsetPx(SettingsScreen screen, ModConfig cfg) {
        return SettingsComposerCanvasModel.labelHeightOffsetPx(cfg, 2.5f, 32f,
                screen.composerCanvasZoom);
    }

    /**
     * The guide line is the view center Y, so it moves with vertical pan and the label-height
     * offset.
     */
    static float labelHeightGuideY(SettingsScreen screen, ModConfig cfg) {
        return canvasViewCenterY(screen, cfg);
    }

    static float canvasViewCenterX(SettingsScreen screen) {
        return canvasCenterX(screen) + screen.composerCanvasPanX;
    }

    static float canvasViewCenterY(SettingsScreen screen, ModConfig cfg) {
        return canvasCenterY(screen) + screen.composerCanvasPanY
                + labelHeightOffsetPx(screen, cfg);
    }

    /**
     * A hit only counts when the mouse is also inside the inner canvas rectangle.
     */
    static boolean hitLabelHeightGuide(SettingsScreen screen, ModConfig cfg,
            double mouseX, double mouseY) {
        return SettingsComposerCanvasModel.hitLabelHeightGuide(
                innerContains(screen, mouseX, mouseY),
                labelHeightGuideY(screen, cfg), mouseY, screen.screenScale);
    }

    static boolean canvasViewChanged(SettingsScreen screen) {
        return SettingsComposerCanvasModel.viewChanged(screen.composerCanvasZoom,
                screen.composerCanvasPanX, screen.composerCanvasPanY);
    }

    /**
     * Restores zoom 1 and zero pan on both axes.
     */
    static void resetCanvasView(SettingsScreen screen) {
        screen.composerCanvasZoom = 1.0f;
        screen.composerCanvasPanX = 0.0f;
        screen.composerCanvasPanY = 0.0f;
    }

    /**
     * Works from the start Y and start value the screen captured when the drag began, so each
     * update is absolute rather than cumulative. The result replaces cfg.labelEyeOffset directly;
     * a null config does nothing.
     */
    static void updateLabelHeightDrag(SettingsScreen screen, ModConfig cfg, double mouseY) {
        if (cfg == null) return;
        cfg.labelEyeOffset = SettingsComposerCanvasModel.updateLabelHeightDrag(
                screen.composerLabelHeightDragStartY,
                screen.composerLabelHeightDragStartValue, mouseY, 32f,
                screen.composerCanvasZoom, 1f, 3f);
    }

    static float previewScale(SettingsScreen screen, ModConfig cfg) {
        return SettingsComposerCanvasModel.previewScale(screen.composerCanvasScale, 1.4f,
                screen.composerCanvasZoom);
    }

    /**
     * Overwrites the screen-owned int and float rectangle arrays. With no config or composition,
     * the model receives a null layout and scale 0, and the center Y falls back to canvasCenterY
     * without pan or label offset.
     */
    static void computeElementRects(SettingsScreen screen, ModConfig cfg, LabelComposition comp) {
        SettingsComposerCanvasModel.computeElementRects(
                (cfg == null || comp == null)
                        ? null
                        : screen.composerLayout(cfg, comp),
                cfg != null
                        ? previewScale(screen, cfg)
                        : 0f,
                canvasViewCenterX(screen),
                cfg != null ? canvasViewCenterY(screen, cfg) : canvasCenterY(screen),
                screen.composerElScreenX,
                screen.composerElScreenY,
                screen.composerElScreenW,
                screen.composerElScreenH,
                screen.composerElScreenXF,
                screen.composerElScreenYF,
                screen.composerElScreenWF,
                screen.composerElScreenHF);
    }

    static int[] handleCenters(SettingsScreen screen, int x, int y, int w, int h) {
        return SettingsComposerCanvasModel.handleCenters(x, y, w, h, handleOutset(screen));
    }

    /**
     * Outset derives from both the drawn and hit sizes, so handles placed by handleCenters sit the
     * same distance out for drawing and for clicking.
     */
    static int handleOutset(SettingsScreen screen) {
        return SettingsComposerCanvasModel.handleOutset(handleDraw(screen), handleHit(screen));
    }

    /**
     * Takes the same parameters as HandleRenderer plus the screen, so a lambda binding the screen
     * can serve as that callback.
     */
    static void renderHandles(SettingsScreen screen, GuiGraphics g,
            int x, int y, int w, int h, boolean[] visibleMask) {
        int handle = handleDraw(screen);
        int[] c = handleCenters(screen, x, y, w, h);
        SettingsComposerCanvasRenderer.renderHandles(g, c, handle, visibleMask);
    }
}
