/*
 * Queues tooltip lines on the current screen for its next render pass, pinned to caller-given
 * coordinates. queue turns each component into visual-order text and pairs the lines with the
 * positioner below, which keeps the default placement logic but uses the captured coordinates.
 */
package com.rennotec.client.compat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;

final class LegacyGuiTooltip {
    private LegacyGuiTooltip() {
    }

    static void queue(List<Component> lines, int mouseX, int mouseY) {
        Screen screen = ClientScreenCompat.screen(Minecraft.getInstance());

        // When no screen is returned, the tooltip is dropped silently.
        if (screen == null) {
            return;
        }

        screen.setTooltipForNextRenderPass(
                lines.stream()
                        .map(Component::getVisualOrderText)
                        .toList(),
                positioner(mouseX, mouseY),
                true
        );
    }

    // Positions the tooltip at the given screen coordinates instead of the ones passed at render time.
    static ClientTooltipPositioner positioner(int mouseX, int mouseY) {
        // Screen and popup sizes pass through unchanged, so the default positioner still keeps the
        // popup on screen.
        return (
                width,
                height,
                unusedMouseX,
                unusedMouseY,
                popupWidth,
                popupHeight
        ) -> DefaultTooltipPositioner.INSTANCE.positionTooltip(
                width,
                height,
                mouseX,
                mouseY,
                popupWidth,
                popupHeight
        );
    }
}
