/*
 * Draws blue outlines over widgets of the waypoint list screen. During a drag, only the back and
 * dimension buttons can be outlined, in opaque blue, and only when flagged as the current drop
 * target. With no drag, each visible, active widget under the mouse gets a translucent outline,
 * except those matched by isSelfRenderingRowWidget.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class WaypointListHoverOutlineRenderer {

    private WaypointListHoverOutlineRenderer() {
    }

    static void render(
            GuiGraphics guiGraphics,
            Iterable<? extends GuiEventListener> children,
            int mouseX,
            int mouseY,
            float screenScale,
            boolean draggingActive,
            boolean backDropTarget,
            boolean dimensionDropTarget,
            net.minecraft.client.gui.components.AbstractWidget backButton,
            net.minecraft.client.gui.components.AbstractWidget dimensionButton,
            net.minecraft.client.gui.components.AbstractWidget labelTypeDropdown,
            net.minecraft.client.gui.components.AbstractWidget outlineThicknessSlider,
            net.minecraft.client.gui.components.AbstractWidget iconScaleSlider,
            net.minecraft.client.gui.components.AbstractWidget groupCollapseDistanceSlider
    ) {
        if (guiGraphics == null) {
            return;
        }
        // Thickens the line when the screen scale is below 1: scale 0.5 gives ceil(2) = 2, scale
        // 0.3 gives ceil(3.33) = 4, and any scale of 1 or more gives 1.
        int thickness = screenScale < 1.0f ? Math.max(1, (int) Math.ceil(1.0f / screenScale)) : 1;
        // This check sits outside the drag block below but still requires draggingActive.
        if (draggingActive && backDropTarget && backButton != null) {
            UiRenderUtil.renderThickOutline(
                    guiGraphics,
                    backButton.getX() - 1,
                    backButton.getY() - 1,
                    backButton.getWidth() + 2,
                    backButton.getHeight() + 2,
                    0xFF4C9AFF,
                    thickness
            );
        }
        if (draggingActive) {
            if (dimensionDropTarget && dimensionButton != null) {
                UiRenderUtil.renderThickOutline(
                        guiGraphics,
                        dimensionButton.getX() - 1,
                        dimensionButton.getY() - 1,
                        dimensionButton.getWidth() + 2,
                        dimensionButton.getHeight() + 2,
                        0xFF4C9AFF,
                        thickness
                );
            }
            // Returning here means hover outlines are never drawn while a drag is active.
            return;
        }
        if (children == null) {
            return;
        }
        for (GuiEventListener child : children) {
            if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget
                    && widget.visible
                    && widget.active
                    && widget.isMouseOver(mouseX, mouseY)
                    && !isSelfRenderingRowWidget(
                    widget,
                    labelTypeDropdown,
                    outlineThicknessSlider,
                    iconScaleSlider,
                    groupCollapseDistanceSlider)) {
                // The outline sits 1 px outside the widget on every side, hence −1 on the position
                // and +2 on the size.
                UiRenderUtil.renderThickOutline(
                        guiGraphics,
                        widget.getX() - 1,
                        widget.getY() - 1,
                        widget.getWidth() + 2,
                        widget.getHeight() + 2,
                        0x804C9AFF,
                        thickness
                );
            }
        }
    }

    /**
     * Matches four row widget classes by type and four specific controls by identity; a null
     * control argument never matches the non-null widget passed in.
     */
    private static boolean isSelfRenderingRowWidget(
            net.minecraft.client.gui.components.AbstractWidget widget,
            net.minecraft.client.gui.components.AbstractWidget labelTypeDropdown,
            net.minecraft.client.gui.components.AbstractWidget outlineThicknessSlider,
            net.minecraft.client.gui.components.AbstractWidget iconScaleSlider,
            net.minecraft.client.gui.components.AbstractWidget groupCollapseDistanceSlider
    ) {
        return widget instanceof ToggleRowWidget
                || widget instanceof SectionHeaderWidget
                || widget instanceof SpacerWidget
                || widget instanceof IconPickerRowWidget
                || widget == labelTypeDropdown
                || widget == outlineThicknessSlider
                || widget == iconScaleSlider
                || widget == groupCollapseDistanceSlider;
    }
}
