/*
 * Draws the waypoint list screen for one frame, in layers where each later call paints over the
 * earlier ones. The raw mouse position is divided by the screen's scale and stored on the screen
 * as lastScaledMouseX/Y, which other handlers read later. A background dim is filled in unscaled
 * GUI space, and then one pose holds the screen scale, any scale-transition transform and the
 * optional open animation. Inside that pose it draws the window chrome, then the vanilla widget
 * pass with the details widgets hidden, then the details overlays, the list, the title, tooltips
 * and menus. The pushed matrices are popped in reverse order at the end.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.GuiCompat;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Static helper that renders the whole screen; it only reads and updates state held on the
 * WaypointListScreen it is given.
 */
final class WaypointListScreenRenderer {
    /**
     * Callback to the screen's inherited render, so the vanilla widget pass can run in the middle
     * of the custom layers.
     */
    @FunctionalInterface
    interface SuperRender {
        void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta);
    }

    private WaypointListScreenRenderer() {
    }

    /**
     * Must be called with a freshly laid-out screen, because every position below is read directly
     * from screen fields.
     */
    static void render(WaypointListScreen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float delta,
                       SuperRender superRender) {
        // Unscaled coordinates are kept so that tooltips can be placed in real screen space, while
        // hit tests use the scaled copies.
        int tooltipMouseX = mouseX;
        int tooltipMouseY = mouseY;
        float renderScale = screen.screenScale;
        boolean scaleTransitionActive = WaypointListScaleAnimation.active(screen);
        // While the scale transition runs, a fixed far-negative coordinate replaces the real
        // position for hover checks. Otherwise the position is converted to logical units, for
        // example mouseX 300 at scale 1.5 becomes 200.
        int mx = scaleTransitionActive ? -99999 : Math.round(mouseX / renderScale);
        int my = scaleTransitionActive ? -99999 : Math.round(mouseY / renderScale);
        // Stored so that code running without a mouse position, such as a scrollbar drag updating
        // the marquee, can reuse this frame's scaled coordinates.
        screen.lastScaledMouseX = mx;
        screen.lastScaledMouseY = my;
        ModConfig cfg = WaypointsClient.getConfig();
        // Sampled before anything is drawn, and used later to suppress hover outlines and tooltips
        // under an open menu.
        boolean overlayOpen = screen.contextMenuOpen || UiDropdown.isAnyMenuOpen();
        // Animation and button state are advanced before drawing, so that this frame shows the
        // current fold progress.
        screen.updateFoldAnimations();
        screen.updateFolderToggleButtonState();
        // With the default of 60 percent, alpha is round(0.6 * 255) = 153, so the fill colour is
        // 0x99000000.
        int darkness = UiConfigValues.menuBackgroundDarknessPercent(cfg, 60);
        int alpha = (int) Math.round((darkness / 100.0) * 255.0);

        // Skip full-screen dim for Map Editor (transparent background)
        if (!screen.mapEditorOnly) {
            // Drawn before the matrix push, so it covers the actual GUI size rather than the
            // scaled logical area.
            guiGraphics.fill(0, 0, WaypointListScaleAnimation.actualGuiWidth(screen),
                    WaypointListScaleAnimation.actualGuiHeight(screen), alpha << 24);
        }

        // Apply animation transforms around everything so the entire screen
        // scales together as one unit.
        // Scale is applied first, then animation transforms in logical coords.
        GuiCompat.pose(guiGraphics).pushMatrix();
        // Scaling comes first, so every coordinate after this point is in logical screen units.
        GuiCompat.pose(guiGraphics).scale(renderScale, renderScale);
        UiSurfaceScaleTransition.Transform surfaceTransform = WaypointListScaleAnimation.renderTransform(screen);
        if (!surfaceTransform.identityLike()) {
            // Animation transforms in scaled coords: convert back to logical.
            GuiCompat.pose(guiGraphics).translate(surfaceTransform.logicalTranslateX(renderScale),
                    surfaceTransform.logicalTranslateY(renderScale));
            GuiCompat.pose(guiGraphics).scale(surfaceTransform.scaleX(), surfaceTransform.scaleY());
        }
        // Menu open animation: scale + slide up on top of the transition animation
        boolean openPosePushed = false;
        // The open animation is skipped during a scale transition and when UiAnimations.all()
        // reports false.
        if (!scaleTransitionActive && UiAnimations.all()) {
            UiAnimations.OpenProfile openProfile = UiAnimations.allOpenProfile();
            float openT = UiAnimations.progress(screen.screenOpenAnimStartMs, openProfile.durationMs());
            if (openT < 1.0f) {
                float eased = UiAnimations.ease(openT, openProfile.curve());
                // Eased growth toward 1 plus a sine bump that is zero at both ends. With
                // startScale 0.9, eased 0.5 and overshoot 0.05, this gives 0.9 + 0.05 + 0.05 =
                // 1.0.
                float scale = openProfile.startScale() + (1.0f - openProfile.startScale()) * eased
                        + openProfile.overshoot() * (float) Math.sin(eased * Math.PI);
                // The vertical offset shrinks from slideUpPx to 0 as eased goes from 0 to 1.
                float settleY = (1.0f - eased) * openProfile.slideUpPx();
                float cx = screen.windowLeft + screen.windowWidth / 2.0f;
                float cy = screen.windowTop + screen.windowHeight / 2.0f;
                GuiCompat.pose(guiGraphics).pushMatrix();
                // Translating to the window centre, scaling, and translating back makes the window
                // grow about its own centre, while shifting it down by settleY.
                GuiCompat.pose(guiGraphics).translate(cx, cy + settleY);
                GuiCompat.pose(guiGraphics).scale(scale, scale);
                GuiCompat.pose(guiGraphics).translate(-cx, -cy);
                openPosePushed = true;
            }
        }
        WaypointListChromeRenderer.renderWindowChrome(
                guiGraphics,
                screen.screenFont(),
                screen.screenTitle(),
                screen.windowLeft,
                screen.windowTop,
                screen.windowWidth,
                screen.windowHeight,
                screen.listLeft,
                screen.listTop,
                screen.listWidth,
                screen.listHeight,
                screen.detailsLeft,
                screen.detailsTop,
                screen.detailsWidth,
                screen.selected == null && !screen.isBulkEditActive()
        );
        WaypointListDetailsRenderCoordinator.renderCustomizeLayout(screen, guiGraphics);
        // The HSV picker is drawn only when at most one waypoint is multi-selected, or when bulk
        // edit is active.
        if (screen.multiSelectedIds.size() <= 1 || screen.isBulkEditActive()) {
            WaypointListDetailsRenderCoordinator.renderHsvPicker(screen, guiGraphics, mx, my);
        }
        // Hide details widgets from the super.render pass; restored afterwards
        Map<AbstractWidget, Boolean> prevDetailsVisible = new IdentityHashMap<>();
        for (AbstractWidget widget : screen.detailsScrollState.widgets()) {
            prevDetailsVisible.put(widget, widget.visible);
            widget.visible = false;
        }
        // When drag-reordering, disable super.render hover states on list entries.
        int renderMx = screen.draggingActive ? -99999 : mx;
        int renderMy = screen.draggingActive ? -99999 : my;
        WaypointListColorPickerController.hideColorHexFieldFromWidgetPass(screen);
        superRender.render(guiGraphics, renderMx, renderMy, delta);
        for (AbstractWidget widget : screen.detailsScrollState.widgets()) {
            Boolean previousVisible = prevDetailsVisible.get(widget);
            // A widget with no saved entry, for example one added during the super pass, keeps its
            // current visibility.
            widget.visible = previousVisible != null ? previousVisible : widget.visible;
        }
        // Everything from here onward draws after the vanilla widgets, so it appears on top of
        // them.
        WaypointListDetailsRenderCoordinator.renderFolderToggleIcon(screen, guiGraphics);
        if (!overlayOpen && !scaleTransitionActive) {
            WaypointListDetailsRenderCoordinator.renderHoverOutlines(screen, guiGraphics, mx, my);
        }

        // ghost "Name" text in empty name field
        WaypointListDetailsRenderCoordinator.renderNamePlaceholder(screen, guiGraphics);
        WaypointListDetailsRenderCoordinator.renderCreateCoordHints(screen, guiGraphics);
        WaypointListDetailsRenderCoordinator.renderDetailsScrollWidgets(screen, guiGraphics, mx, my, delta);
        WaypointListColorPickerController.renderExpandedColorPickerOverlay(screen, guiGraphics);
        WaypointListDetailsRenderCoordinator.renderEyedropperButtonIcon(screen, guiGraphics);
        WaypointListDetailsRenderCoordinator.renderOpenLabelEditorIcon(screen, guiGraphics);
        if (!screen.mapEditorOnly) {
            screen.renderList(guiGraphics, mx, my);
        }
        WaypointListDetailsRenderCoordinator.renderDetailsScrollbar(screen, guiGraphics);

        WaypointListDetailsRenderCoordinator.renderStatusToast(screen, guiGraphics);

        // ── Title rendered above list/panels/popouts ──
        if (!screen.mapEditorOnly) {
            WaypointListChromeRenderer.renderListTitle(
                    guiGraphics,
                    screen.screenFont(),
                    "rennoTec",
                    screen.navigationCrumbText(),
                    screen.listLeft,
                    screen.listWidth,
                    screen.sectionTitleY,
                    (text, maxWidthPx) -> WaypointListFormat.ellipsize(screen.screenFont(), text, maxWidthPx)
            );
        }
        WaypointListDetailsRenderCoordinator.renderModeHint(screen, guiGraphics);

        if (!overlayOpen && !scaleTransitionActive) {
            // Receives both the scaled coordinates for hit testing and the raw ones for placing
            // the tooltip.
            screen.renderCustomizeTooltips(guiGraphics, mx, my, tooltipMouseX, tooltipMouseY);
        }
        if (screen.contextMenuOpen) {
            screen.renderContextMenu(guiGraphics, mx, my);
        }
        // The global dropdown is drawn last so that it sits above every other layer.
        UiDropdown.renderGlobalMenu(guiGraphics, mx, my);
        // The open-animation pose was pushed after the outer pose, so it has to be popped first.
        if (openPosePushed) {
            GuiCompat.pose(guiGraphics).popMatrix();
        }
        GuiCompat.pose(guiGraphics).popMatrix();
    }
}
