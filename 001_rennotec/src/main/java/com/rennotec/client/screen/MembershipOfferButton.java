/*
 * A clickable offer widget that runs its Runnable on mouse button 0, or on return, keypad enter or
 * space while focused, and marks itself pressed for 140 ms. Each frame renderWidget advances a
 * time-based hover value and paints one of three surfaces: accent glow, party-power background or
 * plain tinted fill, with no surface for links. It then draws an outline where needed, the
 * truncated label with an optional bolt icon, and a link underline that grows with hover. The
 * with… methods set style flags before the widget is added.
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
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Offer button with accent, party-power and link styles. */
final class MembershipOfferButton extends CompatAbstractWidget {
    private final Runnable action;
    private final int accent;
    private final boolean link;
    private boolean powerEffect;
    private boolean accentTreatment;
    /**
     * Animation state from 0 to 1, eased before use; lastFrameNanos stays 0 until the first frame.
     */
    private float hoverProgress;
    private long lastFrameNanos;
    /**
     * currentTimeMillis deadline for the pressed look.
     */
    private long pressedUntil;
    private boolean rightAligned;

    MembershipOfferButton(
            int x,
            int y,
            int width,
            int height,
            String label,
            int accent,
            boolean link,
            Runnable action) {
        super(x, y, width, height, Component.literal(label));
        this.action = action;
        this.accent = accent;
        this.link = link;
    }

    /**
     * Builder-style setters return this so they can be chained after construction.
     */
    MembershipOfferButton withPowerEffect(boolean enabled) {
        powerEffect = enabled;
        return this;
    }

    MembershipOfferButton withAccentTreatment(boolean enabled) {
        accentTreatment = enabled;
        return this;
    }

