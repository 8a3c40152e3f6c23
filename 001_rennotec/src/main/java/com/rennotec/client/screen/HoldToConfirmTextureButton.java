/*
 * A button that runs its confirm action only after the left button has been held on it for holdMs.
 * A press starts a timer. The progress and the firing are worked out inside renderWidget, so the
 * timer only moves as frames are drawn and the action runs from inside rendering. Releasing the
 * button, moving off it, or the widget becoming inactive or hidden all cancel the hold. After
 * firing, the hold is cleared, so the action runs once per press.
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
import net.minecraft.util.Mth;

final class HoldToConfirmTextureButton extends CompatAbstractWidget {
    private final Runnable onConfirm;
    private final Identifier icon;
    /**
     * holdMs is clamped to at least 1 so the progress division never divides by zero. A value of 0
     * or below confirms on the first frame after the press.
     */
    private final long holdMs;

    private boolean holding;
    /**
     * This flag is reset on each press and each release, and blocks a second firing within the
     * same hold.
     */
    private boolean confirmedDuringHold;
    /**
     * A value of 0 means no timer is running, and progress is only computed while the value is
     * above 0.
     */
    private long holdStartedAtMs;

    HoldToConfirmTextureButton(int x, int y, int width, int height, Component message,
                               Identifier icon, long holdMs,
                               Runnable onConfirm) {
        super(x, y, width, height, message != null ? message : Component.empty());
        this.icon = icon;
        this.holdMs = Math.max(1L, holdMs);
        this.onConfirm = onConfirm;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null && active && visible
                && SdlInputCompat.legacyMouseButton(event) == 0
                && isMouseOver(event.x(), event.y())) {
            holding = true;
            confirmedDuringHold = false;
            holdStartedAtMs = System.currentTimeMillis();
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                // The press sound plays when the button is pressed, not when the action is
                // confirmed.
                playDownSound(mc.getSoundManager());
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any left-button release this widget receives resets the hold, whether or not the action
        // has already fired.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            holding = false;
            confirmedDuringHold = false;
            holdStartedAtMs = 0L;
        }
        return super.mouseReleased(event);
    }


    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        final int x = getX();
        final int y = getY();
        final int w = getWidth();
        final int h = getHeight();

        boolean hovered = isHovered;
        // Hovering is checked against the state for this frame. Losing it, or the widget becoming
        // inactive or hidden, drops the hold before any progress is counted.
        if (holding && (!active || !visible || !hovered)) {
            holding = false;
            confirmedDuringHold = false;
            holdStartedAtMs = 0L;
        }

        float progress = 0f;
        if (holding && holdStartedAtMs > 0L) {
            // For example, with holdMs 3000 and 1500ms elapsed, progress is 0.5 and the bar covers
            // half the width.
            progress = Mth.clamp((System.currentTimeMillis() - holdStartedAtMs) / (float) holdMs, 0f, 1f);
            if (progress >= 1f && !confirmedDuringHold) {
                confirmedDuringHold = true;
                // Clearing holding right away means this same frame already draws the idle colours
                // and label, with no bar.
                holding = false;
                holdStartedAtMs = 0L;
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        }

        final int bg;
        final int border;
        if (!active) {
            bg = 0x40382D2D;
            border = 0x507A5555;
        } else if (holding) {
            bg = 0xA05A2020;
            border = 0xCCFF6B6B;
        } else if (hovered) {
            bg = 0x8C4A2424;
            border = 0x80FF6B6B;
        } else {
            bg = 0x7A3A2020;
            border = 0x40FF6B6B;
        }

        g.fill(x, y, x + w, y + h, bg);
        if (holding && progress > 0f) {
            // The bar is at least 1px wide once progress is above 0. With w=80 and progress 0.004,
            // the width would round to 0, so 1 is used.
            int fillW = Math.max(1, Math.round(w * progress));
            g.fill(x, y, x + fillW, y + h, 0x805F1010);
        }
        GuiCompat.renderOutline(g, x, y, w, h, border);
        g.hLine(x + 1, x + w - 2, y + 1, 0x16FFFFFF);

        Minecraft mc = Minecraft.getInstance();
        Font font = mc != null ? mc.font : null;
        if (font == null) {
            return;
        }

        String label = holding ? "Hold to confirm" : getMessage().getString();
        int iconSize = 16;
        int gap = 5;
        int textW = font.width(label);
        // The text budget leaves room for the icon, the gap and 14px of padding. The label is cut
        // and given an ellipsis only when the budget is wider than the ellipsis itself, and
        // otherwise it is kept whole.
        int maxTextW = Math.max(0, w - iconSize - gap - 14);
        String ellipsis = "...";
        if (textW > maxTextW && maxTextW > font.width(ellipsis)) {
            label = font.plainSubstrByWidth(label, maxTextW - font.width(ellipsis)) + ellipsis;
            textW = font.width(label);
        }
        int totalW = iconSize + gap + textW;
        // The icon and text are centred as a group, with the icon at least 5px from the left edge.
        int iconX = x + Math.max(5, (w - totalW) / 2);
        int iconY = y + (h - iconSize) / 2;
        int tint = active ? 0xFFFFD6D6 : 0xFF9C7A7A;
        GuiCompat.blit(g, icon, iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize, tint);
        int textColor = active ? 0xFFFFFFFF : 0xFF9C7A7A;
        int textY = y + Math.max(0, (h - font.lineHeight) / 2) + 1;
        g.drawString(font, Component.literal(label), iconX + iconSize + gap, textY, textColor, false);
    }


    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
        out.add(NarratedElementType.USAGE, Component.literal("Hold for three seconds to confirm."));
    }
}
