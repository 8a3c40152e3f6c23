/*
 * Draws a square swatch whose inner colour is read from an IntSupplier on every frame, so the
 * colour shown always follows whatever the supplier returns at that moment. A click with button
 * index 0 while the widget is active and the pointer is inside runs the press callback and
 * consumes the event. Other clicks fall through to the base widget. Narration always announces a
 * fixed title because the widget is built with an empty message.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Compact swatch button — shows a solid-color rectangle using the supplied RGB,
 * framed by a 1-px outline.
 */
public final class ColorSwatchButton extends CompatAbstractWidget {

    private final IntSupplier rgbSupplier;
    private final Runnable onPress;

    public ColorSwatchButton(int x, int y, int size, IntSupplier rgbSupplier, Runnable onPress) {
        super(x, y, size, size, Component.empty());
        this.rgbSupplier = rgbSupplier;
        this.onPress = onPress;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The event counts as handled (true) even when onPress is null, so no other widget
        // receives that click.
        if (event != null && this.active && SdlInputCompat.legacyMouseButton(event) == 0 && this.isMouseOver(event.x(), event.y())) {
            if (this.onPress != null) this.onPress.run();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        int w = this.getWidth();
        int h = this.getHeight();
        int bg = this.active
                ? (this.isHovered ? 0x802A2A2A : 0x70202020)
                : 0x40202020;
        guiGraphics.fill(x, y, x + w, y + h, bg);
        com.rennotec.client.compat.GuiCompat.renderOutline(guiGraphics, x, y, w, h,
                this.isHovered ? 0x90FFFFFF : 0x40303030);

        // Masking to the low 24 bits drops any alpha the supplier returns, and a null supplier
        // falls back to white.
        int rgb = rgbSupplier != null ? rgbSupplier.getAsInt() & 0xFFFFFF : 0xFFFFFF;
        // OR-ing in 0xFF000000 makes the swatch fully opaque whatever the supplier returned.
        guiGraphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF000000 | rgb);
        // The swatch and its outline sit 2 px inside the frame; e.g. a 16 px button gets a 12 px
        // swatch.
        com.rennotec.client.compat.GuiCompat.renderOutline(guiGraphics, x + 2, y + 2, w - 4, h - 4, 0x80FFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, Component.literal("Pick color"));
    }
}
