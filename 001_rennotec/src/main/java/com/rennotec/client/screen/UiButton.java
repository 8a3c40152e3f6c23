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

/**
 * Custom styled button.
 * Keeps the vanilla widget behaviour (hover, click, focus) but overrides the rendering.
 * It also supports: strong=true for primary actions (stronger fill/outline)
 */
public final class UiButton extends CompatAbstractWidget {
    /**
     * Set once per construction; the style cannot change after the button is built.
     */
    private final Runnable onPress;
    private final boolean strong;
    private final Style style;

    private Identifier leadingIcon;

    private boolean pressedVisual;
    /** Marks a sharing action, whose hint shows while sharing is unavailable. */
    private boolean sharingGate;

    //This enum controls the "personality" of the button.
    // DEFAULT: quiet surface button (create, utility)
    // PRIMARY: affirmative accent (save/confirm)
    // DANGER: destructive accent (delete)
    public enum Style {
        DEFAULT,
        PRIMARY,
        DANGER,
        /** The gold membership call to action. */
        MEMBERSHIP
    }

    //Default-style button constructor (most common use)
    public UiButton(int x, int y, int w, int h, Component message, Runnable onPress) {
        // Delegates with strong=false, which in turn picks Style.DEFAULT.
        this(x, y, w, h, message, onPress, false);
    }

    //EXPLANATION:
    // Creates a button with the strong toggle; the style stays DEFAULT.
    // Strong is used for primary actions so the user can notice them faster.
    public UiButton(int x, int y, int w, int h, Component message, Runnable onPress, boolean strong) {
        this(x, y, w, h, message, onPress, strong, Style.DEFAULT);
    }

    //MAIN constructor
    //This sets the strong flag and the style explicitly.
    public UiButton(int x, int y, int w, int h, Component message, Runnable onPress, boolean strong, Style style) {
        // A null message becomes an empty component before it reaches the base widget.
        super(x, y, w, h, message != null ? message : Component.empty());
        this.onPress = onPress;
        this.strong = strong;
        // A null style falls back to DEFAULT, because switching on a null enum would throw a
        // NullPointerException in the style helpers.
        this.style = style != null ? style : Style.DEFAULT;
    }

    /**
     * Returns this for chaining. Passing null removes the icon, and the centered label path is
     * used again when the text fits.
     */
    public UiButton withLeadingIcon(Identifier icon) {
        this.leadingIcon = icon;
        return this;
    }

    /**
     * Marks this button as a sharing action. Returns this for chaining.
     */
    public UiButton withSharingGate() {
        this.sharingGate = true;
        return this;
    }

    /** True for a sharing action while sharing is unavailable. */
    boolean sharingBlocked() {
        return sharingGate && SharingAvailability.outdated();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        //EXPLANATION:
        // Left click (legacy button 0) is handled directly here,
        // still respecting the normal checks (active, visible, isMouseOver).
        if (event == null || !active || !visible) {
            return super.mouseClicked(event, doubleClick);
        }

        // The action fires on mouse down. Returning here without calling super means the base
        // widget's own click handling does not run for this click.
        if (SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y())) {
            // This is only ever set here, and only a left-button release clears it.
            pressedVisual = true;
            if (onPress != null) onPress.run();
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    //This method is used to clear the pressed visual when the mouse is released.
    //It doesn't re-trigger onPress. That happens once at mouse down.
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any left release clears the pressed look, even when the pointer is no longer over the
        // button.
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
        int border;

        //This block handles state precedence:
        // disabled > pressed > hover > normal
        //We read isHovered (vanilla truth), not (mouseX,mouseY), so button state stays consistent with hitbox + scissor.
        if (!active) {
            bg = disabledBg();
            border = disabledBorder();
        } else if (pressedVisual && isHovered) {
            bg = styleBgPressed();
            // The pressed state reuses the hover border; only the fill darkens.
            border = styleBorderHover();
        } else if (isHovered) {
            bg = styleBgHover();
            border = styleBorderHover();
        } else {
            bg = styleBg();
            border = styleBorder();
        }

        //EXPLANATION:
        // Main button body: simple flat fill.
        guiGraphics.fill(x, y, x + w, y + h, bg);

        //Border stroke (color varies by style/state)
        GuiCompat.renderOutline(guiGraphics, x, y, w, h, border);

        //EXPLANATION:
        // Subtle top highlight for a little depth.
        int topShine = 0x16FFFFFF;
        // Spans x+1 to x+w-2 so the line stays inside the 1px outline.
        guiGraphics.hLine(x + 1, x + w - 2, y + 1, topShine);

        //EXPLANATION:
        // Pressed visual (extra subtle inner shadow),
        // only applied while the button is still hovered.
        if (pressedVisual && isHovered) {
            // Drawn after the top shine on the same row, so it overlays it.
            int shadow = 0x24000000;
            guiGraphics.hLine(x + 1, x + w - 2, y + 1, shadow);
            guiGraphics.vLine(x + 1, y + 1, y + h - 2, shadow);
        }

        //Null-safe check: a missing message skips the label instead of crashing.
        Component msg = this.getMessage();
        if (msg == null) return;

        var font = Minecraft.getInstance().font;

        //EXPLANATION:
        // Text vertical positioning:
        // centered from font.lineHeight so it stays centered when the button height changes.
        // ON/OFF labels get a slightly larger offset so they line up with
        // the other buttons in their row.
        int iconSize = leadingIcon != null ? 16 : 0;
        int iconGap = leadingIcon != null ? 4 : 0;
        // Room left for text after 6px padding on each side and the icon, e.g. w=100 with an icon
        // gives 100-12-16-4 = 68.
        int maxW = Math.max(0, w - 12 - iconSize - iconGap);
        String rawLabel = msg.getString();
        // Exact string match after getString(), so any other text gets the normal offset.
        boolean onOffToggle = "ON".equals(rawLabel) || "OFF".equals(rawLabel);
        // With h=20 and lineHeight 9: (20-9)/2 = 5, then +2 gives y+7, or y+9 for ON/OFF.
        int textY = y + Math.max(0, (h - font.lineHeight) / 2) + (onOffToggle ? 4 : 2);

        //EXPLANATION:
        // Text color handling:
        // If active -> white.
        // If disabled -> muted gray.
        int baseColor = active ? 0xFFFFFFFF : disabledText();

        //EXPLANATION:
        // Text fit handling:
        // Vanilla buttons can overflow their width when labels are long.
        // We intentionally ellipsize/clamp to keep the button clean.
        if (font.width(msg) > maxW || leadingIcon != null) {
            // Manual layout is used when the label is too wide or an icon is present, since the
            // centered helper cannot place an icon.
            String s = msg.getString();
            String ellipsis = "…";
            // Truncates only when there is room for more than the ellipsis itself; otherwise the
            // text is left whole.
            if (font.width(s) > maxW && maxW > font.width(ellipsis)) {
                s = font.plainSubstrByWidth(s, maxW - font.width(ellipsis)) + ellipsis;
            }
            int totalWidth = iconSize + iconGap + font.width(s);
            // Centers icon and text together, but keeps at least a 5px left inset when the content
            // is wider than the button.
            int contentX = x + Math.max(5, (w - totalWidth) / 2);
            if (leadingIcon != null) {
                // The icon is tinted with the text color, so it greys out together with the label
                // when disabled.
                GuiCompat.blit(guiGraphics, leadingIcon, contentX, y + (h - iconSize) / 2, 0f, 0f, iconSize, iconSize, 16, 16, baseColor);
                contentX += iconSize + iconGap;
            }
            guiGraphics.drawString(font, Component.literal(s), contentX, textY, baseColor, false);
        } else {
            //EXPLANATION:
            // If the text fits, use the vanilla centered helper.
            guiGraphics.drawCenteredString(font, msg, x + w / 2, textY, baseColor);
        }
    }

