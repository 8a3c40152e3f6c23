/*
 * A flat button that draws an icon and a label, both taken from suppliers on every frame so the
 * owner can change them without rebuilding the widget. A left click over it sets a pressed flag
 * and runs the callback once, on mouse down. A left release clears the flag, and the pressed look
 * shows only while the pointer is still over the button. Rendering picks the background by state
 * in the order disabled, pressed, hovered, normal, then draws a 16-px icon at the left and a label
 * cut with an ellipsis to fit.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class UiIconButton extends CompatAbstractWidget {
    private final Runnable onPress;
    private final Supplier<String> iconIdSupplier;
    private final Supplier<Component> labelSupplier;

    private boolean pressedVisual;

    public UiIconButton(int x, int y, int w, int h,
                        Runnable onPress,
                        Supplier<String> iconIdSupplier,
                        Supplier<Component> labelSupplier) {
        super(x, y, w, h, Component.empty());
        this.onPress = onPress;
        this.iconIdSupplier = iconIdSupplier;
        this.labelSupplier = labelSupplier;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Null events and inactive or hidden widgets fall through to the base handler, so the
        // callback does not run.
        if (event == null || !active || !visible) {
            return super.mouseClicked(event, doubleClick);
        }

        if (SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y())) {
            pressedVisual = true;
            if (onPress != null) {
                onPress.run();
            }
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The flag is cleared on any left release, even outside the bounds, so the pressed shading
        // does not stick when the pointer is dragged off.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            pressedVisual = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        int bg;
        if (!active) {
            bg = 0x20101010;
        } else if (pressedVisual && isHovered) {
            bg = 0x60202020;
        } else if (isHovered) {
            bg = 0x50222222;
        } else {
            bg = 0x40181818;
        }

        int border = isHovered && active ? 0x55FFFFFF : 0x30FFFFFF;
        guiGraphics.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(guiGraphics, x, y, w, h, border);
        guiGraphics.hLine(x + 1, x + w - 2, y + 1, 0x16FFFFFF);
        if (pressedVisual && isHovered) {
            guiGraphics.hLine(x + 1, x + w - 2, y + 1, 0x24000000);
            guiGraphics.vLine(x + 1, y + 1, y + h - 2, 0x24000000);
        }

        String iconId = iconIdSupplier != null ? iconIdSupplier.get() : null;
        int iconX = x + 6;
        int iconY = y + (h - 16) / 2;
        // The icon is centred vertically as a 16-px square. A null or blank id skips it, and any
        // error from the icon renderer is swallowed so the label still draws.
        if (iconId != null && !iconId.isBlank()) {
            try {
                WaypointIcons.renderIcon(guiGraphics, iconId, iconX, iconY);
            } catch (Throwable ignored) {
            }
        }

        Minecraft mc = Minecraft.getInstance();
        Component label = labelSupplier != null ? labelSupplier.get() : Component.empty();
        String s = label != null ? label.getString() : "";
        int textX = iconX + 16 + 2;
        // Text space runs from 24 px past the left edge to 6 px short of the right; e.g. a 100-px
        // button gives maxW 70, and a longer label is cut to 70 minus the ellipsis width, then the
        // ellipsis is added.
        int maxW = Math.max(0, x + w - 6 - textX);
        String ellipsis = "…";
        if (mc.font.width(s) > maxW && maxW > mc.font.width(ellipsis)) {
            s = mc.font.plainSubstrByWidth(s, maxW - mc.font.width(ellipsis)) + ellipsis;
        }
        int textY = y + Math.max(0, (h - mc.font.lineHeight) / 2);
        guiGraphics.drawString(mc.font, Component.literal(s), textX, textY, active ? 0xFFEAEAEA : 0xFF8FA0B3, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        Component label = labelSupplier != null ? labelSupplier.get() : Component.empty();
        narrationElementOutput.add(NarratedElementType.TITLE, label != null ? label : Component.empty());
    }
}
