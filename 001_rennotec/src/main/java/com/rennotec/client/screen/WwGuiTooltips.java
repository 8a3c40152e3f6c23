/*
 * Draws tooltips on a GuiGraphics whichever tooltip methods the running game version provides. The
 * candidate methods are looked up by name once, when the class loads, and any that are absent stay
 * null. Each entry point tries its candidates in a fixed order and stops at the first call that
 * completes. A call that throws a ReflectiveOperationException falls through to the next
 * candidate.
 */
package com.rennotec.client.screen;

import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public final class WwGuiTooltips {
    /**
     * Null when GuiGraphics has no public method of this name and parameter list; the other three
     * fields below follow the same rule.
     */
    private static final Method SET_TOOLTIP_FOR_NEXT_FRAME = findMethod(
            GuiGraphics.class,
            "setTooltipForNextFrame",
            Component.class,
            int.class,
            int.class
    );

    private static final Method SET_COMPONENT_TOOLTIP_FOR_NEXT_FRAME = findMethod(
            GuiGraphics.class,
            "setComponentTooltipForNextFrame",
            Font.class,
            List.class,
            int.class,
            int.class
    );

    private static final Method RENDER_COMPONENT_TOOLTIP = findMethod(
            GuiGraphics.class,
            "renderComponentTooltip",
            Font.class,
            List.class,
            int.class,
            int.class
    );

    private static final Method RENDER_TOOLTIP_LINES = findMethod(
            GuiGraphics.class,
            "renderTooltip",
            Font.class,
            List.class,
            int.class,
            int.class
    );

    private WwGuiTooltips() {
    }

    public static void tooltip(GuiGraphics guiGraphics, Font font, Component tooltip, int mouseX, int mouseY) {
        // Null inputs return quietly, so nothing is drawn.
        if (guiGraphics == null || font == null || tooltip == null) return;

        if (SET_TOOLTIP_FOR_NEXT_FRAME != null) {
            try {
                SET_TOOLTIP_FOR_NEXT_FRAME.invoke(guiGraphics, tooltip, mouseX, mouseY);
                return;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Fallback when the reflective call is absent or failed; catching Throwable also absorbs a
        // linkage error if this method is missing at runtime.
        try {
            guiGraphics.renderTooltip(font, tooltip, mouseX, mouseY);
        } catch (Throwable ignored) {
        }
    }

    public static void componentTooltip(GuiGraphics guiGraphics, Font font, List<Component> lines, int mouseX, int mouseY) {
        // An empty list returns early, so no candidate ever receives zero lines.
        if (guiGraphics == null || font == null || lines == null || lines.isEmpty()) return;

        if (SET_COMPONENT_TOOLTIP_FOR_NEXT_FRAME != null) {
            try {
                SET_COMPONENT_TOOLTIP_FOR_NEXT_FRAME.invoke(guiGraphics, font, lines, mouseX, mouseY);
                return;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Tried only after the for-next-frame variant is missing or has failed.
        if (RENDER_COMPONENT_TOOLTIP != null) {
            try {
                RENDER_COMPONENT_TOOLTIP.invoke(guiGraphics, font, lines, mouseX, mouseY);
                return;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Last fallback: renderTooltip taking a list of lines.
        if (RENDER_TOOLTIP_LINES != null) {
            try {
                RENDER_TOOLTIP_LINES.invoke(guiGraphics, font, lines, mouseX, mouseY);
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... params) {
        try {
            // getMethod matches only public methods, inherited ones included, with exactly these
            // parameter types.
            return type.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
