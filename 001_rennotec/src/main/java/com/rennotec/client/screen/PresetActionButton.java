/*
 * Draws a flat preset tile with an outline, an optional 16-pixel icon and a label clipped with an
 * ellipsis, and runs its Runnable on a left-button press. The colour scheme has three modes:
 * primary (blue), danger (red) and plain. Within each mode, colours follow the active and hover
 * states and the pressedVisual flag. The press sets pressedVisual and the release clears it, and
 * an optional vertical clip band limits which presses count.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.sharing.SharingAvailability;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PresetActionButton extends CompatAbstractWidget {
    private final Identifier icon;
    private final Runnable onPress;
    private final boolean danger;
    private final boolean iconOnly;
    private final boolean primary;
    /**
     * Set on an accepted press and cleared on any left-button release that reaches this widget; it
     * darkens the background only while the pointer is also hovering.
     */
    private boolean pressedVisual;
    /**
     * The extreme defaults mean no vertical limit until setVerticalClip narrows it.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    PresetActionButton(int x, int y, int width, int height, Component label,
                       Identifier icon, Runnable onPress, boolean danger) {
        this(x, y, width, height, label, icon, onPress, danger, false);
    }

    PresetActionButton(int x, int y, int width, int height, Component label,
                       Identifier icon, Runnable onPress, boolean danger, boolean iconOnly) {
        this(x, y, width, height, label, icon, onPress, danger, iconOnly, false);
    }

    PresetActionButton(int x, int y, int width, int height, Component label,
                       Identifier icon, Runnable onPress, boolean danger,
                       boolean iconOnly, boolean primary) {
        super(x, y, width, height, label != null ? label : Component.empty());
        this.icon = icon;
        this.onPress = onPress;
        this.danger = danger;
        this.iconOnly = iconOnly;
        this.primary = primary;
    }

    /**
     * Bounds are inclusive: a press at y == top or y == bottom is still accepted, and one outside
     * them falls through to the base class.
     */
    void setVerticalClip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void clearVerticalClip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** The share tile is the sharing action among the preset tiles. */
    boolean sharingBlocked() {
        // Compares the icon by reference, so only a tile built with that exact SHARE_ICON instance
        // counts, and only while SharingAvailability.outdated() is true.
        return icon == PresetLibraryScreen.SHARE_ICON && SharingAvailability.outdated();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any failed condition hands the event to the base class instead of consuming it, so a
        // non-left button or a press outside the clip band never runs onPress.
        if (event == null || !active || !visible
                || SdlInputCompat.legacyMouseButton(event) != 0
                || !isMouseOver(event.x(), event.y())
                || event.y() < clipTop
                || event.y() > clipBottom) {
            return super.mouseClicked(event, doubleClick);
        }
        // The flag is set and the sound played before onPress runs, so the pressed look holds even
        // if the action changes the screen.
        pressedVisual = true;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            playDownSound(minecraft.getSoundManager());
        }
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
        // An inactive tile gets a fixed faint background in every mode; otherwise the pressed look
        // needs both pressedVisual and hover, then hover alone, then the idle shade.
        int bg = !active ? 0x20101010
                : primary
                ? (pressedVisual && isHovered ? 0x80396FB3 : isHovered ? 0x66396FB3 : 0x402B5F9F)
                : (pressedVisual && isHovered ? 0x60303030 : isHovered ? 0x50222222 : 0x40181818);
        int border = primary
                ? (isHovered && active ? 0xFF6DB6FF : 0xFF4DA3FF)
                : danger
                ? (isHovered && active ? 0xFFFF5555 : 0xB0AA3333)
                : (isHovered && active ? 0x55FFFFFF : 0x30FFFFFF);
        int textColor = primary
                ? (active ? 0xFFEAF6FF : 0xFF8FA0B3)
                : danger
                ? (active ? 0xFFFF6666 : 0xFF7A4D4D)
                : (active ? 0xFFEAEAEA : 0xFF8FA0B3);
        int iconTint = primary
                ? (active ? 0xFFEAF6FF : 0xFF6D7680)
                : danger
                ? (active ? 0xFFFF6666 : 0xFF7A4D4D)
                : (active ? 0xFFE8EEF6 : 0xFF6D7680);

        graphics.fill(x, y, x + width, y + height, bg);
        GuiCompat.renderOutline(graphics, x, y, width, height, border);
        // A faint one-pixel highlight just inside the top edge, drawn over the fill and outline.
        graphics.hLine(x + 1, x + width - 2, y + 1, 0x16FFFFFF);
        // Icon-only tiles centre the icon and skip the label entirely.
        if (iconOnly) {
            if (icon != null) {
                int iconSize = 16;
                GuiCompat.blit(graphics, icon, x + (width - iconSize) / 2, y + (height - iconSize) / 2,
                        0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize, iconTint);
            }
            return;
        }
        if (icon != null) {
            int iconSize = 16;
            GuiCompat.blit(graphics, icon, x + 10, y + (height - iconSize) / 2,
                    0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize, iconTint);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            String label = getMessage() != null ? getMessage().getString() : "";
            int textX = x + 32;
            // Text starts 32 pixels in and keeps a 7-pixel right margin; for example, width 120
            // leaves 81 pixels for the label.
            int maxWidth = Math.max(0, x + width - 7 - textX);
            // The label is cut only when room remains for the ellipsis; if maxWidth is not wider
            // than "...", the label is drawn uncut and may overrun.
            if (minecraft.font.width(label) > maxWidth && maxWidth > minecraft.font.width("...")) {
                label = minecraft.font.plainSubstrByWidth(label, maxWidth - minecraft.font.width("...")) + "...";
            }
            // Centres the font line vertically and then nudges it down one pixel, never placing it
            // above the top edge.
            int textY = y + Math.max(0, (height - minecraft.font.lineHeight) / 2) + 1;
            graphics.drawString(minecraft.font, Component.literal(label), textX, textY, textColor, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
