/*
 * Draws the label stylist's composer view in a fixed order. It first syncs the preview color from
 * the config and recomputes the element rectangles. It then draws the Layers, Canvas and
 * Properties frames and fills in the properties text, the layer list and the canvas preview.
 * Almost all of the state comes from fields on SettingsScreen. The canvas preview is clipped by
 * scissor and drawn through the shared label composition renderer. Hover, selection, marquee and
 * handle overlays are then drawn over it from the screen's per-element rectangle arrays. The
 * properties widgets are drawn through a separate entry point, renderComposerPropsWidgets.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.render.LabelCompositionRenderer;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

final class SettingsStylistRenderCoordinator {
    private SettingsStylistRenderCoordinator() {
    }

    /**
     * Returns without drawing anything if the config, the font or the default composition is
     * missing. ensureLabelComposition is called before defaultLabelComposition is read, and the
     * result is still null-checked.
     */
    static void renderWaypointLabelStylistPanels(SettingsScreen screen, GuiGraphics g, int mouseX, int mouseY) {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return;
        }
        Font f = screen.screenFont();
        if (f == null) {
            return;
        }
        cfg.ensureLabelComposition();
        LabelComposition comp = cfg.defaultLabelComposition;
        if (comp == null) {
            return;
        }
        // Restoring the color before any drawing keeps the preview HSV in step with the config or
        // the detached waypoint on every render.
        SettingsStylistPreviewColorController.restoreFromConfig(screen, cfg);
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
        SettingsComposerPropertiesRenderer.renderPanel(g, f, screen.composerLayersPanelX, screen.composerLayersPanelY, screen.composerLayersPanelW, screen.composerLayersPanelH, "Layers");
        SettingsComposerPropertiesRenderer.renderPanel(g, f, screen.composerCanvasX, screen.composerCanvasY, screen.composerCanvasW, screen.composerCanvasH, "Canvas");
        SettingsComposerPropertiesRenderer.renderPanel(g, f, screen.composerPropsPanelX, screen.composerPropsPanelY, screen.composerPropsPanelW, screen.composerPropsPanelH, "Properties");
        renderComposerPropertiesSection(screen, g);
        renderComposerLayerList(screen, g, comp, mouseX, mouseY);
        renderComposerCanvasPreview(screen, g, cfg, comp, mouseX, mouseY);
    }

    static void renderComposerLayerList(SettingsScreen screen, GuiGraphics g, LabelComposition comp, int mouseX, int mouseY) {
        // The block render row's Y is computed only when that row is available; otherwise the list
        // receives Y 0 and visibility false.
        boolean blockRenderAvailable = SettingsComposerLayerActions.blockRenderAvailable(screen);
        int blockRenderRowY = blockRenderAvailable ? SettingsComposerLayerActions.blockRenderRowY(screen, comp) : 0;
        boolean blockRenderVisible = blockRenderAvailable && SettingsComposerLayerActions.currentBlockRender(screen);
        // Drag state and the per-kind callbacks for icon, label, selection and visibility are
        // passed through unchanged; the list renderer reads them for each row.
        SettingsComposerLayerListRenderer.renderLayerList(
                g,
                screen.screenFont(),
                comp,
                screen.composerLayersPanelX,
                screen.composerLayersPanelY,
                screen.composerLayersPanelW,
                screen.composerRowH,
                mouseX,
                mouseY,
                screen.composerKinds(comp),
                screen::composerLayerIcon,
                screen::composerKindLabel,
                screen::composerSelectionContains,
                kind -> screen.composerIsVisible(comp, kind),
                screen.composerLayerDragActive,
                screen.composerLayerDragMoved,
                screen.composerLayerDragKind,
                screen.composerLayerDragCurY,
                screen.composerLayerDragAnchorOffY,
                blockRenderAvailable,
                blockRenderRowY,
                blockRenderVisible,
                SettingsScreen.LAYER_BLOCK_RENDER_ICON);
    }

    static void renderComposerCanvasPreview(SettingsScreen screen, GuiGraphics g, ModConfig cfg, LabelComposition comp, int mouseX, int mouseY) {
        SettingsComposerCanvasRenderer.renderZoomBadge(
                g,
                screen.screenFont(),
                screen.composerCanvasZoom,
                screen.composerCanvasX,
                screen.composerCanvasY,
                screen.composerCanvasW,
                mouseX,
                mouseY,
                screen.composerZoomBadgeRect);

        // The inner drawing area is inset 10 px on the left and right, 26 px at the top and 8 px
        // at the bottom. For example, a 200×120 canvas panel gives a 180×86 area. Math.max keeps
        // both sizes at least 1 on very small panels.
        final int canvasX = screen.composerCanvasX + 10;
        final int canvasY = screen.composerCanvasY + 26;
        final int canvasW = Math.max(1, screen.composerCanvasW - 20);
        final int canvasH = Math.max(1, screen.composerCanvasH - 34);
        renderComposerCanvasBackground(screen, g, canvasX, canvasY, canvasW, canvasH, cfg);

        // The preview waypoint is configured here because the composition renderer below draws it
        // as stylistPreviewWaypoint.
        screen.composerConfigurePreviewWaypoint(cfg, comp);

        // Clipping to the inner area keeps the zoomed composition inside the canvas frame and away
        // from the zoom badge row above it.
        g.enableScissor(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH);
        // Falls back to Minecraft.getInstance() when the screen has no client reference. The zoom
        // passed in is the composer zoom times 1.4, so a composer zoom of 1.0 draws at 1.4.
        LabelCompositionRenderer.drawLabelComposition(
                g,
                screen.screenFont(),
                screen.minecraftClient() != null ? screen.minecraftClient() : Minecraft.getInstance(),
                cfg,
                comp,
                screen.stylistPreviewWaypoint,
                screen.composerPreviewDistanceBlocks(),
                1.0f,
                screen.composerCanvasScale,
                SettingsComposerCanvasViewport.canvasViewCenterX(screen),
                SettingsComposerCanvasViewport.canvasViewCenterY(screen, cfg),
                screen.composerCanvasZoom * 1.4f,
                1.0f,
                true);
        // The scissor must be released before the overlays, which push their own clip over the
        // same rectangle.
        g.disableScissor();
        renderComposerCanvasSelectionOverlays(screen, g, comp, mouseX, mouseY, canvasX, canvasY, canvasW, canvasH);
    }

    /**
     * The view center and the label height guide are floats, so they are rounded to whole pixels
     * before being used as guide line positions.
     */
    static void renderComposerCanvasBackground(SettingsScreen screen, GuiGraphics g, int x, int y, int w, int h, ModConfig cfg) {
        SettingsComposerCanvasRenderer.renderBackground(
                g,
                x,
                y,
                w,
                h,
                screen.composerCheckerboard,
                screen.composerCheckerTileSize(w, h),
                screen.composerCenterGuides,
                Math.round(SettingsComposerCanvasViewport.canvasViewCenterX(screen)),
                Math.round(SettingsComposerCanvasViewport.labelHeightGuideY(screen, cfg)),
                screen.composerSnapGX,
                screen.composerSnapGY);
    }

    static void renderComposerCanvasSelectionOverlays(SettingsScreen screen, GuiGraphics g, LabelComposition comp, int mouseX, int mouseY, int canvasX, int canvasY, int canvasW, int canvasH) {
        // Hover detection is skipped while a drag, resize or marquee is in progress, and when the
        // pointer is outside the inner canvas; in those cases hoverKind keeps its initial value.
        String hoverKind = "";
        if (!screen.composerDragActive && !screen.composerResizeActive && !screen.composerMarqueeActive) {
            if (screen.composerCanvasInnerContains(mouseX, mouseY)) {
                hoverKind = screen.composerHitElement(mouseX, mouseY, comp);
            }
        }

        int[] marqueeR = screen.composerMarqueeRect();
        // The candidates are computed from the float element rectangles and the current marquee
        // rectangle, then handed to each element's overlay.
        Set<String> marqueeCandidates = composerMarqueeCandidates(screen, marqueeR);

        g.enableScissor(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH);
        // Overlays are drawn in the order the kinds are listed, so a later kind's outline paints
        // over an earlier one.
        for (String kind : screen.composerKinds(comp)) {
            renderComposerElementSelectionOverlay(screen, g, comp, kind, hoverKind, marqueeCandidates, canvasX, canvasY, canvasW, canvasH);
        }
        // With two or more elements selected, one outline is drawn around the combined selection
        // bounds, with handles from the same handle renderer the per-element overlays use.
        if (screen.composerSelectionSize() >= 2) {
            SettingsComposerCanvasRenderer.renderMultiSelectionOutline(g, screen.composerSelectionBounds(), (handleGraphics, handleX, handleY, handleW, handleH, visibleMask) ->
                    SettingsComposerCanvasViewport.renderHandles(screen, handleGraphics, handleX, handleY, handleW, handleH, visibleMask));
        }
        // The marquee is drawn last, inside the same scissor, so it sits on top of every element
        // outline.
        SettingsComposerCanvasRenderer.renderMarqueeOverlay(g, marqueeR);
        g.disableScissor();
    }

    static Set<String> composerMarqueeCandidates(SettingsScreen screen, int[] marqueeR) {
        return SettingsComposerCanvasModel.marqueeCandidates(
                marqueeR,
                screen.composerElScreenXF,
                screen.composerElScreenYF,
                screen.composerElScreenWF,
                screen.composerElScreenHF,
                screen::composerKindForIndex);
    }

    /**
     * Draws one element's outline with its hover, selection or marquee styling from the integer
     * screen rectangle stored at the element's kind index.
     */
    static void renderComposerElementSelectionOverlay(SettingsScreen screen, GuiGraphics g, LabelComposition comp, String kind, String hoverKind, Set<String> marqueeCandidates, int canvasX, int canvasY, int canvasW, int canvasH) {
        int idx = screen.composerKindIndex(kind);
        // Kinds with no index, or with a zero or negative width or height, get no overlay;
        // elements lying wholly outside the canvas are skipped just below.
        if (idx < 0 || screen.composerElScreenW[idx] <= 0 || screen.composerElScreenH[idx] <= 0) {
            return;
        }
        int x = screen.composerElScreenX[idx];
        int y = screen.composerElScreenY[idx];
        int w = screen.composerElScreenW[idx];
        int h = screen.composerElScreenH[idx];
        if (!SettingsComposerCanvasModel.rectsOverlapInterior(x, y, w, h, canvasX, canvasY, canvasW, canvasH)) {
            return;
        }
        boolean sel = screen.composerSelectionContains(kind);
        boolean selectedPrimary = kind.equals(screen.composerSelectedKind);
        // Hover and marquee highlights are turned off for elements that are already selected, so
        // selection styling takes precedence.
        boolean hover = kind.equals(hoverKind) && !sel;
        boolean marqueeCand = marqueeCandidates.contains(kind) && !sel;
        Object el = screen.composerElementForKind(comp, kind);
        // Only shape elements supply a type and a rotation; every other element passes null and 0.
        ShapeElement.Type shapeType = el instanceof ShapeElement sh ? sh.type : null;
        int shapeRot = el instanceof ShapeElement sh ? sh.rotationDeg : 0;
        // Only the primary selected element receives the selection count; every other element
        // passes 0.
        int selectionSize = sel && selectedPrimary ? screen.composerSelectionSize() : 0;
        SettingsComposerCanvasRenderer.renderElementSelectionOverlay(g, x, y, w, h, shapeType, shapeRot, sel, selectedPrimary, hover, marqueeCand, screen.composerCheckerboard, selectionSize, null, (handleGraphics, handleX, handleY, handleW, handleH, visibleMask) ->
                SettingsComposerCanvasViewport.renderHandles(screen, handleGraphics, handleX, handleY, handleW, handleH, visibleMask));
    }

    /**
     * Passes the properties title, scroll bounds, row texts and disclosure state from the screen
     * straight to the section renderer.
     */
    static void renderComposerPropertiesSection(SettingsScreen screen, GuiGraphics g) {
        SettingsComposerPropertiesRenderer.renderSection(
                g,
                screen.screenFont(),
                screen.composerPropsTitle,
                screen.composerPropsTitleIcon,
                screen.composerPropsPanelX,
                screen.composerPropsPanelW,
                screen.composerPropsTitleY,
                screen.composerPropsScroll,
                screen.composerPropsScrollTop,
                screen.composerPropsScrollBottom,
                screen.composerPropsScrollContentBottom,
                screen.composerPropRowTexts,
                screen.composerPropsDisclosureKeyByRow,
                screen.composerDisclosureClips);
    }

    /**
     * Takes the same scroll offset and bounds as renderComposerPropertiesSection, so the widgets
     * and the text rows share one scroll position.
     */
    static void renderComposerPropsWidgets(SettingsScreen screen, GuiGraphics g, int mouseX, int mouseY, float delta) {
        SettingsComposerPropertiesRenderer.renderWidgets(
                g,
                screen.children(),
                screen.composerPropsScrollWidgets,
                screen.composerPropsDisclosureKeyByWidget,
                screen.composerDisclosureClips,
                screen.composerPropsPanelX,
                screen.composerPropsPanelW,
                screen.composerPropsScroll,
                screen.composerPropsScrollTop,
                screen.composerPropsScrollBottom,
                mouseX,
                mouseY,
                delta);
    }
}
