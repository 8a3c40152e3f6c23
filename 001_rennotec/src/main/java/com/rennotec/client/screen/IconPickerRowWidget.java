/*
 * Draws a clickable row with an icon, a text label trimmed to fit, and a darker right-hand segment
 * holding a dropdown caret. A left press over the active, visible row runs the callback and sets
 * pressedVisual, and any left release clears it. renderWidget passes pressedVisual to the row
 * background. The icon id is read from the supplier on every frame, so the row follows the current
 * selection without being rebuilt.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class IconPickerRowWidget extends CompatAbstractWidget {
    private final Runnable onClick;
    private final Supplier<String> iconId;
    /**
     * Only affects drawing; it is set by an accepted left press and cleared by any left release,
     * even one outside the row.
     */
    private boolean pressedVisual;

    IconPickerRowWidget(int x, int y, int width, int height, Component message, Runnable onClick,
                        Supplier<String> iconId) {
        super(x, y, width, height, message != null ? message : Component.empty());
        this.onClick = onClick;
        // A null supplier becomes one returning an empty string, so renderWidget can call get()
        // without a null check.
        this.iconId = iconId != null ? iconId : () -> "";
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Null events, inactive or hidden rows, buttons other than 0 and presses outside the
        // bounds all fall through to the base handling.
        if (event == null) {
            return super.mouseClicked(event, doubleClick);
        }
        if (!this.active || !this.visible) {
            return super.mouseClicked(event, doubleClick);
        }
        if (SdlInputCompat.legacyMouseButton(event) != 0) {
            return super.mouseClicked(event, doubleClick);
        }
        if (!isMouseOver(event.x(), event.y())) {
            return super.mouseClicked(event, doubleClick);
        }
        // The click is consumed by returning true even when onClick is null.
        pressedVisual = true;
        if (onClick != null) {
            onClick.run();
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            pressedVisual = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int width = getWidth();
        int height = getHeight();

        UiStyle.drawRowBackground(guiGraphics, x, y, width, height, this.isHovered, this.pressedVisual, this.active);

        // The caret segment is the rightmost 26 pixels; for x 0 and width 200 it spans 174 to 200,
        // with a one-pixel highlight line under its top edge.
        int segmentWidth = 26;
        int segmentX = x + width - segmentWidth;
        guiGraphics.fill(segmentX, y, x + width, y + height, 0x18000000);
        guiGraphics.fill(segmentX + 1, y + 1, x + width - 1, y + 2, 0x18FFFFFF);
        UiStyle.drawDropdownCaret(guiGraphics, segmentX, y, segmentWidth, height, this.active);

        int iconX = x + 10;
        // Centers a 16-pixel icon vertically; a height of 20 gives iconY = y + 2.
        int iconY = y + (height - 16) / 2;
        // Icon drawing failures are swallowed so one bad icon id cannot abort rendering the row.
        try {
            WaypointIcons.renderIcon(guiGraphics, this.iconId.get(), iconX, iconY);
        } catch (Exception ignored) {
        }

        Font font = Minecraft.getInstance().font;
        int textX = iconX + 24;
        // Text ends 8 pixels before the caret segment; for x 0 and width 200, textX is 34,
        // segmentX is 174 and textWidth is 132, clamped to 0 on very narrow rows.
        int textWidth = Math.max(0, segmentX - 8 - textX);
        String rawText = getMessage() != null ? getMessage().getString() : "";
        String text = ellipsize(rawText, textWidth);
        int textY = y + Math.max(0, (height - 9) / 2) - 1;
        guiGraphics.drawString(font, Component.literal(text), textX, textY, this.active ? 0xFFEAEAEA : 0xFF8FA0B3, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    /**
     * Returns the text unchanged when it fits, an empty string when maxWidth cannot even hold
     * "...", and otherwise the longest prefix that fits in maxWidth minus the ellipsis width,
     * followed by "...".
     */
    private static String ellipsize(String text, int maxWidth) {
        String value = text != null ? text : "";
        Font font = Minecraft.getInstance().font;
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        if (maxWidth <= font.width(ellipsis)) {
            return "";
        }
        return font.plainSubstrByWidth(value, maxWidth - font.width(ellipsis)) + ellipsis;
    }
}
