/*
 * Keeps tooltip lines for widget instances and draws the tooltip of the first registered widget
 * found under the mouse. Callers register lines with either put overload and call clear when the
 * widgets are rebuilt. Three render paths read the same map. One hands the lines to GuiCompat with
 * separate hover and draw points. One wraps the lines itself and paints its own box kept inside
 * the screen. One adds slider hints and also covers sliders that have no entry. Each path draws at
 * most one tooltip per call.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Registry-backed tooltip helper for widgets created inside screens.
 * This centralizes hover detection and readable rendering for action buttons.
 */
@Environment(EnvType.CLIENT)
final class UiTooltips {
    /**
     * Keys are matched by identity, so equal-looking widgets keep separate entries; entries stay
     * until clear is called.
     */
    private final Map<AbstractWidget, List<Component>> tooltips = new IdentityHashMap<>();

    void clear() {
        tooltips.clear();
    }

    /**
     * Null and blank strings are dropped. If nothing is left, the widget's earlier entry stays as
     * it was: put(w, "", null) neither replaces nor removes it.
     */
    void put(AbstractWidget widget, String... lines) {
        if (widget == null || lines == null || lines.length == 0) {
            return;
        }
        List<Component> components = new ArrayList<>();
        for (String line : lines) {
            if (line != null && !line.isBlank()) {
                components.add(Component.literal(line));
            }
        }
        if (!components.isEmpty()) {
            tooltips.put(widget, components);
        }
    }

    /**
     * Same filtering as the String overload, but a component counts as blank when its getString
     * text is blank.
     */
    void put(AbstractWidget widget, Component... lines) {
        if (widget == null || lines == null || lines.length == 0) {
            return;
        }
        List<Component> components = new ArrayList<>();
        for (Component line : lines) {
            if (line == null) {
                continue;
            }
            String text = line.getString();
            if (text != null && !text.isBlank()) {
                components.add(line);
            }
        }
        if (!components.isEmpty()) {
            tooltips.put(widget, components);
        }
    }

    /**
     * Hovering is tested at one point and the tooltip is drawn at another, so a caller whose
     * widgets sit in a different coordinate space can test in that space and draw in screen space.
     */
    void renderRegistered(GuiGraphics guiGraphics, Font font, int hoverMouseX, int hoverMouseY, int tooltipMouseX, int tooltipMouseY) {
        for (Map.Entry<AbstractWidget, List<Component>> entry : tooltips.entrySet()) {
            AbstractWidget widget = entry.getKey();
            if (widget == null || !widget.visible) {
                continue;
            }
            if (widget.isMouseOver(hoverMouseX, hoverMouseY)) {
                GuiCompat.tooltip(guiGraphics, font, entry.getValue(), tooltipMouseX, tooltipMouseY);
                return;
            }
        }
    }

    /**
     * Unlike the other paths, this one also skips inactive widgets. It draws the box directly
     * instead of using GuiCompat.tooltip.
     */
    void renderScaled(GuiGraphics graphics, Font font, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        for (Map.Entry<AbstractWidget, List<Component>> entry : tooltips.entrySet()) {
            AbstractWidget widget = entry.getKey();
            if (!widget.visible || !widget.active || !widget.isMouseOver(mouseX, mouseY)) {
                continue;
            }

            List<FormattedCharSequence> lines = new ArrayList<>();
            // Wrap width is screenWidth − 24, clamped to 40..240. A 200-wide screen wraps at 176,
            // a 50-wide screen at 40, and a 400-wide screen at 240.
            int wrapWidth = Math.max(40, Math.min(240, screenWidth - 24));
            for (Component text : entry.getValue()) {
                lines.addAll(font.split(text, wrapWidth));
            }
            // An entry whose wrap gives no lines ends the call without trying other hovered
            // widgets.
            if (lines.isEmpty()) {
                return;
            }

            // Adds 6 px padding per side. With lineHeight 9 and three lines, height is 3 × 11 + 10
            // = 43.
            int width = lines.stream().mapToInt(font::width).max().orElse(0) + 12;
            int height = lines.size() * (font.lineHeight + 2) + 10;
            // Starts 10 px right of the cursor, pulls left so the right edge keeps a 4 px margin,
            // and never goes left of 4.
            int x = Math.max(4, Math.min(mouseX + 10, screenWidth - width - 4));
            int y = mouseY + 14;
            // Flips above the cursor when the box would pass 4 px from the bottom. The clamp below
            // then keeps the top at least 4.
            if (y + height > screenHeight - 4) {
                y = mouseY - height - 8;
            }
            y = Math.max(4, y);

            graphics.fill(x, y, x + width, y + height, 0xF0101010);
            GuiCompat.renderOutline(graphics, x, y, width, height, 0x55FFFFFF);
            for (int index = 0; index < lines.size(); index++) {
                graphics.drawString(font, lines.get(index), x + 6, y + 5 + index * (font.lineHeight + 2), 0xFFEAEAEA, false);
            }
            return;
        }
    }

    void renderRegisteredWithSliderHints(Screen screen, GuiGraphics guiGraphics, Font font, int mouseX, int mouseY) {
        for (Map.Entry<AbstractWidget, List<Component>> entry : tooltips.entrySet()) {
            AbstractWidget widget = entry.getKey();
            if (widget == null || !widget.visible || !widget.isHovered()) {
                continue;
            }
            List<Component> lines = entry.getValue();
            if (lines != null && UiSliderTooltip.isSliderWidget(widget)) {
                lines = UiSliderTooltip.withHint(lines);
            }
            GuiCompat.tooltip(guiGraphics, font, lines, mouseX, mouseY);
            return;
        }

        // Reached only when no registered widget is hovered. A hovered slider child then gets the
        // hint tooltip alone.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.isHovered() && UiSliderTooltip.isSliderWidget(widget)) {
                UiSliderTooltip.setHintTooltipForNextFrame(guiGraphics, mouseX, mouseY);
                return;
            }
        }
    }
}
