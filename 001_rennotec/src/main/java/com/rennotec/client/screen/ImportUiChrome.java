/*
 * Shared drawing and hit-testing helpers for the import popups: a dark framed panel with a title
 * bar and footer divider, section labels, wrapped paragraphs, and a thin list scrollbar whose
 * geometry comes from UiListViewport. parentScale reads the scale from the screen currently shown
 * in the parent's popup host, so an import popup can match it.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ImportUiChrome {
    public interface ScaleOwner {
        float importUiScale();
    }

    private ImportUiChrome() {}

    /**
     * The scale is chosen in this order: a ScaleOwner's own value, then a SettingsScreen's
     * screenScale, and otherwise the configured menu scale.
     */
    public static float parentScale(Screen parent) {
        Screen content = ScreenPopupHost.activeContent(parent);
        if (content instanceof ScaleOwner owner) return owner.importUiScale();
        if (content instanceof SettingsScreen settings) return settings.screenScale;
        return UiScale.menuScaleFactor(Minecraft.getInstance(), WaypointsClient.getConfig());
    }

    public static void frame(GuiGraphics g, Font font, Component title, int x, int y, int w, int h) {
        frame(g, font, title, x, y, w, h, 44);
    }

    /**
     * The header band is 28 px tall. The footer divider sits footerHeight px above the bottom edge
     * (44 by default) and is inset 14 px on each side.
     */
    public static void frame(GuiGraphics g, Font font, Component title, int x, int y, int w, int h, int footerHeight) {
        g.fill(x - 4, y - 4, x + w + 4, y + h + 4, 0xD00B0D10);
        g.fill(x, y, x + w, y + h, 0xF0101010);
        GuiCompat.renderOutline(g, x, y, w, h, 0x30FFFFFF);
        g.fill(x, y, x + w, y + 28, 0xF0202020);
        g.drawString(font, title, x + 14, y + 10, 0xFFEAEAEA, false);
        g.hLine(x + 1, x + w - 2, y + 28, 0x30FFFFFF);
        g.hLine(x + 14, x + w - 15, y + h - footerHeight, 0x30FFFFFF);
    }

    public static void section(GuiGraphics g, Font font, String title, int x, int y) {
        g.drawString(font, Component.literal(title), x, y, 0xFFEAEAEA, false);
    }

    /**
     * Nothing is drawn when the content fits. The 2 px track sits 3 to 5 px in from the right
     * edge.
     */
    public static void listScrollbar(GuiGraphics g, int x, int y, int w, int h, int contentH, int scroll) {
        if(contentH <= h) return;
        var thumb = UiListViewport.scrollbarThumb(y,h,h,contentH,scroll,18);
        if(thumb==null) return;
        g.fill(x+w-5,y,x+w-3,y+h,0x30FFFFFF);
        g.fill(x+w-5,thumb.y(),x+w-3,thumb.y()+thumb.height(),0xFF8FA0B3);
    }

    /**
     * Returns -1 when there is nothing to scroll or the click misses the 6 px track. The thumb is
     * measured at scroll 0 only for its height. The result centres the thumb on the click and is
     * clamped against the maximum contentH - h.
     */
    public static int listScrollAt(double mx, double my, int x, int y, int w, int h, int contentH) {
        if(contentH <= h || !UiListViewport.scrollbarTrackContains(mx,my,x+w-5,y,h,6)) return -1;
        var thumb=UiListViewport.scrollbarThumb(y,h,h,contentH,0.0,18);
        return thumb==null?-1:UiListViewport.clampPixelScroll((int)Math.round(UiListViewport.scrollForScrollbarClick(my,thumb.height()/2.0,y,h,h,contentH,18)),contentH-h);
    }

    public static String destination() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? "Join a world or server to import." : "Into: " + ImportExportDataService.currentWorldOrServerLabel(mc);
    }

    /**
     * Returns the y just below the last line. With lineHeight 9, two lines drawn from y=10 return
     * 34.
     */
    public static int paragraph(GuiGraphics g, Font font, String text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(text), Math.max(1, width))) {
            g.drawString(font, line, x, y, color, false);
            y += font.lineHeight + 3;
        }
        return y;
    }
}
