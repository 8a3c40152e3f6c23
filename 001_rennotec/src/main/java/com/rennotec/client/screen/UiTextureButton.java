/*
 * A clickable box that draws a tinted texture icon, optionally followed by its label text, in one
 * of three chrome looks. Builder-style with methods pick the look after construction. A press on
 * button 0 inside the bounds and inside an optional vertical clip band plays the click sound and
 * runs onPress. pressedVisual is set on press and cleared on release of that button, and together
 * with hover it selects the darker pressed colours in renderWidget.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public final class UiTextureButton extends CompatAbstractWidget {
    private final Runnable onPress;
    private final Supplier<Identifier> textureSupplier;
    private final int textureSize;
    private final int iconPadding;
    private IntSupplier iconTintSupplier;
    private boolean pressedVisual;
    private boolean accentSquare;
    private boolean textLabel;
    private boolean strongChrome;
    /**
     * The clip band defaults to the full int range, so clicks are unrestricted until
     * setVerticalClip narrows it. Only the click test reads it, not rendering.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    public UiTextureButton(int x, int y, int w, int h, Component accessibleLabel, Supplier<Identifier> textureSupplier, int textureSize, int iconPadding, Runnable onPress) {
        // A null label becomes an empty component, so narration and text drawing always get a
        // value.
        super(x, y, w, h, accessibleLabel != null ? accessibleLabel : Component.empty());
        this.onPress = onPress;
        this.textureSupplier = textureSupplier;
        this.textureSize = Math.max(1, textureSize);
        this.iconPadding = Math.max(0, iconPadding);
    }

    /**
     * Accent styling takes precedence over strong chrome in renderWidget, but only while the
     * button is active.
     */
    public UiTextureButton withAccentSquare() {
        this.accentSquare = true;
        return this;
    }

    public UiTextureButton withIconTint(IntSupplier iconTintSupplier) {
        this.iconTintSupplier = iconTintSupplier;
        return this;
    }

    public UiTextureButton withTextLabel() {
        this.textLabel = true;
        return this;
    }

    public UiTextureButton withStrongChrome() {
        this.strongChrome = true;
        return this;
    }

    public boolean prefersSquareControl() {
        return accentSquare;
    }

    public void setVerticalClip(int top, int bottom) {
        this.clipTop = top;
        this.clipBottom = bottom;
    }

    public void clearVerticalClip() {
        this.clipTop = Integer.MIN_VALUE;
        this.clipBottom = Integer.MAX_VALUE;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks that are rejected, including ones above clipTop or below clipBottom, fall through
        // to the base widget instead of being consumed.
        if (event == null || !active || !visible || SdlInputCompat.legacyMouseButton(event) != 0 || !isMouseOver(event.x(), event.y())
                || event.y() < clipTop || event.y() > clipBottom) {
            return super.mouseClicked(event, doubleClick);
        }
        pressedVisual = true;
        Minecraft mc = Minecraft.getInstance();
        // The sound is skipped if no client instance is available, but the press still runs.
        if (mc != null) {
            playDownSound(mc.getSoundManager());
        }
        if (onPress != null) {
            onPress.run();
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Clearing happens on any release of button 0, even off the button, so the pressed look
        // cannot stick after a drag away.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            pressedVisual = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        int bg;
        int border;
        // The branches are checked in order: active accent square, then strong chrome (disabled,
        // pressed, hovered, idle), then the default look; the first match wins.
        if (accentSquare && active) {
            bg = pressedVisual && isHovered ? 0x802A88E8 : isHovered ? 0x66396FB3 : 0x402B5F9F;
            border = 0xFF4DA3FF;
        } else if (strongChrome && !active) {
            bg = 0x20101010;
            border = 0x55FFFFFF;
        } else if (strongChrome && pressedVisual && isHovered) {
            bg = 0xA03A3A3A;
            border = 0x70FFFFFF;
        } else if (strongChrome && isHovered) {
            bg = 0x8A404040;
            border = 0x70FFFFFF;
        } else if (strongChrome) {
            bg = 0x70303030;
            border = 0x45FFFFFF;
        } else if (!active) {
            bg = 0x18000000;
            border = 0x28FFFFFF;
        } else if (pressedVisual && isHovered) {
            bg = 0x370104FF;
            border = 0xFF4C9AFF;
        } else if (isHovered) {
            bg = 0x2A0107FF;
            border = 0xFF4C9AFF;
        } else {
            bg = 0x18000000;
            border = 0x28FFFFFF;
        }
        graphics.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(graphics, x, y, w, h, border);
        // A faint top highlight is always drawn; the pressed state adds darker top and left inner
        // lines for an inset look.
        graphics.hLine(x + 1, x + w - 2, y + 1, 0x16FFFFFF);
        if (pressedVisual && isHovered) {
            graphics.hLine(x + 1, x + w - 2, y + 1, 0x24000000);
            graphics.vLine(x + 1, y + 1, y + h - 2, 0x24000000);
        }
        Identifier tex = textureSupplier != null ? textureSupplier.get() : null;
        if (tex != null) {
            int drawSize = textureSize;
            Minecraft mc = Minecraft.getInstance();
            Font font = mc != null ? mc.font : null;
            // The label is shown only when the button is at least 28 px wider than the icon,
            // leaving room for the 5 px gap and some text.
            boolean drawText = textLabel && font != null && w >= drawSize + 28;
            Component message = getMessage();
            int textW = drawText ? font.width(message) : 0;
            int gap = drawText ? 5 : 0;
            int totalW = drawText ? drawSize + gap + textW : drawSize;
            // With text, the icon-plus-label group is centred but kept at least 5 px from the left
            // edge. Example: icon 16, w=100, text 40 px gives totalW 61 and ix = x+19, with text
            // at ix+21.
            int ix = drawText ? x + Math.max(5, (w - totalW) / 2) : x + (w - drawSize) / 2;
            int iy = y + (h - drawSize) / 2;
            // An explicit tint supplier overrides every state colour; otherwise the accent,
            // disabled, hovered and idle colours apply in that order.
            int tint = iconTintSupplier != null
                    ? iconTintSupplier.getAsInt()
                    : accentSquare && active ? 0xFFEAF6FF : (!active ? 0xFF5E6772 : isHovered ? 0xFF4C9AFF : 0xFF8A93A0);
            // The icon is drawn at the origin of a translated pose, and the push/pop pair keeps
            // that translation from leaking into later drawing.
            GuiCompat.pose(graphics).pushMatrix();
            GuiCompat.pose(graphics).translate(ix, iy);
            GuiCompat.blit(graphics, tex, 0, 0, 0.0F, 0.0F, textureSize, textureSize, textureSize, textureSize, tint);
            GuiCompat.pose(graphics).popMatrix();
            if (drawText) {
                int textColor = active ? 0xFFFFFFFF : 0xFF5E6772;
                int textX = ix + drawSize + gap;
                // Text is vertically centred and then shifted down 1 px.
                int textY = y + (h - font.lineHeight) / 2 + 1;
                graphics.drawString(font, message, textX, textY, textColor, false);
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
