/*
 * A clickable settings row with a text label, an optional icon and an animated on/off switch.
 * Clicking it with the primary button runs the toggle callback. The switch state is not stored
 * here: it is read from the supplier on every frame. Each render places the switch, moves two
 * animation values (switch position and press highlight) toward their targets by elapsed
 * wall-clock time, then draws the label cut to the space left of the switch. Rows 56 px wide or
 * narrower draw only the switch.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class ToggleRowWidget extends CompatAbstractWidget {
    private static final int LABEL_LEFT_PADDING = 10;
    private static final int ICON_SIZE = 16;
    private static final int ICON_TEXT_GAP = 7;
    private static final int LABEL_SWITCH_GAP = 8;
    private static final int SWITCH_RIGHT_PADDING = 8;
    private static final int SWITCH_WIDTH = 30;

    private final String label;
    private final BooleanSupplier isEnabled;
    private final Runnable onToggle;
    private final IconRenderer iconRenderer;
    private boolean pressedVisual;
    private boolean animInit;
    private float onVisualRaw;
    private float pressVisualRaw;
    private long lastAnimMs;
    /**
     * Null means the switch is placed from this widget's own bounds; once set, the switch's right
     * edge is pinned to this absolute x.
     */
    private Integer switchRightEdge;

    ToggleRowWidget(int x, int y, int width, int height, String label, BooleanSupplier isEnabled, Runnable onToggle) {
        this(x, y, width, height, label, isEnabled, onToggle, null);
    }

    ToggleRowWidget(int x, int y, int width, int height, String label, BooleanSupplier isEnabled, Runnable onToggle, IconRenderer iconRenderer) {
        super(x, y, width, height, net.minecraft.network.chat.Component.empty());
        // A null label becomes empty and a null supplier reads as always off, so rendering needs
        // no null checks; onToggle may stay null and is checked on click.
        this.label = label != null ? label : "";
        this.isEnabled = isEnabled != null ? isEnabled : () -> false;
        this.onToggle = onToggle;
        this.iconRenderer = iconRenderer;
    }

    /**
     * Sums every horizontal piece of a full row plus 8 px of slack. For a 60 px label with an
     * icon: 10 + (16 + 7) + 60 + 8 + 8 + 30 + 8 = 147; without the icon it is 124.
     */
    static int minimumWidthForFullLabel(String label, boolean withIcon) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int textWidth = font.width(label != null ? label : "");
        int iconWidth = withIcon ? ICON_SIZE + ICON_TEXT_GAP : 0;
        return LABEL_LEFT_PADDING + iconWidth + textWidth + LABEL_SWITCH_GAP + SWITCH_RIGHT_PADDING + SWITCH_WIDTH + 8;
    }

    void setSwitchRightEdge(int switchRightEdge) {
        this.switchRightEdge = switchRightEdge;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The click is taken only for the primary button inside the bounds of an active, visible
        // row. The toggle fires on press, not on release.
        if (event != null
                && active
                && visible
                && SdlInputCompat.legacyMouseButton(event) == 0
                && isMouseOver(event.x(), event.y())) {
            pressedVisual = true;
            // Setting the raw press value straight to 1 shows the highlight on the next frame
            // without waiting for the animation step.
            pressVisualRaw = 1f;
            if (onToggle != null) {
                onToggle.run();
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any primary-button release clears the pressed look, wherever the pointer is; the press
        // highlight then fades in updateAnimation.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            pressedVisual = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int width = getWidth();
        int height = getHeight();

        boolean hovered = isHovered;
        // Read fresh on each frame, so a change made elsewhere to the backing value shows up here.
        boolean on = isEnabled.getAsBoolean();

        // At 56 px or less only the switch is drawn: no row background and no label.
        boolean switchOnly = width <= 56;
        if (!switchOnly) {
            UiStyle.drawRowBackground(guiGraphics, x, y, width, height, hovered, pressedVisual, active);
        }

        int segW = SWITCH_WIDTH;
        // The switch height is the row height minus 8, kept within 12..16. A 20 px row gives 12,
        // and a 30 px row gives 16.
        int segH = Math.max(12, Math.min(16, height - 8));
        // The pinned edge wins. Otherwise the switch is centred in switch-only mode, or
        // right-aligned with padding. At x = 0 and width 200, the right-aligned case gives 200 - 8
        // - 30 = 162.
        int segX = switchRightEdge != null ? switchRightEdge - segW : (switchOnly ? (x + Math.max(0, (width - segW) / 2)) : (x + width - SWITCH_RIGHT_PADDING - segW));
        int segY = y + (height - segH) / 2;

        updateAnimation(on);
        float onVisual = clamp01(onVisualRaw);
        // Easing depends on direction: ease-out while moving toward on, ease-in while moving
        // toward off.
        float onEase = on ? UiAnimations.easeOutCubic(onVisual) : easeInCubic(onVisual);
        float pressVisual = UiAnimations.easeOutCubic(clamp01(pressVisualRaw));
        UiStyle.drawToggleSegmentAnimated(guiGraphics, segX, segY, segW, segH, onEase, pressVisual, hovered, active);

        if (!switchOnly) {
            // segX is passed on so the label can be cut before it reaches the switch.
            renderLabel(guiGraphics, x, y, height, segX);
        }
    }

    private void updateAnimation(boolean on) {
        long now = System.currentTimeMillis();

        // On the first frame, or with animations off, the values jump straight to their targets so
        // nothing animates from stale state.
        if (!animInit || !UiAnimations.enabled()) {
            animInit = true;
            onVisualRaw = on ? 1f : 0f;
            pressVisualRaw = pressedVisual ? 1f : 0f;
            lastAnimMs = now;
            return;
        }

        // Elapsed time is floored at zero in case the clock steps backward.
        float dt = Math.max(0L, now - lastAnimMs) / 1000f;
        lastAnimMs = now;

        // Each frame closes a share of the gap equal to dt / 100 ms, capped at 1. A 16 ms frame
        // covers 16% of the remaining distance; a frame of 100 ms or more snaps to the target.
        onVisualRaw = onVisualRaw + ((on ? 1f : 0f) - onVisualRaw) * clamp01(dt / 0.10f);
        if (pressedVisual) {
            pressVisualRaw = 1f;
        } else {
            // The press highlight stays full while held. After release it decays with a 35 ms
            // scale, much faster than the switch.
            pressVisualRaw = pressVisualRaw + (0f - pressVisualRaw) * clamp01(dt / 0.035f);
        }
    }

    private void renderLabel(GuiGraphics guiGraphics, int x, int y, int height, int segX) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        Component text = active
                ? Component.literal(this.label)
                : Component.literal(this.label).withStyle(ChatFormatting.GRAY);

        int textX = x + LABEL_LEFT_PADDING;
        if (iconRenderer != null) {
            // The icon is centred vertically and raised 1 px. In a 20 px row, (20 - 16) / 2 - 1
            // places it at y + 1.
            int iconY = y + Math.max(0, (height - ICON_SIZE) / 2) - 1;
            iconRenderer.render(guiGraphics, textX, iconY, ICON_SIZE, active);
            textX += ICON_SIZE + ICON_TEXT_GAP;
        }

        Objects.requireNonNull(font);
        int textY = y + Math.max(0, (height - font.lineHeight) / 2) - 1;
        // The label may use the space from its start to the switch, minus the gap, floored at 0.
        int availableTextWidth = Math.max(0, segX - textX - LABEL_SWITCH_GAP);
        if (font.width(text) > availableTextWidth) {
            String ellipsis = "...";
            // If the ellipsis fits, the text is cut to the width left after the ellipsis and the
            // ellipsis is appended. Otherwise the label is drawn empty. The grey style is applied
            // again because a new component is built.
            String clipped = availableTextWidth > font.width(ellipsis)
                    ? font.plainSubstrByWidth(text.getString(), availableTextWidth - font.width(ellipsis)) + ellipsis
                    : "";
            text = active
                    ? Component.literal(clipped)
                    : Component.literal(clipped).withStyle(ChatFormatting.GRAY);
        }

        guiGraphics.drawString(font, text, textX, textY, 0xFFFFFFFF, false);
    }

    private static float clamp01(float value) {
        return Mth.clamp(value, 0f, 1f);
    }

    private static float easeInCubic(float value) {
        float v = clamp01(value);
        return v * v * v;
    }

    @FunctionalInterface
    interface IconRenderer {
        void render(GuiGraphics guiGraphics, int x, int y, int size, boolean active);
    }
}
