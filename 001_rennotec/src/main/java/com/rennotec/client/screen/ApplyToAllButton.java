/*
 * Draws a clickable button with an optional 16-pixel icon followed by a centred,
 * ellipsis-shortened label, in one of four colour styles chosen from the active, hovered and
 * pressed state. The action runs as soon as a qualifying press lands. The pressed look is kept in
 * a flag that the press sets and the release of the same button clears, so that look shows only
 * while the cursor also stays over the button.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The callback and icon are both optional; a null icon leaves the label drawn in its usual place
 * with an empty gap before it.
 */
final class ApplyToAllButton extends CompatAbstractWidget {
    private final Runnable onPress;
    private final Identifier icon;
    /**
     * Set on a qualifying press and cleared on any release of legacy button 0, even one outside
     * the bounds. It only changes the colours, and only while the button is hovered.
     */
    private boolean pressedVisual;

    ApplyToAllButton(int x, int y, int width, int height, Component message, Runnable onPress, Identifier icon) {
        // A null message becomes an empty component, so rendering and narration never see null.
        super(x, y, width, height, message != null ? message : Component.empty());
        this.onPress = onPress;
        this.icon = icon;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only a press with legacy button index 0 on an active, visible button inside its bounds
        // is handled here. Anything else, including a null event, goes to the base widget.
        if (click == null || !this.active || !this.visible || SdlInputCompat.legacyMouseButton(click) != 0 || !isMouseOver(click.x(), click.y())) {
            return super.mouseClicked(click, doubled);
        }
        this.pressedVisual = true;
        // The action fires on press, not on release, and the click is consumed even without a
        // callback.
        if (this.onPress != null) this.onPress.run();
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (click != null && SdlInputCompat.legacyMouseButton(click) == 0) this.pressedVisual = false;
        return super.mouseReleased(click);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        int fill;
        int border;
        int text;
        // Inactive styling wins over hover. The pressed style needs both the flag and hover, so
        // dragging off the button shows the plain hover-free look.
        if (!this.active) {
            fill = 0x60404040;
            border = 0x30FFFFFF;
            text = 0xFF8FA0B3;
        } else if (this.pressedVisual && this.isHovered) {
            fill = 0xA03A3A3A;
            border = 0x70FFFFFF;
            text = 0xFFFFFFFF;
        } else if (this.isHovered) {
            fill = 0x8A404040;
            border = 0x70FFFFFF;
            text = 0xFFFFFFFF;
        } else {
            fill = 0x70303030;
            border = 0x45FFFFFF;
            text = 0xFFFFFFFF;
        }
        g.fill(x, y, x + w, y + h, fill);
        GuiCompat.renderOutline(g, x, y, w, h, border);
        // A one-pixel highlight line just inside the top edge, inset one pixel at each side.
        g.hLine(x + 1, x + w - 2, y + 1, 0x16FFFFFF);

        Font font = Minecraft.getInstance().font;
        String label = this.getMessage() != null ? this.getMessage().getString() : "";
        int iconSize = 16;
        int gap = 7;
        // Reserves 18 pixels of padding plus the icon and the gap. For example, w=120 leaves
        // 120-10-8-16-7 = 79 pixels for text.
        int maxLabelWidth = Math.max(0, w - 10 - 8 - iconSize - gap);
        String ellipsis = "...";
        // Truncation only happens when the ellipsis itself fits. Otherwise an over-long label is
        // drawn whole.
        if (font.width(label) > maxLabelWidth && maxLabelWidth > font.width(ellipsis)) {
            label = font.plainSubstrByWidth(label, maxLabelWidth - font.width(ellipsis)) + ellipsis;
        }
        int labelWidth = font.width(label);
        int contentWidth = iconSize + gap + labelWidth;
        // Centres icon plus label as one group but never starts closer than 7 pixels to the left
        // edge. With w=120 and a 40-pixel label, content is 63, so the group starts at x+28.
        int groupX = x + Math.max(7, (w - contentWidth) / 2);
        int iconX = groupX;
        // The label is tinted with the same colour as the text, so the icon dims together with it
        // when inactive.
        int iconY = y + Math.max(0, (h - iconSize) / 2);
        if (icon != null) {
            GuiCompat.blit(g, icon, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize, text);
        }
        g.drawString(font, Component.literal(label), groupX + iconSize + gap,
                y + Math.max(0, (h - font.lineHeight) / 2) + 1, text, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, this.getMessage());
    }
}
