/*
 * Renders a compact action button in an orange or red palette, with a tinted icon followed by a
 * label, and runs a callback when pressed. A press runs the callback and sets a pressed flag, and
 * the darker pressed shade shows only while the pointer still hovers. Releasing button index 0
 * anywhere clears that flag. The constructor overloads all pass through the last one. They default
 * to the reset texture at 10 px or take a custom icon at 16 px, and a null icon falls back to the
 * reset texture. Narration is left empty.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
final class ComposerResetButton extends CompatAbstractWidget {

    static final Identifier RESET_ICON = CompatId.of("rennotec", "textures/gui/icons/reset.png");
    private final Runnable onPress;
    private final boolean orange;
    /** Texture for the leading icon; defaults to the reset glyph. */
    private final Identifier icon;
    /**
     * Serves as both the sampled region and the full texture size in the blit, so the whole
     * texture is drawn and then scaled down to iconSize.
     */
    private final int iconTextureSize;
    private boolean pressedVisual;

    ComposerResetButton(int x, int y, int width, int height, Component message, Runnable onPress) {
        this(x, y, width, height, message, onPress, false);
    }

    /**
     * @param orange true = orange palette; false = red palette.
     */
    ComposerResetButton(int x, int y, int width, int height, Component message,
            Runnable onPress, boolean orange) {
        this(x, y, width, height, message, onPress, orange, RESET_ICON, 10);
    }

    ComposerResetButton(int x, int y, int width, int height, Component message,
            Runnable onPress, boolean orange, Identifier icon) {
        this(x, y, width, height, message, onPress, orange, icon, 16);
    }

    ComposerResetButton(int x, int y, int width, int height, Component message,
            Runnable onPress, boolean orange, Identifier icon, int iconTextureSize) {
        super(x, y, width, height, message != null ? message : Component.empty());
        this.onPress = onPress;
        this.orange = orange;
        this.icon = icon != null ? icon : RESET_ICON;
        // Clamping to at least 1 keeps the iconSize / iconTextureSize scale in renderButton from
        // dividing by zero.
        this.iconTextureSize = Math.max(1, iconTextureSize);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The visible check also applies, so a hidden button ignores clicks that fall inside its
        // bounds.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y())) {
            pressedVisual = true;
            if (onPress != null) onPress.run();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The flag is cleared on any button-0 release, even one outside the bounds, so the pressed
        // shade cannot stay on after dragging off the button.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            pressedVisual = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderButton(g);
    }

    private void renderButton(GuiGraphics g) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        int bg;
        int border;
        int textCol;
        if (orange) {
            bg = !active
                    ? 0x20101010
                    : (pressedVisual && isHovered)
                            ? 0x80543A18
                            : (isHovered ? 0x70462F14 : 0x603A2812);
            border = isHovered && active ? 0x80FFB84D : 0x50D89A35;
            textCol = active ? 0xFFFFE2B8 : 0xFF8FA0B3;
        } else {
            bg = !active
                    ? 0x20101010
                    : (pressedVisual && isHovered)
                            ? 0x804A2424
                            : (isHovered ? 0x70402020 : 0x60382020);
            border = isHovered && active ? 0x80FF6B6B : 0x40FF6B6B;
            textCol = active ? 0xFFFFD8D8 : 0xFF8FA0B3;
        }
        g.fill(x, y, x + w, y + h, bg);
        com.rennotec.client.compat.GuiCompat.renderOutline(g, x, y, w, h, border);
        g.hLine(x + 1, x + w - 2, y + 1, 0x16FFFFFF);

        // The icon is at least 10 px and grows with height minus 6, but never beyond the texture
        // size; e.g. h=20 with a 16 px texture gives min(16, 14) = 14.
        int iconSize = Math.min(iconTextureSize, Math.max(10, h - 6));
        Font font = Minecraft.getInstance().font;
        String label = getMessage() != null ? getMessage().getString() : "";
        String ellipsis = "...";
        // The label gets the width left after 32 px of padding, the icon and its 8 px gap; e.g.
        // w=120 and iconSize=14 leave 66 px.
        int maxLabelW = Math.max(0, w - 32 - iconSize - 8);
        // The label is cut only when the ellipsis itself fits in the space; otherwise an overlong
        // label is drawn in full.
        if (font.width(label) > maxLabelW && maxLabelW > font.width(ellipsis)) {
            label = font.plainSubstrByWidth(label, maxLabelW - font.width(ellipsis)) + ellipsis;
        }
        int labelW = font.width(label);
        int groupW = iconSize + 8 + labelW;
        // The icon and label are centred as one group, but the group never starts closer than 8 px
        // to the left edge.
        int iconX = x + Math.max(8, (w - groupW) / 2);
        int iconY = y + Math.max(0, (h - iconSize) / 2);
        // The icon is drawn at texture size inside a translated, scaled pose, so any texture size
        // lands as iconSize pixels. The pop restores the pose before the label is drawn.
        com.rennotec.client.compat.GuiCompat.pose(g).pushMatrix();
        com.rennotec.client.compat.GuiCompat.pose(g).translate(iconX, iconY);
        com.rennotec.client.compat.GuiCompat.pose(g).scale(
                (float) iconSize / iconTextureSize,
                (float) iconSize / iconTextureSize);
        com.rennotec.client.compat.GuiCompat.blit(g, icon, 0, 0, 0f, 0f,
                iconTextureSize, iconTextureSize, iconTextureSize, iconTextureSize, textCol);
        com.rennotec.client.compat.GuiCompat.pose(g).popMatrix();

        int textX = iconX + iconSize + 8;
        // The label is centred vertically with a 1 px downward nudge and uses the same colour that
        // tints the icon.
        g.drawString(font, Component.literal(label), textX, y + Math.max(0, (h - font.lineHeight) / 2) + 1, textCol, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
    }
}
