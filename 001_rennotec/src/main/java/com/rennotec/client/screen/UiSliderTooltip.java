/*
 * Holds one fixed right-click hint and supplies it for slider tooltips: it decides which widgets
 * count as sliders, appends the hint to a list of lines at most once, and hands the hint to
 * GuiCompat for drawing at the mouse.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

final class UiSliderTooltip {
    private static final Component RIGHT_CLICK_HINT = Component.literal("Right click to set value.");

    private UiSliderTooltip() {}

    /**
     * Covers vanilla slider buttons and UiRangeSlider.
     */
    static boolean isSliderWidget(AbstractWidget widget) {
        return widget instanceof AbstractSliderButton || widget instanceof UiRangeSlider;
    }

    /**
     * Never changes the given list: null or empty input gives a one-line immutable list, a list
     * that already has a line with the hint's text comes back as is, and any other list is copied
     * with the hint appended.
     */
    static List<Component> withHint(List<Component> existing) {
        if (existing == null || existing.isEmpty()) {
            return List.of(RIGHT_CLICK_HINT);
        }
        for (Component c : existing) {
            if (c != null && RIGHT_CLICK_HINT.getString().equals(c.getString())) {
                return existing;
            }
        }
        ArrayList<Component> out = new ArrayList<>(existing.size() + 1);
        out.addAll(existing);
        out.add(RIGHT_CLICK_HINT);
        return out;
    }

    static void setHintTooltipForNextFrame(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        GuiCompat.tooltip(guiGraphics, RIGHT_CLICK_HINT, mouseX, mouseY);
    }
}
