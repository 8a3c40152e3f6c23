/*
 * A compact button that draws a 16x16 icon centred in a box coloured by a UiButton.Style. A press
 * on button 0 inside its bounds runs onPress, with no sound. pressedVisual is set on press and
 * cleared on release of that button, and while the pointer is still over the button it swaps in a
 * pressed background.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class UiTextureIconButton extends CompatAbstractWidget {
    private final Runnable onPress;
    private final Identifier icon;
    private final int iconColor;
    private final UiButton.Style style;
    private boolean pressedVisual;

    UiTextureIconButton(int x, int y, int width, int height, Component label, Runnable onPress, Identifier icon, int iconColor, UiButton.Style style) {
        super(x, y, width, height, label);
        this.onPress = onPress;
        this.icon = icon;
        this.iconColor = iconColor;
        // A null style falls back to DEFAULT, so the colour switches in renderWidget always get a
        // value.
        this.style = style == null ? UiButton.Style.DEFAULT : style;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null || !active || !visible || SdlInputCompat.legacyMouseButton(event) != 0 || !isMouseOver(event.x(), event.y())) {
            return super.mouseClicked(event, doubleClick);
        }
        pressedVisual = true;
        if (onPress != null) {
            onPress.run();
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
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        int width = getWidth();
        int height = getHeight();
        // Hover only counts while active, so disabled buttons never show hover colours.
        boolean hover = active && isHovered;
        int background = switch (style) {
            case DANGER -> hover ? 0x90482028 : 0x70351A20;
            case PRIMARY -> hover ? 0x803A5A86 : 0x60304058;
            default -> hover ? 0x50222222 : 0x40181818;
        };
        int border = switch (style) {
            case DANGER -> hover ? 0xFFFF5964 : 0xCCEB4451;
            case PRIMARY -> hover ? 0xFF69B0FF : 0xA04C9AFF;
            default -> hover ? 0x55FFFFFF : 0x30FFFFFF;
        };
        // The disabled look replaces both colours for every style. The pressed state replaces only
        // the background, so the style's border stays visible.
        if (!active) {
            background = 0x20101010;
            border = 0x30FFFFFF;
        } else if (pressedVisual && isHovered) {
            background = 0x90302024;
        }
        graphics.fill(x, y, x + width, y + height, background);
        GuiCompat.renderOutline(graphics, x, y, width, height, border);
        if (icon != null) {
            int color = active ? iconColor : 0xFF8FA0B3;
            // The icon texture is assumed to be 16x16 and is centred; in boxes smaller than 16 px
            // the offset goes negative and the icon overhangs. Disabled buttons ignore iconColor
            // and use a muted fixed colour.
            GuiCompat.blit(graphics, icon, x + (width - 16) / 2, y + (height - 16) / 2, 0.0F, 0.0F, 16, 16, 16, 16, color);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
