/*
 * An edit box that draws the vanilla text-field sprite itself and centers its text inside it.
 * Before the inherited rendering or click handling runs, it moves the widget by a computed shift
 * so that text drawing and cursor placement happen at the centered spot. A finally block then
 * restores the original position.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
final class CenteredEditBox extends EditBox {
    private static final WidgetSprites SPRITES = new WidgetSprites(
            Identifier.withDefaultNamespace("widget/text_field"),
            Identifier.withDefaultNamespace("widget/text_field_highlighted")
    );

    private final Font font;

    CenteredEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        this.font = font;
        // The border is turned off so the superclass does not draw its own frame, since
        // renderWidget draws the sprite itself.
        this.setBordered(false);
    }

    @Override
    public int getInnerWidth() {
        // Leaves 4 pixels of padding on each side and never goes negative. For example, a width of
        // 100 gives 92.
        return Math.max(0, this.getWidth() - 8);
    }

    private int centeredTextShiftX() {
        int innerWidth = this.getInnerWidth();
        if (innerWidth <= 0) return 4;
        String value = this.getValue();
        if (value == null) value = "";
        String visible = this.font.plainSubstrByWidth(value, innerWidth);
        int visibleW = this.font.width(visible);
        // For example, with an inner width of 92 and visible text 40 wide, the offset is 26 and
        // the shift is 30.
        int offset = Math.max(0, (innerWidth - visibleW) / 2);
        return 4 + offset;
    }

    private int centeredTextShiftY() {
        // Treats the text as 8 pixels tall, so a height of 20 gives a shift of 6.
        return Math.max(0, (this.getHeight() - 8) / 2);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        if (!this.isVisible()) return;

        Identifier sprite = SPRITES.get(this.isActive(), this.isFocused());
        guiGraphics.blitSprite(sprite, this.getX(), this.getY(), this.getWidth(), this.getHeight());

        int baseX = this.getX();
        int baseY = this.getY();
        // The inherited rendering places its text at getX and getY, so the temporary shift moves
        // only the text and not the sprite drawn above.
        this.setX(baseX + this.centeredTextShiftX());
        this.setY(baseY + this.centeredTextShiftY());
        try {
            super.renderWidget(guiGraphics, mouseX, mouseY, delta);
        } finally {
            this.setX(baseX);
            this.setY(baseY);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int baseX = this.getX();
        int baseY = this.getY();
        // Uses the same shift as rendering, so a click maps to the characters where they were
        // drawn.
        this.setX(baseX + this.centeredTextShiftX());
        this.setY(baseY + this.centeredTextShiftY());
        try {
            super.onClick(mouseX, mouseY);
        } finally {
            this.setX(baseX);
            this.setY(baseY);
        }
    }
}