    //EXPLANATION:
    // Narration for screen readers: reads the button message as its title.
    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, getMessage());
    }

    private int styleBg() {
        return switch (style) {
            // The strong variant of each style has a higher alpha byte than the quiet one.
            case PRIMARY -> strong ? 0x7A2F4A72 : 0x60304058;
            case DANGER -> strong ? 0x7A3A2020 : 0x60382020;
            case MEMBERSHIP -> strong ? 0x7A4A3A18 : 0x60403418;
            default -> strong ? 0x70303030 : 0x40181818;
        };
    }

    private int styleBgHover() {
        return switch (style) {
            case PRIMARY -> strong ? 0x8C3A5A86 : 0x703A4A72;
            case DANGER -> strong ? 0x8C4A2424 : 0x70402020;
            case MEMBERSHIP -> strong ? 0x8C5A4620 : 0x704A3C1C;
            default -> strong ? 0x8A404040 : 0x50222222;
        };
    }

    private int styleBgPressed() {
        return switch (style) {
            case PRIMARY -> strong ? 0x9A41648F : 0x80406078;
            case DANGER -> strong ? 0x9A5A2A2A : 0x804A2424;
            case MEMBERSHIP -> strong ? 0x9A6A5228 : 0x80564420;
            default -> strong ? 0xA03A3A3A : 0x60202020;
        };
    }

    private int styleBorder() {
        return switch (style) {
            // PRIMARY, DANGER and MEMBERSHIP borders ignore strong; only DEFAULT varies.
            case PRIMARY -> 0x4069B0FF;
            case DANGER -> 0x40FF6B6B;
            case MEMBERSHIP -> 0x40FFC857;
            default -> strong ? 0x45FFFFFF : 0x30FFFFFF;
        };
    }

    private int styleBorderHover() {
        return switch (style) {
            case PRIMARY -> 0x8069B0FF;
            case DANGER -> 0x80FF6B6B;
            case MEMBERSHIP -> 0x80FFC857;
            default -> strong ? 0x70FFFFFF : 0x55FFFFFF;
        };
    }

    private int disabledBg() {
        // Disabled fills ignore strong, while the disabled border for non-DANGER styles still uses
        // it.
        return style == Style.DANGER ? 0x40382D2D : 0x20101010;
    }

    private int disabledBorder() {
        return switch (style) {
            case DANGER -> 0x507A5555;
            default -> strong ? 0x55FFFFFF : 0x30FFFFFF;
        };
    }

    private int disabledText() {
        // DANGER keeps a tinted grey when disabled so it stays distinguishable.
        return style == Style.DANGER ? 0xFF9C7A7A : 0xFF8FA0B3;
    }
}