    MembershipOfferButton withLinkAlignment(boolean alignRight) {
        rightAligned = alignRight;
        return this;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click needs the widget active and visible, button 0 and the pointer inside; anything
        // else is reported unhandled.
        if (active && visible && event != null
                && SdlInputCompat.legacyMouseButton(event) == 0
                && isMouseOver(event.x(), event.y())) {
            // The pressed look lasts 140 ms from the click, drawn by renderWidget.
            pressedUntil = System.currentTimeMillis() + 140L;
            action.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // SDL scancodes: return, keypad enter, space
        if (active && visible && isFocused() && event != null
                && (event.key() == 40
                        || event.key() == 88
                        || event.key() == 44)) {
            pressedUntil = System.currentTimeMillis() + 140L;
            action.run();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        boolean highlighted = active && (isHovered || isFocused());
        long now = System.nanoTime();
        // The frame step is 0 on the first frame and capped at 0.05 s so a stall does not jump the
        // animation.
        float elapsed = lastFrameNanos == 0L ? 0F : Math.min(0.05F, (now - lastFrameNanos) / 1_000_000_000F);
        lastFrameNanos = now;
        float target = highlighted ? 1F : 0F;
        // Hover rises over 0.16 s and falls over 0.12 s, so a 0.016 s frame adds 0.1. With
        // animations off or the button inactive it snaps to the target.
        hoverProgress = UiAnimations.all() && active
                ? highlighted
                        ? Math.min(1F, hoverProgress + elapsed / 0.16F)
                        : Math.max(0F, hoverProgress - elapsed / 0.12F)
                : target;
        float hover = UiAnimations.easeOutCubic(hoverProgress);
        boolean pressed = active && System.currentTimeMillis() < pressedUntil;
        // Links never get the power effect.
        boolean powered = powerEffect && !link;
        if (accentTreatment && active && !link) {
            // The accent surface lifts 1 px when hover rounds to 1 and sinks 1 px while pressed,
            // and the shifted y moves the label too.
            y += pressed ? 1 : UiAnimations.all() ? -Math.round(hover) : 0;
            renderAccentSurface(graphics, x, y, w, h, hover, pressed);
        } else if (powered && active) {
            PartyPowerActionVisuals.background(
                    graphics,
                    x,
                    y,
                    w,
                    h,
                    highlighted,
                    PartyPowerPulse.sample(System.currentTimeMillis(), UiAnimations.all()));
        } else if (!link) {
            // The plain surface is a dark base plus the accent at alpha 0x18, or 0x38 when
            // highlighted.
            graphics.fill(x, y, x + w, y + h, 0xFF151A20);
            graphics.fill(x, y, x + w, y + h,
                    (accent & 0x00FFFFFF) | (highlighted ? 0x38000000 : 0x18000000));
        }
        // Accent and powered surfaces draw their own edges, so this outline is for plain and
        // inactive buttons; links get one only when focused.
        if (((!powered && !accentTreatment) || !active) && (!link || isFocused())) {
            GuiCompat.renderOutline(graphics, x, y, w, h, active ? accent : 0x30FFFFFF);
        }
        int iconSpace = powered ? 22 : 0;
        // Truncates the label to leave 20 px of padding, plus 22 px for the bolt when powered; a
        // very narrow button ends up with an empty label.
        String label = font.plainSubstrByWidth(getMessage().getString(), Math.max(0, w - 20 - iconSpace));
        int contentX = x + (w - font.width(label) - iconSpace) / 2;
        // Right-aligned links put the label flush with the right edge instead of centring it.
        if (link && rightAligned) {
            contentX = x + w - font.width(label);
        }
        if (powered) {
            PartyPowerActionVisuals.bolt(graphics, contentX, y + (h - 16) / 2, active
                    ? (highlighted ? 0xFFFFF0BC : accent)
                    : 0xFF8FA0B3);
        }
        contentX += iconSpace;
        // Inactive text is grey; links use the accent, switching to light text when highlighted.
        int color = active ? (link ? accent : 0xFFEAEAEA) : 0xFF8FA0B3;
        if (link && highlighted) {
            color = 0xFFEAEAEA;
        }
        int textY = y + (h - font.lineHeight) / 2;
        graphics.drawString(font, label, contentX, textY, color, false);
        if (link && highlighted) {
            // The underline grows with hover, from the centre or, when right-aligned, from the
            // right: a 60 px label at hover 0.5 gets 30 px starting 15 px in.
            int underlineWidth = Math.round(font.width(label) * hover);
            int underlineX = contentX + (rightAligned
                    ? font.width(label) - underlineWidth
                    : (font.width(label) - underlineWidth) / 2);
            if (underlineWidth > 0) {
                graphics.hLine(underlineX, underlineX + underlineWidth - 1,
                        textY + font.lineHeight + 1, color);
            }
        }
    }

    /**
     * Draws the accent button as a fading glow, a gradient fill, a press shade and edge lines, in
     * that order so later layers sit on top.
     */
    private void renderAccentSurface(
            GuiGraphics graphics, int x, int y, int width, int height, float hover, boolean pressed) {
        int rgb = accent & 0x00FFFFFF;
        for (int distance = 3; distance >= 1; distance--) {
            // Glow alpha falls with the square of distance: at full hover it is 46, 12 and 5 for
            // distances 1, 2 and 3.
            int alpha = Math.round(hover * 46F / (distance * distance));
            if (alpha > 0) {
                GuiCompat.renderOutline(
                        graphics, x - distance, y - distance, width + distance * 2, height + distance * 2,
                        (alpha << 24) | rgb);
            }
        }
        graphics.fill(x, y, x + width, y + height, 0xFF111B20);
        for (int row = 1; row < height - 1; row++) {
            // Rows get stronger toward the top. At height 20 and no hover, row 1 has alpha 24 +
            // 19·36/20 = 58 and row 18 has 27, and hover adds up to 42.
            int alpha = 24 + (height - row) * 36 / height + Math.round(hover * 42F);
            graphics.fill(x + 1, y + row, x + width - 1, y + row + 1, (alpha << 24) | rgb);
        }
        if (pressed) {
            graphics.fill(x, y, x + width, y + height, 0x38000000);
        }
        GuiCompat.renderOutline(graphics, x, y, width, height, accent);
        // The light top edge brightens with hover, and the bottom edge is a dark shadow.
        graphics.hLine(x + 1, x + width - 2, y + 1, ((32 + Math.round(hover * 45F)) << 24) | rgb);
        graphics.hLine(x + 1, x + width - 2, y + height - 2, 0x55000000);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narration reads the button label as its title.
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
