/*
 * Draws the composer properties panel: a translucent backdrop with an outline and optional title,
 * a section header with an icon, the scrolled label rows, a thin scrollbar, and the scrollable
 * widgets. Rows and widgets both turn content Y into screen Y by subtracting the scroll offset.
 * Rows and widgets tagged with a disclosure key are also clipped to that group's
 * ComposerDisclosureClip, found through the same key map. The caller must fill those maps for the
 * current frame before rendering, since every input arrives through parameters.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SettingsComposerPropertiesRenderer {
    private SettingsComposerPropertiesRenderer() {
    }

    /**
     * The frame is padded 6 pixels left, right and above the content box but not below, so its
     * bottom edge sits at exactly y + h. The title is drawn inside the top padding, 5 pixels below
     * the frame edge.
     */
    static void renderPanel(GuiGraphics g, Font font, int x, int y, int w, int h, String panelTitle) {
        int pad = 6;
        int x0 = x - pad;
        int y0 = y - pad;
        int x1 = x + w + pad;
        int y1 = y + h;
        g.fill(x0, y0, x1, y1, 0x20000000);
        GuiCompat.renderOutline(g, x0, y0, x1 - x0, y1 - y0, 0x30FFFFFF);
        if (panelTitle != null && !panelTitle.isEmpty()) {
            g.drawString(font, Component.literal(panelTitle), x + 2, y0 + 5, 0xFFE0E0E0, false);
        }
    }

    static void renderSection(GuiGraphics g,
                              Font font,
                              String headerTitle,
                              Identifier headerIcon,
                              int panelX,
                              int panelW,
                              int headerY,
                              double scroll,
                              int viewTop,
                              int viewBottom,
                              int scrollContentBottom,
                              List<RowText> rowTexts,
                              Map<RowText, String> disclosureKeyByRow,
                              Map<String, ComposerDisclosureClip> disclosureClips) {
        // Without a non-empty header title nothing is drawn, including the rows and the scrollbar.
        if (g == null || font == null || headerTitle == null || headerTitle.isEmpty()) {
            return;
        }

        int headerX = panelX + 4;
        int headerFrameY = headerY - 6;
        int headerFrameH = 34;
        int iconSize = 16;
        int iconX = headerX + 14;
        // The icon is centred in the 34-pixel header frame: (34 - 16) / 2 = 9, so it sits 9 pixels
        // below headerFrameY, which is 6 pixels above headerY.
        int iconY = headerFrameY + (headerFrameH - iconSize) / 2;
        if (headerIcon != null) {
            GuiCompat.blit(g, headerIcon, iconX, iconY, 0f, 0f, iconSize, iconSize, iconSize, iconSize);
        }
        int textX = (headerIcon != null) ? (iconX + iconSize + 10) : (headerX + 14);
        // With a 9-pixel line height the text lands at headerFrameY + 12 + 1. Without an icon the
        // text moves left into the icon's space.
        int textY = headerFrameY + (headerFrameH - font.lineHeight) / 2 + 1;
        g.drawString(font, Component.literal(headerTitle), textX, textY, 0xFFE0E0E0, false);

        for (RowText rt : rowTexts) {
            renderRow(g, font, rt, panelX, panelW, scroll, viewTop, viewBottom, disclosureKeyByRow, disclosureClips);
        }

        // Viewport height is kept at least 1 and content height at least 0. The scrollbar appears
        // only when content measured from viewTop overflows the view.
        int viewportH = Math.max(1, viewBottom - viewTop);
        int contentH = Math.max(0, scrollContentBottom - viewTop);
        if (contentH > viewportH) {
            int trackX = panelX + panelW + 2;
            int trackW = 2;
            UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(
                viewTop,
                viewportH,
                viewportH,
                contentH,
                scroll,
                18
            );
            // The 2-pixel track spans the whole viewport just right of the panel; a null thumb
            // leaves only the track.
            g.fill(trackX, viewTop, trackX + trackW, viewTop + viewportH, 0x30303030);
            if (thumb != null) {
                g.fill(trackX, thumb.y(), trackX + trackW, thumb.y() + thumb.height(), 0xAA4C9AFF);
            }
        }
    }

    static void renderWidgets(GuiGraphics g,
                              List<? extends GuiEventListener> children,
                              Collection<AbstractWidget> scrollWidgets,
                              Map<AbstractWidget, String> disclosureKeyByWidget,
                              Map<String, ComposerDisclosureClip> disclosureClips,
                              int panelX,
                              int panelW,
                              double scroll,
                              int viewTop,
                              int viewBottom,
                              int mouseX,
                              int mouseY,
                              float partialTick) {
        if (g == null || scrollWidgets.isEmpty()) {
            return;
        }
        int clipLeft = panelX;
        int clipRight = panelX + panelW;
        // Walks the children list rather than scrollWidgets, so widgets draw in child order. Only
        // children that are in scrollWidgets and are Renderable get drawn.
        for (GuiEventListener listener : children) {
            if (!(listener instanceof AbstractWidget widget) || !scrollWidgets.contains(widget)) {
                continue;
            }
            if (!(listener instanceof Renderable renderable)) {
                continue;
            }
            String disclosureKey = disclosureKeyByWidget.get(widget);
            int top = viewTop;
            int bottom = viewBottom;
            // For a grouped widget the vertical bounds shrink to the group's clip in screen space.
            // For example, startY 200, animatedBottom 260 and scroll 50 give top max(viewTop, 150)
            // and bottom min(viewBottom, 210). A grouped widget with no clip entry is not drawn.
            if (disclosureKey != null) {
                ComposerDisclosureClip clip = disclosureClips.get(disclosureKey);
                if (clip == null) {
                    continue;
                }
                top = Math.max(top, (int) Math.round(clip.startY - scroll));
                bottom = Math.min(bottom, (int) Math.round(clip.animatedBottom - scroll));
            }
            if (bottom <= top || !SettingsComposerPropsCoordinator.intersectsViewport(widget.getY(), widget.getHeight(), top, bottom)) {
                continue;
            }
            // Each widget gets its own scissor: the panel width horizontally and the computed
            // bounds vertically. It is released right after, so it cannot carry over to the next
            // widget.
            g.enableScissor(clipLeft, top, clipRight, bottom);
            GuiCompat.render(renderable, g, mouseX, mouseY, partialTick);
            g.disableScissor();
        }
    }

    private static void renderRow(GuiGraphics g,
                                  Font font,
                                  RowText rt,
                                  int panelX,
                                  int panelW,
                                  double scroll,
                                  int viewTop,
                                  int viewBottom,
                                  Map<RowText, String> disclosureKeyByRow,
                                  Map<String, ComposerDisclosureClip> disclosureClips) {
        int labelY = (int) Math.round(rt.y - scroll);
        if (labelY + rt.boxHeight < viewTop || labelY > viewBottom) {
            return;
        }
        String disclosureKey = disclosureKeyByRow.get(rt);
        int clipTop = viewTop;
        int clipBottom = viewBottom;
        if (disclosureKey != null) {
            ComposerDisclosureClip clip = disclosureClips.get(disclosureKey);
            if (clip == null) {
                return;
            }
            clipTop = Math.max(clipTop, (int) Math.round(clip.startY - scroll));
            clipBottom = Math.min(clipBottom, (int) Math.round(clip.animatedBottom - scroll));
            // A grouped row is dropped when the clip is empty or the row lies wholly above or
            // below it.
            if (clipBottom <= clipTop || labelY >= clipBottom || labelY + rt.boxHeight <= clipTop) {
                return;
            }
        }

        String text = (rt.label == null) ? "" : rt.label;
        // Truncation happens only when a positive width is set and that width exceeds the
        // ellipsis. The text is cut to rt.w minus the ellipsis width and then "..." is appended,
        // so the result fits within rt.w.
        if (rt.w > 0 && font.width(text) > rt.w && rt.w > font.width("...")) {
            text = font.plainSubstrByWidth(text, rt.w - font.width("...")) + "...";
        }

        int textY = labelY + Math.max(0, (rt.boxHeight - font.lineHeight) / 2) + 1;
        // A scissor is set only for grouped rows that straddle the clip edge. Ungrouped rows are
        // never scissored, even when partly outside the viewport.
        boolean clipRow = disclosureKey != null && (labelY < clipTop || labelY + rt.boxHeight > clipBottom);
        if (clipRow) {
            g.enableScissor(panelX, clipTop, panelX + panelW, clipBottom);
        }
        g.drawString(font, Component.literal(text), rt.x, textY, rt.labelColor, false);
        if (clipRow) {
            g.disableScissor();
        }
    }

}
