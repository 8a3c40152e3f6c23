/*
 * Draws a non-interactive section header: the shared UiStyle header background with an empty
 * label, then its own title in bold, inset 10 pixels and vertically centred. It gives no
 * narration.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Full-width, non-interactive section title drawn with the shared section header style.
 */
final class SectionHeaderWidget extends CompatAbstractWidget {
    private final String title;

    SectionHeaderWidget(int x, int y, int width, int height, String title) {
        super(x, y, width, height, Component.empty());
        // A null title is stored as an empty string, so rendering needs no null check.
        this.title = title != null ? title : "";
        // Inactive, so the widget does not respond to clicks.
        this.active = false;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background gets an empty label; this widget draws the bold title itself below.
        UiStyle.drawSectionHeader(guiGraphics, getX(), getY(), getWidth(), getHeight(), "");
        if (title.isBlank()) return;
        Font font = Minecraft.getInstance().font;
        // Centres the text: with height 20 and lineHeight 9 it sits 5 pixels down, and a line
        // taller than the widget is pinned to the top.
        int textY = getY() + Math.max(0, (getHeight() - font.lineHeight) / 2);
        guiGraphics.drawString(font,
            Component.literal(title).withStyle(Style.EMPTY.withBold(true)),
            getX() + 10, textY, 0xFFEAEAEA, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
