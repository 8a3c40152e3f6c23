/*
 * Draws the settings screen's chrome: hover and focus outlines, tooltips, section headers, a timed
 * status line and the detached label-editor shell. Each method takes all the state it needs as
 * parameters and stores none. renderDetachedStylistShell fixes the drawing order for a frame. It
 * draws the panel background and title, then the widgets that are not scrolled, then applies the
 * scroll. Inside a scissor over the content area it draws content panels, row texts and scrolled
 * widgets, and it draws the context menu last, after the scissor is removed.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
final class SettingsScreenChromeRenderer {

    private SettingsScreenChromeRenderer() {}

    /**
     * Outlines widgets that are visible, active, and hovered or focused. The search box and the
     * listed widget types are skipped.
     */
    static void renderFocusOutlines(GuiGraphics guiGraphics,
                                    List<? extends GuiEventListener> children,
                                    AbstractWidget settingsSearchBox,
                                    int mouseX,
                                    int mouseY,
                                    Collection<AbstractWidget> clippedWidgets,
                                    int clipLeft,
                                    int clipTop,
                                    int clipRight,
                                    int clipBottom) {
        if (guiGraphics == null || children == null) return;
        for (GuiEventListener child : children) {
            if (!(child instanceof AbstractWidget widget)) continue;
            if (widget == settingsSearchBox
                    || widget instanceof HideWaypointCycleEditor
                    || widget instanceof PresetColorPaletteWidget
                    || widget instanceof SettingsSectionButton
                    || widget instanceof AbstractSliderButton
                    || widget instanceof UiRangeSlider
                    || !widget.visible
                    || !widget.active) {
                continue;
            }
            boolean hovered = widget.isMouseOver(mouseX, mouseY);
            if (!hovered && !widget.isFocused()) continue;
            // Widgets in clippedWidgets are outlined only when they intersect the clip's vertical
            // range, and then inside the clip, so the outline is cut at the viewport edges.
            boolean clipped = clippedWidgets != null && clippedWidgets.contains(widget);
            if (clipped && !SettingsComposerPropsCoordinator.intersectsViewport(
                    widget.getY(),
                    widget.getHeight(),
                    clipTop,
                    clipBottom
            )) {
                continue;
            }
            if (clipped) {
                guiGraphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
            }
            // The outline lies one pixel outside the widget on every side.
            UiRenderUtil.renderCleanOutline(
                    guiGraphics,
                    widget.getX() - 1,
                    widget.getY() - 1,
                    widget.getWidth() + 2,
                    widget.getHeight() + 2,
                    -2142463233
            );
            // The scissor is cleared after each widget, so the outlines of widgets that are not
            // clipped are drawn in full.
            if (clipped) {
                guiGraphics.disableScissor();
            }
        }
    }

    static void renderTooltips(GuiGraphics guiGraphics,
                               Font font,
                               List<Component> floatingTooltip,
                               UiTooltips tooltips,
                               int hoverMouseX,
                               int hoverMouseY,
                               int tooltipMouseX,
                               int tooltipMouseY) {
        // A floating tooltip takes precedence and suppresses all registered tooltips for this
        // frame. Hover coordinates are used for hit testing and tooltip coordinates for placement.
        if (floatingTooltip != null && !floatingTooltip.isEmpty()) {
            GuiCompat.tooltip(guiGraphics, font, floatingTooltip, tooltipMouseX, tooltipMouseY);
            return;
        }
        tooltips.renderRegistered(guiGraphics, font, hoverMouseX, hoverMouseY, tooltipMouseX, tooltipMouseY);
    }

    static void renderHeaders(GuiGraphics guiGraphics,
                              Font font,
                              List<SettingsHeader> headers,
                              int contentScroll,
                              int contentTop,
                              int contentBottom,
                              int panelLeft,
                              int panelRight,
                              boolean pageUsesCards) {
        // Culling checks only each header's top y against the content area; a header starting just
        // above contentTop is skipped whole.
        for (SettingsHeader header : headers) {
            int headerX = panelLeft + 14;
            int headerW = Math.max(1, panelRight - panelLeft - 28);
            int yy = header.y - contentScroll;
            if (yy < contentTop || yy > contentBottom) continue;
            // Headers that have a target page are drawn underlined.
            Component text = header.targetPage() != null
                    ? Component.literal(header.text).withStyle(ChatFormatting.UNDERLINE)
                    : Component.literal(header.text);
            guiGraphics.drawString(font, text, headerX, yy, header.color(), false);
            if (pageUsesCards) {
                // On card pages, a one-pixel separator sits 11 below the header text and is drawn
                // only when that line lies inside the content area.
                int sepY = yy + 11;
                if (sepY >= contentTop && sepY <= contentBottom) {
                    guiGraphics.fill(headerX + 2, sepY, headerX + headerW - 2, sepY + 1, 0x30FFFFFF);
                }
            }
        }
    }

    static void renderStatus(GuiGraphics guiGraphics,
                             Font font,
                             Component statusMessage,
                             long statusUntilMs,
                             int width,
                             int height) {
        // The message shows until the wall clock passes statusUntilMs, centred 72 pixels above the
        // bottom edge.
        if (statusMessage != null && System.currentTimeMillis() < statusUntilMs) {
            guiGraphics.drawCenteredString(font, statusMessage, width / 2, height - 72, 0xFFFFFFFF);
        }
    }

    static void renderDetachedStylistShell(GuiGraphics guiGraphics,
                                           Font font,
                                           List<? extends GuiEventListener> children,
                                           Map<AbstractWidget, Integer> contentBaseY,
                                           int panelLeft,
                                           int panelTop,
                                           int panelRight,
                                           int panelBottom,
                                           int panelWidth,
                                           int contentTop,
                                           int contentBottom,
                                           int mouseX,
                                           int mouseY,
                                           float delta,
                                           Runnable applyContentScroll,
                                           Runnable renderContentPanels,
                                           Runnable renderRowTexts,
                                           Runnable renderContextMenu) {
        // The shell extends 6 pixels beyond the panel on the left, right and top, and ends at
        // panelBottom.
        int panelX0 = panelLeft - 6;
        int panelX1 = panelRight + 6;
        int y0 = panelTop - 6;
        int y1 = panelBottom;
        guiGraphics.fill(panelX0, y0, panelX1, y1, -1341124592);
        GuiCompat.renderOutline(guiGraphics, panelX0, y0, panelX1 - panelX0, y1 - y0, 0x30FFFFFF);
        guiGraphics.fill(panelX0, y0, panelX1, y0 + 24, -2145378272);
        guiGraphics.drawCenteredString(font, Component.literal("Label Editor"), panelLeft + panelWidth / 2, panelTop + 2, -1381654);
        // The first pass draws only widgets not in contentBaseY, before any scroll is applied and
        // without clipping.
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget w && contentBaseY.containsKey(w)) continue;
            if (child instanceof Renderable r) GuiCompat.render(r, guiGraphics, mouseX, mouseY, delta);
        }
        // Scroll is applied before the clipped content is drawn, so scrolled widgets are
        // positioned before the second pass renders them.
        applyContentScroll.run();
        guiGraphics.enableScissor(SettingsContentLayout.scFloor(panelX0), SettingsContentLayout.scFloor(contentTop), SettingsContentLayout.scCeil(panelX1), SettingsContentLayout.scCeil(contentBottom));
        renderContentPanels.run();
        renderRowTexts.run();
        // The second pass draws the widgets in contentBaseY inside the content scissor, on top of
        // the panels and row texts.
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget w && contentBaseY.containsKey(w)) {
                if (child instanceof Renderable r) GuiCompat.render(r, guiGraphics, mouseX, mouseY, delta);
            }
        }
        guiGraphics.disableScissor();
        // The context menu is drawn after the scissor is removed, so it appears above the content
        // and is not clipped to it.
        renderContextMenu.run();
    }
}
