/*
 * Draws a card-style clickable widget with an icon, a title and a description, each text clipped
 * to the card's width. The widget does not store whether it is selected. It asks a supplier on
 * every frame, so the owner decides which card looks chosen. A left click inside the card runs the
 * callback on press, not on release, and sets a pressed flag that the renderer shows only while
 * the pointer is over the card.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class FolderShareModeButton extends CompatAbstractWidget {
    private final String description;
    private final Identifier icon;
    private final BooleanSupplier selected;
    private final Runnable onPress;
    /**
     * This flag is set by an accepted press and cleared by any left-button release this widget
     * receives.
     */
    private boolean pressedVisual;

    FolderShareModeButton(int x, int y, int width, int height, String title, String description, Identifier icon,
                          BooleanSupplier selected, Runnable onPress) {
        super(x, y, width, height, Component.literal(title));
        this.description = description;
        this.icon = icon;
        this.selected = selected;
        this.onPress = onPress;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Legacy button 0 is the left button. Other buttons, and clicks while inactive, hidden or
        // outside the card, go to the base class.
        if (event == null || SdlInputCompat.legacyMouseButton(event) != 0
                || !active || !visible || !isMouseOver(event.x(), event.y())) {
            return super.mouseClicked(event, doubleClick);
        }
        pressedVisual = true;
        // The press is consumed even when no callback was given.
        if (onPress != null) onPress.run();
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) pressedVisual = false;
        return super.mouseReleased(event);
    }


    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        boolean chosen = selected != null && selected.getAsBoolean();
        // Checks go in priority order: inactive first, then pressed while hovered, then chosen,
        // then hovered.
        int background = !active ? 0x20101010 : pressedVisual && isHovered ? 0x963A526F
                : chosen ? 0x75304458 : isHovered ? 0x50222222 : 0x40181818;
        int border = !active ? 0x30FFFFFF : chosen ? 0xFF78B8FF : isHovered ? 0x55FFFFFF : 0x30FFFFFF;

        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
        GuiCompat.renderOutline(graphics, getX(), getY(), getWidth(), getHeight(), border);
        graphics.hLine(getX() + 1, getX() + getWidth() - 2, getY() + 1, 0x16FFFFFF);

        int iconSize = 16;
        int iconX = getX() + 12;
        int iconY = getY() + (getHeight() - iconSize) / 2;
        int tint = !active ? 0xFF8FA0B3 : chosen ? 0xFF8FCBFF : 0xFFBFC7D0;
        WaypointListRenderUtil.blitTintedScaledIcon(graphics, icon, iconX, iconY, iconSize, iconSize, 16, tint);

        Font font = Minecraft.getInstance().font;
        int textX = iconX + iconSize + 10;
        // The text area runs from textX to 8px short of the right edge, clamped at 0. For x=0 and
        // width=100: iconX=12, textX=38, so maxWidth=54.
        int maxWidth = Math.max(0, getX() + getWidth() - textX - 8);
        String title = font.plainSubstrByWidth(getMessage().getString(), maxWidth);
        String detail = font.plainSubstrByWidth(description, maxWidth);
        // The text offsets are fixed from the top, while the icon is centred on the height.
        graphics.drawString(font, title, textX, getY() + 10, active ? 0xFFEAEAEA : 0xFF8FA0B3, false);
        graphics.drawString(font, detail, textX, getY() + 27, active ? 0xFFBFC7D0 : 0xFF8FA0B3, false);
    }


    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
        output.add(NarratedElementType.USAGE, Component.literal(description));
    }
}
