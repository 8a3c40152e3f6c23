// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner: right of and
// above the mouse, moved left or up to stay on the screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight) {
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + tooltipWidth + 4 > screenWidth) x = Math.max(mouseX - 16 - tooltipWidth, 4);
        if (y + tooltipHeight + 4 > screenHeight) y = screenHeight - tooltipHeight - 4;
        return new Vector2i(x, Math.max(4, y));
    }
}
