/*
 * Routes a mouse-wheel event to the first settings area under the pointer that takes it, in a
 * fixed priority order. The order is: an open dropdown, the embedded preset library, Ctrl-zoom on
 * the composer canvas, the stylist's left panel, the composer property panel, the template list,
 * then the main content scroll. The pointer is converted to logical coordinates once for all these
 * checks, and the fallback receives the converted values. Stylist and template handling applies
 * only when no search is active.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;

@Environment(EnvType.CLIENT)
final class SettingsScrollHandler {
    private SettingsScrollHandler() {}

    static boolean mouseScrolled(SettingsScreen screen, double mouseX, double mouseY, double deltaX, double deltaY,
            SettingsScrollFallback fallback) {
        double mx = SettingsScaleAnimation.scaledMouseX(screen, mouseX);
        double my = SettingsScaleAnimation.scaledMouseY(screen, mouseY);
        if (UiDropdown.handleGlobalScroll(mx, my, deltaY)) {
            return true;
        }
        if (screen.embeddedPresetLibraryHit(mx, my)) {
            return screen.embeddedPresetLibrary.mouseScrolled(mx, my, deltaX, deltaY);
        }
        if (!screen.isSearchActive()
                && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && UiInputUtil.isCtrlDown()
                && screen.composerCanvasInnerContains(mx, my)) {
            // Each wheel step multiplies zoom by 1.06. deltaY 1 turns 1.0 into 1.06, deltaY -1
            // divides by 1.06, and the result is clamped to 0.25–4.0.
            float factor = (float)Math.pow(1.06, deltaY);
            screen.composerCanvasZoom = Mth.clamp(screen.composerCanvasZoom * factor, 0.25F, 4.0F);
            return true;
        }
        if (!screen.isSearchActive()
                && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && screen.isMouseOverStylistLeftPanel(mx, my)) {
            // Content height is floored at zero, and the maximum scroll is content minus viewport,
            // floored at zero. Content that fits therefore cannot scroll.
            int viewportH = screen.stylistLeftScrollBottom - screen.stylistLeftScrollTop;
            int contentH = Math.max(0, screen.stylistLeftScrollContentBottom - screen.stylistLeftScrollTop);
            double maxScroll = Math.max(0, contentH - viewportH);
            screen.stylistLeftScroll = UiListViewport.scrollPixelsByWheel(screen.stylistLeftScroll, deltaY, 12.0D, maxScroll);
            // Widget positions are refreshed after the offset changes so the panel's widgets
            // follow the new scroll.
            screen.updateStylistLeftScrollPositions();
            return true;
        }
        if (!screen.isSearchActive()
                && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && screen.isMouseOverComposerPropsPanel(mx, my)) {
            // The viewport is floored at 1 px here. A 200 px tall content in a 150 px viewport
            // allows 50 px of scroll.
            int viewportH = Math.max(1, screen.composerPropsScrollBottom - screen.composerPropsScrollTop);
            int contentH = Math.max(0, screen.composerPropsScrollContentBottom - screen.composerPropsScrollTop);
            double maxScroll = Math.max(0, contentH - viewportH);
            screen.composerPropsScroll = UiListViewport.scrollPixelsByWheel(screen.composerPropsScroll, deltaY, 14.0D, maxScroll);
            screen.updateComposerPropsScrollPositions();
            return true;
        }
        // Any wheel over the template content area is consumed even when nothing scrolls, and the
        // open context menu is closed first.
        if (!screen.isSearchActive() && screen.page == SettingsScreen.Page.TEMPLATES) {
            boolean overTemplatesContent = mx >= screen.panelLeft
                    && mx <= screen.panelRight
                    && my >= screen.contentTop
                    && my <= screen.contentBottom;
            if (overTemplatesContent) {
                SettingsTemplatesPage.closeContextMenu(screen);
                // Scrolls by rows, and only when more templates exist than fit in the visible
                // rows.
                if (screen.templates.size() > screen.templatesVisibleRows) {
                    screen.templatesScrollRow = UiListViewport.scrollRowByWheel(
                            screen.templatesScrollRow,
                            deltaY,
                            screen.templates.size(),
                            screen.templatesVisibleRows);
                }
                return true;
            }
        }
        if (screen.contentMaxScroll > 0) {
            int step = 12;
            // One wheel notch moves 12 px. deltaY 1 subtracts 12, so the view scrolls up, and the
            // result is clamped to the page's maximum scroll.
            screen.contentScroll = UiListViewport.clampPixelScroll(
                    screen.contentScroll - (int)Math.round(deltaY * step),
                    screen.contentMaxScroll);
            SettingsContentRows.applyContentScroll(screen);
            return true;
        }
        return fallback.mouseScrolled(mx, my, deltaX, deltaY);
    }
}
