/*
 * Stateless drawing helpers for a template list editor, each taking its geometry and state as
 * arguments. renderFrame scales the drawing and paints the dimmed backdrop, bordered panel and
 * header. The other helpers draw the subtitle, footer hint, scrollbar, drag handle, drag preview
 * and import modal. Text too wide for its space is cut to width and ended with three dots where
 * they fit.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.GuiCompat;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class TemplateEditorRenderSupport {
    private TemplateEditorRenderSupport() {
    }

    static void renderFrame(GuiGraphics g,
                            Font font,
                            Component title,
                            float scale,
                            int width,
                            int height,
                            int x,
                            int y,
                            int w,
                            int h,
                            int headerH) {
        // The pushed matrix is not popped here, so everything drawn after this call stays scaled
        // until the caller pops it.
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).scale(scale, scale);
        g.fill(0, 0, width, height, 0x8C000000);
        // An 8-pixel border frames the panel, then the inner panel, its outline and a header strip
        // of height headerH are layered on top.
        g.fill(x - 8, y - 8, x + w + 8, y + h + 8, 0xE80B0D10);
        GuiCompat.renderOutline(g, x - 8, y - 8, w + 16, h + 16, 0x80606A75);
        g.fill(x, y, x + w, y + h, 0x70101010);
        GuiCompat.renderOutline(g, x, y, w, h, 0x30FFFFFF);
        g.fill(x, y, x + w, y + headerH, 0x80202020);
        g.drawCenteredString(font, title, x + w / 2, y + 5, 0xFFEAEAEA);
    }

    static String ellipsize(Font font, String text, int width) {
        String value = text != null ? text : "";
        if (width <= 0) {
            return "";
        }
        String dots = "...";
        // Dots are added only when the text is too wide and the width is larger than the dots; if
        // the dots measure 9, width 50 cuts the text to 41 pixels plus dots, and otherwise the
        // text is simply cut to width.
        return font.width(value) > width && width > font.width(dots)
                ? font.plainSubstrByWidth(value, width - font.width(dots)) + dots
                : font.plainSubstrByWidth(value, width);
    }

    static void renderSubtitle(GuiGraphics g, Font font, int x, int y, int headerH, int pad) {
        g.drawString(font, Component.literal("Manage, reorder, and share your templates."), x + pad + 8, y + headerH + 18, 0xFFBFC7D0, false);
    }

    static void renderFooter(GuiGraphics g, Font font, String status, long until, int x, int y, int w, int h, int pad, int btnH) {
        // The hint is hidden while a nonblank status is still within its until time in
        // milliseconds.
        if (status != null && !status.isBlank() && System.currentTimeMillis() <= until) {
            return;
        }
        int contentX = x + pad + 8;
        String hint = "Drag and drop to reorder templates.";
        // Fixed amounts are taken off the panel's right edge, and the width never drops below 40.
        int maxW = Math.max(40, (x + w - pad - 80 - 7 - 88) - contentX - 14);
        if (font.width(hint) > maxW && maxW > font.width("...")) {
            hint = font.plainSubstrByWidth(hint, maxW - font.width("...")) + "...";
        }
        g.drawString(font, Component.literal(hint), contentX, y + h - pad - btnH - 15, 0xFFBFC7D0, false);
    }

    static void renderScrollbar(GuiGraphics g, int count, int visible, int x, int y, int h, UiListViewport.ScrollbarThumb thumb, boolean dragging) {
        // No scrollbar is drawn when everything fits or no thumb was computed.
        if (count <= visible || thumb == null) {
            return;
        }
        g.fill(x, y, x + 4, y + h, 0x301D232A);
        g.fill(x, thumb.y(), x + 4, thumb.y() + thumb.height(), dragging ? 0xFFE5EDF7 : 0xAA7A8490);
    }

    static void renderDragDots(GuiGraphics g, int x, int y, int color) {
        // Three rows of two 4-pixel squares on an 8-pixel pitch, covering 12 by 20 pixels.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 2; col++) {
                g.fill(x + col * 8, y + row * 8, x + col * 8 + 4, y + row * 8 + 4, color);
            }
        }
    }

    static void renderDragPreview(GuiGraphics g,
                                  Font font,
                                  List<WaypointTemplates.Template> templates,
                                  String draggingName,
                                  boolean moved,
                                  int targetIndex,
                                  double currentY,
                                  MyPresetRowLayout layout,
                                  int targetY,
                                  int minY,
                                  int maxY,
                                  int rowH,
                                  int nameW) {
        // Nothing is drawn until a drag has a name, has moved and has a valid target index.
        if (draggingName == null || !moved || targetIndex < 0) {
            return;
        }
        int rowX = layout.rowX();
        int rowW = layout.rowW();
        // The insertion line is drawn before the lookup, so it shows even if no template matches
        // the name.
        g.fill(rowX + 4, targetY - 2, rowX + rowW - 4, targetY + 1, 0xFF4C9AFF);
        WaypointTemplates.Template dragging = null;
        // Takes the first template whose name equals draggingName, skipping null entries.
        for (WaypointTemplates.Template template : templates) {
            if (template != null && draggingName.equals(template.name)) {
                dragging = template;
                break;
            }
        }
        if (dragging == null) {
            return;
        }
        // Centres the ghost row on the cursor and keeps it between minY and maxY; currentY 100
        // with rowH 24 gives y 88.
        int y = Math.max(minY, Math.min(maxY, (int) Math.round(currentY - (rowH / 2.0))));
        g.fill(rowX, y, rowX + rowW, y + rowH - 4, 0x22335368);
        GuiCompat.renderOutline(g, rowX, y, rowW, rowH - 4, 0xFF4C9AFF);
        String label = dragging.name != null ? dragging.name : "Template";
        if (font.width(label) > nameW && nameW > font.width("...")) {
            label = font.plainSubstrByWidth(label, nameW - font.width("...")) + "...";
        }
        if (nameW > 0) {
            g.drawString(font, Component.literal(label), layout.nameX(), y + (rowH - font.lineHeight) / 2 - 1, 0xFFEAEAEA, false);
        }
    }

    static void renderImportModal(GuiGraphics g, Font font, boolean open, int panelX, int panelY, int panelW, int panelH, int x, int y, int w, int h, long opened, int mouseX, int mouseY) {
        if (!open) {
            return;
        }
        // Only the fixed title and prompt strings are supplied here; ImportDropModalUi does the
        // drawing.
        ImportDropModalUi.render(
                g,
                font,
                panelX,
                panelY,
                panelW,
                panelH,
                x,
                y,
                w,
                h,
                opened,
                mouseX,
                mouseY,
                "Import Template",
                "Drag and drop your .wtemplate file here"
        );
    }
}
