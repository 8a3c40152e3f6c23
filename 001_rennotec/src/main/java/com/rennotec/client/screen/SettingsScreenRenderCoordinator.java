/*
 * Draws one frame of the settings screen in a fixed order: backdrop, scaled and animated poses,
 * window frame, shell, navigation, clipped page content, headers, status, overlays, then tooltips.
 * The mouse is converted into the screen's logical coordinates once and passed to every part. Each
 * pose push is recorded in a boolean so that popRenderAnimationPoses and the final popMatrix undo
 * exactly what was pushed. A detached label stylist takes its own shorter path, which pops the
 * same poses before drawing tooltips. Content widgets keyed in contentBaseY, and composer property
 * widgets, are left out of the general widget pass and drawn later inside the content scissor.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.GuiCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

@Environment(EnvType.CLIENT)
final class SettingsScreenRenderCoordinator {
    private SettingsScreenRenderCoordinator() {}

    static void render(SettingsScreen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Cleared every frame so a floating tooltip shows only if something sets it again during
        // this render.
        screen.floatingTooltip = null;

        float renderScale = screen.screenScale;
        boolean scaleTransitionActive = SettingsScaleAnimation.active(screen);
        // While the scale transition runs, the mouse is moved far off screen so nothing reacts to
        // hover. Otherwise raw coordinates are divided by the scale: mouseX 300 at scale 1.5 gives
        // 200.
        int mx = scaleTransitionActive ? -99999 : Math.round(mouseX / renderScale);
        int my = scaleTransitionActive ? -99999 : Math.round(mouseY / renderScale);

        // The parent screen shows through only while the detached stylist's 235 ms open animation
        // runs, a parent exists, and this is not a hosted popup render.
        boolean detachedStylistOverlay = screen.detachedStylistActive()
                && SettingsAnimationRenderer.active(screen.stylistOpenAnimStartMs, 235L)
                && screen.parent != null
                && !ScreenPopupHost.isRenderingHostedPopup();

        if (detachedStylistOverlay) {
            GuiCompat.renderScreen(screen.parent, guiGraphics, mouseX, mouseY, delta);
        }

        // A disclosure animation that changed the layout re-runs init before sections
        // update.
        if (screen.updateComposerDisclosureAnimations()) {
            screen.init();
        }

        screen.sections.update(screen, false);

        ModConfig cfg = WaypointsClient.getConfig();
        int darkness = UiConfigValues.menuBackgroundDarknessPercent(cfg, 55);
        // Converts the darkness percent to an alpha byte. With the default 55 this gives
        // round(0.55 × 255) = 140, and alpha << 24 fills with black at that opacity.
        int alpha = (int)Math.round(darkness / 100.0 * 255.0);
        // No dimming fill under the parent overlay or a hosted popup, because the layer beneath
        // has to stay visible.
        if (!detachedStylistOverlay && !ScreenPopupHost.isRenderingHostedPopup()) {
            guiGraphics.fill(0, 0, SettingsScaleAnimation.actualGuiWidth(screen), SettingsScaleAnimation.actualGuiHeight(screen), (alpha << 24));
        }

        // This base matrix is popped in both the detached and normal paths, after the animation
        // poses it contains.
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(renderScale, renderScale);
        UiSurfaceScaleTransition.Transform surfaceTransform = SettingsScaleAnimation.renderTransform(screen);
        // The surface transform from the scale animation is applied only when it is not close to
        // identity, so a still frame costs no extra transform.
        if (!surfaceTransform.identityLike()) {
            GuiCompat.pose(guiGraphics).translate(
                    surfaceTransform.logicalTranslateX(renderScale),
                    surfaceTransform.logicalTranslateY(renderScale));
            GuiCompat.pose(guiGraphics).scale(surfaceTransform.scaleX(), surfaceTransform.scaleY());
        }

        boolean animPosePushed = false;
        boolean screenOpenPosePushed = false;
        // The open pose is skipped during a scale transition. The returned flag records whether a
        // matrix was pushed, so the pop count matches.
        if (!scaleTransitionActive) {
            screenOpenPosePushed = SettingsAnimationRenderer.pushScreenOpenPose(
                    guiGraphics,
                    screen.detachedStylistActive(),
                    screen.screenOpenAnimStartMs,
                    screen.frameLeft,
                    screen.frameTop,
                    screen.frameRight,
                    screen.frameBottom
            );
        }
        if (scaleTransitionActive) {
            // A scale transition cancels any window-mode animation instead of running both
            // transforms at once.
            screen.modeAnimActive = false;
        } else if (screen.modeAnimActive) {
            SettingsAnimationRenderer.ModePose modePose = SettingsAnimationRenderer.pushModePose(
                    guiGraphics,
                    screen.modeAnimActive,
                    screen.modeAnimStartMs,
                    screen.frameLeft,
                    screen.frameTop,
                    screen.frameRight,
                    screen.frameBottom,
                    screen.animFromLeft,
                    screen.animFromTop,
                    screen.animFromRight,
                    screen.animFromBottom
            );
            animPosePushed = modePose.pushed();
            // The pose helper reports both whether it pushed and whether the animation is still
            // running, which ends the mode animation once it finishes.
            screen.modeAnimActive = modePose.active();
        }

        // The frame is also drawn while a mode animation is running, so it stays visible while the
        // frame resizes.
        if (SettingsScreen.windowedMode || screen.modeAnimActive) {
            renderWindowFrame(screen, guiGraphics);
        }

        if (screen.detachedStylistActive()) {
            // The detached stylist pops its own poses and draws its own tooltips, so the normal
            // path must not continue.
            renderDetachedStylist(screen, guiGraphics, mx, my, mouseX, mouseY, delta, animPosePushed, screenOpenPosePushed);
            return;
        }

        // The sidebar and panel backgrounds reach 6 px beyond their content edges on each side.
        int sidebarX0 = screen.sidebarLeft - 6;
        int sidebarX1 = screen.sidebarRight + 6;
        int panelX0 = screen.panelLeft - 6;
        int panelX1 = screen.panelRight + 6;
        renderSettingsShell(screen, guiGraphics, sidebarX0, sidebarX1, panelX0, panelX1);

        SettingsNavigationRenderCoordinator.renderSettingsNavigation(screen, guiGraphics, mx, my);

        SettingsContentRows.updateDynamicContentActive(screen);
        screen.sections.clipWidgets(screen);
        for (GuiEventListener child : screen.children()) {
            // Content widgets and composer property widgets are skipped here. They are drawn below
            // inside the content scissor, or by the stylist property renderer, so they cannot
            // spill outside their areas.
            if (child instanceof AbstractWidget w && (screen.contentBaseY.containsKey(w) || screen.composerPropsScrollWidgets.contains(w))) continue;
            if (child instanceof Renderable r) GuiCompat.render(r, guiGraphics, mx, my, delta);
        }

        if (SettingsPageRouter.showingEmbeddedPresetLibrary(screen)) {
            if (screen.embeddedPresetLibrary != null) {
                screen.embeddedPresetLibrary.render(guiGraphics, mx, my, delta);
            }
        } else {
            // Clips drawing to the padded panel width and the content band between contentTop and
            // contentBottom.
            guiGraphics.enableScissor(screen.scFloor(panelX0), screen.scFloor(screen.contentTop), screen.scCeil(panelX1), screen.scCeil(screen.contentBottom));
            // The stylist content replaces cards only when no search is active, because search
            // results always use the card layout.
            if (screen.isSearchActive() || screen.page != SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST) {
                SettingsShellRenderer.renderCards(guiGraphics, screen.contentCards, screen.panelLeft, screen.panelRight, screen.contentTop, screen.contentBottom, screen.contentScroll);
                if (screen.page == SettingsScreen.Page.TEMPLATES) {
                    SettingsTemplatesPage.renderList(screen, guiGraphics, mx, my);
                    SettingsTemplatesPage.renderContextMenu(screen, guiGraphics, mx, my);
                }
                // Without collapsible sections, row texts and scroll-positioned content widgets
                // are drawn directly. Otherwise the section renderer draws the body.
                if (!screen.sections.active()) {
                    SettingsContentRows.renderRowTextsWrapped(screen, guiGraphics);
                    for (GuiEventListener child : screen.children()) {
                        if (!(child instanceof AbstractWidget w) || !(screen.contentBaseY.containsKey(w) && child instanceof Renderable r)) continue;
                        GuiCompat.render(r, guiGraphics, mx, my, delta);
                    }
                } else {
                    screen.sections.renderBody(screen, guiGraphics, mx, my, delta);
                }
                screen.renderJumpHighlight(guiGraphics);
            } else {
                renderWaypointLabelStylistContent(screen, guiGraphics, mx, my, delta);
            }
            guiGraphics.disableScissor();
        }

        if (!screen.sections.active()) {
            SettingsScreenChromeRenderer.renderHeaders(guiGraphics, screen.screenFont(), screen.headers, screen.contentScroll, screen.contentTop, screen.contentBottom, screen.panelLeft, screen.panelRight, SettingsShellRenderer.pageUsesCards(screen.page, screen.isSearchActive()));
        } else {
            screen.sections.renderHeaders(screen, guiGraphics, mx, my, delta);
        }
        // Status text is drawn after the scissor is disabled so it can appear anywhere on the
        // screen.
        SettingsScreenChromeRenderer.renderStatus(guiGraphics, screen.screenFont(), screen.statusMessage, screen.statusMessageUntilMs, screen.width, screen.height);
        if (screen.page == SettingsScreen.Page.TEMPLATES) {
            SettingsTemplatesPage.renderImportModal(screen, guiGraphics, mx, my);
        }

        // Focus outlines, cursor updates and the dropdown menu are skipped during a scale
        // transition. Cursor and dropdown also wait while the factory-reset popup is open, so that
        // popup keeps input focus.
        if (!scaleTransitionActive) {
            SettingsScreenChromeRenderer.renderFocusOutlines(guiGraphics, screen.children(), screen.settingsSearchBox, mx, my, screen.composerPropsScrollWidgets, screen.composerPropsPanelX, screen.composerPropsScrollTop, screen.composerPropsPanelX + screen.composerPropsPanelW, screen.composerPropsScrollBottom);
            if (!screen.factoryResetPopup.isOpen()) {
                screen.updatePointerCursor(mx, my);
                UiDropdown.renderGlobalMenu(guiGraphics, mx, my);
            }
        }

        // The factory-reset popup is drawn last inside the scaled pose so it covers all content.
        screen.factoryResetPopup.render(screen, guiGraphics, mx, my);
        // Pops the mode pose and then the open pose, the reverse of their push order.
        popRenderAnimationPoses(guiGraphics, animPosePushed, screenOpenPosePushed);

        GuiCompat.pose(guiGraphics).popMatrix();

        // Tooltips are drawn after the base matrix is popped and receive both logical and raw
        // mouse coordinates. They are suppressed during a scale transition or while the
        // factory-reset popup is open.
        if (!scaleTransitionActive && !screen.factoryResetPopup.isOpen()) {
            if (SettingsPageRouter.showingEmbeddedPresetLibrary(screen) && screen.embeddedPresetLibrary != null) {
                screen.embeddedPresetLibrary.renderMyPresetTooltips(guiGraphics, mx, my, mouseX, mouseY);
            } else {
            SettingsScreenChromeRenderer.renderTooltips(guiGraphics, screen.screenFont(), screen.floatingTooltip, screen.tooltips, mx, my, mouseX, mouseY);
            }
        }
    }

    /**
     * Draws the detached label stylist: an optional opening backdrop and pose, the stylist shell,
     * then outlines, cursor and dropdown. It ends with the same pose pops and the tooltips the
     * normal path uses.
     */
    private static void renderDetachedStylist(SettingsScreen screen, GuiGraphics guiGraphics, int mx, int my, int rawMouseX, int rawMouseY, float delta, boolean animPosePushed, boolean screenOpenPosePushed) {
        boolean stylistAnim = SettingsAnimationRenderer.active(screen.stylistOpenAnimStartMs, 235L);
        if (stylistAnim) {
            // t is the progress through the 235 ms open animation and drives both the backdrop and
            // the pose transform.
            float t = SettingsAnimationRenderer.progress(screen.stylistOpenAnimStartMs, 235L);
            SettingsAnimationRenderer.renderStylistOpenBackdrop(guiGraphics, t, screen.panelLeft, screen.panelRight, screen.contentTop, screen.contentBottom);
            SettingsAnimationRenderer.pushStylistOpenPose(guiGraphics, t, screen.panelLeft, screen.panelWidth, screen.contentTop, screen.contentBottom);
        }
        renderDetachedStylistShell(screen, guiGraphics, mx, my, delta);
        if (stylistAnim) {
            // Pops only the stylist-open pose pushed above, so the foreground layer of the
            // animation is drawn unscaled over the stylist.
            GuiCompat.pose(guiGraphics).popMatrix();
            SettingsAnimationRenderer.renderStylistOpenForeground(guiGraphics, SettingsAnimationRenderer.progress(screen.stylistOpenAnimStartMs, 235L), screen.panelLeft, screen.panelRight, screen.contentTop, screen.contentBottom);
        }
        SettingsScreenChromeRenderer.renderFocusOutlines(guiGraphics, screen.children(), screen.settingsSearchBox, mx, my, screen.composerPropsScrollWidgets, screen.composerPropsPanelX, screen.composerPropsScrollTop, screen.composerPropsPanelX + screen.composerPropsPanelW, screen.composerPropsScrollBottom);
        screen.updatePointerCursor(mx, my);
        UiDropdown.renderGlobalMenu(guiGraphics, mx, my);
        popRenderAnimationPoses(guiGraphics, animPosePushed, screenOpenPosePushed);
        GuiCompat.pose(guiGraphics).popMatrix();
        SettingsScreenChromeRenderer.renderTooltips(guiGraphics, screen.screenFont(), screen.floatingTooltip, screen.tooltips, mx, my, rawMouseX, rawMouseY);
    }

    /**
     * Draws a translucent shadow 4 px wider on every side, then the frame body. The body is more
     * opaque during a hosted popup, because no dimmed screen lies behind it.
     */
    private static void renderWindowFrame(SettingsScreen screen, GuiGraphics guiGraphics) {
        guiGraphics.fill(screen.frameLeft - 4, screen.frameTop - 4, screen.frameRight + 4, screen.frameBottom + 4, 0x55000000);
        guiGraphics.fill(screen.frameLeft, screen.frameTop, screen.frameRight, screen.frameBottom, ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xB0101010);
    }

    /**
     * Draws the stylist page inside the content scissor, wrapped in the same open animation as the
     * detached path when it is running.
     */
    static void renderWaypointLabelStylistContent(SettingsScreen screen, GuiGraphics guiGraphics, int mx, int my, float delta) {
        boolean stylistAnim = SettingsAnimationRenderer.active(screen.stylistOpenAnimStartMs, 235L);
        if (stylistAnim) {
            float t = SettingsAnimationRenderer.progress(screen.stylistOpenAnimStartMs, 235L);
            SettingsAnimationRenderer.renderStylistOpenBackdrop(guiGraphics, t, screen.panelLeft, screen.panelRight, screen.contentTop, screen.contentBottom);
            SettingsAnimationRenderer.pushStylistOpenPose(guiGraphics, t, screen.panelLeft, screen.panelWidth, screen.contentTop, screen.contentBottom);
        }
        screen.renderWaypointLabelStylistPanels(guiGraphics, mx, my);
        SettingsContentRows.renderRowTextsWrapped(screen, guiGraphics);
        screen.renderComposerPropsWidgets(guiGraphics, mx, my, delta);
        for (GuiEventListener child : screen.children()) {
            // Draws only the content widgets keyed in contentBaseY, which the general widget pass
            // skipped.
            if (child instanceof AbstractWidget w && (screen.contentBaseY.containsKey(w) && child instanceof Renderable r)) {
                GuiCompat.render(r, guiGraphics, mx, my, delta);
            }
        }
        SettingsComposerContextMenu.render(screen, guiGraphics, mx, my);
        if (stylistAnim) {
            GuiCompat.pose(guiGraphics).popMatrix();
            SettingsAnimationRenderer.renderStylistOpenForeground(guiGraphics, SettingsAnimationRenderer.progress(screen.stylistOpenAnimStartMs, 235L), screen.panelLeft, screen.panelRight, screen.contentTop, screen.contentBottom);
        }
    }

    static void renderSettingsShell(SettingsScreen screen, GuiGraphics guiGraphics, int sidebarX0, int sidebarX1, int panelX0, int panelX1) {
        SettingsShellRenderer.renderSettingsShell(guiGraphics, screen.screenFont(), sidebarX0, sidebarX1, panelX0, panelX1, screen.panelTop, screen.panelBottom, screen.sidebarLeft, screen.sidebarWidth, screen.settingsSearchBox, screen.isSearchActive());
    }

    static void renderDetachedStylistShell(SettingsScreen screen, GuiGraphics guiGraphics, int mx, int my, float delta) {
        // Callbacks let the chrome renderer apply content scroll and draw panels, row texts and
        // the context menu at the right points in its own drawing order.
        SettingsScreenChromeRenderer.renderDetachedStylistShell(
                guiGraphics,
                screen.screenFont(),
                screen.children(),
                screen.contentBaseY,
                screen.panelLeft,
                screen.panelTop,
                screen.panelRight,
                screen.panelBottom,
                screen.panelWidth,
                screen.contentTop,
                screen.contentBottom,
                mx,
                my,
                delta,
                () -> SettingsContentRows.applyContentScroll(screen),
                () -> screen.renderWaypointLabelStylistPanels(guiGraphics, mx, my),
                () -> SettingsContentRows.renderRowTextsWrapped(screen, guiGraphics),
                () -> SettingsComposerContextMenu.render(screen, guiGraphics, mx, my));
    }

    /**
     * The mode pose was pushed last, so it is popped first, then the open pose. Each pop happens
     * only if its push happened.
     */
    static void popRenderAnimationPoses(GuiGraphics guiGraphics, boolean animPosePushed, boolean screenOpenPosePushed) {
        if (animPosePushed) GuiCompat.pose(guiGraphics).popMatrix();
        if (screenOpenPosePushed) GuiCompat.pose(guiGraphics).popMatrix();
    }
}
