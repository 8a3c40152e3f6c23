/*
 * Chooses at most one hover tooltip per frame for the waypoint list screen's customize panel. The
 * screen overload first lets the shared folder editor and the sharing attribution presenter draw.
 * It then gathers screen state into flags and passes them to the widget overload. That overload
 * tests widgets in a fixed priority order and returns as soon as one tooltip is drawn, so earlier
 * checks hide later ones. Hit tests use mouseX and mouseY, while tooltips are drawn at
 * tooltipMouseX and tooltipMouseY.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

final class WaypointListTooltipRenderer {
    private WaypointListTooltipRenderer() {
    }

    static void renderCustomizeTooltips(WaypointListScreen screen, GuiGraphics guiGraphics, int mouseX,
            int mouseY, int tooltipMouseX, int tooltipMouseY) {
        // With a null screen or graphics context nothing is drawn, and neither delegate is asked.
        if (screen == null || guiGraphics == null) {
            return;
        }
        // A true result from either delegate ends the method, so no second tooltip is drawn on
        // top.
        if (screen.sharedFolderEditor != null
                && screen.sharedFolderEditor.renderProfileTooltip(guiGraphics, mouseX, mouseY, tooltipMouseX, tooltipMouseY)) {
            return;
        }
        if (WaypointSharingAttributionPresenter.renderTooltip(screen, guiGraphics, mouseX, mouseY, tooltipMouseX, tooltipMouseY)) {
            return;
        }
        // The back button says "Move back" only while a drag is over its drop target.
        boolean draggingBackDropTarget = screen.draggingActive && screen.isBackDropTarget(mouseX, mouseY);
        boolean folderToggleOpenNow = screen.folderToggleButton != null
                && screen.folderToggleButton.visible
                && screen.isFolderToggleOpen();
        boolean folderToggleHasTargets = screen.folderToggleButton != null
                && screen.folderToggleButton.visible
                && screen.hasFolderToggleTargets();
        // Locked mode needs a selected waypoint with a locked edit, and either at most one
        // multi-selected id or bulk edit active. For example, three ids selected without bulk edit
        // gives false.
        boolean lockedEditActive = screen.selected != null
                && screen.isCurrentEditLocked()
                && (screen.multiSelectedIds.size() <= 1 || screen.isBulkEditActive());
        // The lock text is fetched only when locked. Otherwise an empty component is passed, which
        // the widget overload never draws because it uses the text only under lockedEditActive.
        Component lockedTooltip = lockedEditActive ? screen.lockedEditTooltip() : Component.empty();
        // These four colour and opacity areas are hit-tested through their controllers, not
        // through widget hovering.
        boolean lockedColorControlHovered = lockedEditActive
                && (WaypointListColorPickerController.isMouseOverHsvSquare(screen, mouseX, mouseY)
                || WaypointListColorPickerController.isMouseOverHsvHue(screen, mouseX, mouseY)
                || WaypointListBlockOpacityController.isMouseOverOutlineOpacityHeader(screen, mouseX, mouseY)
                || WaypointListBlockOpacityController.isMouseOverFillOpacityHeader(screen, mouseX, mouseY));
        renderCustomizeTooltips(guiGraphics, mouseX, mouseY, tooltipMouseX, tooltipMouseY, screen.backButton,
                draggingBackDropTarget, screen.folderToggleButton, folderToggleOpenNow, folderToggleHasTargets,
                screen.addWaypointButton, lockedEditActive, lockedTooltip, lockedColorControlHovered,
                screen.detailsScrollState.widgets(), screen.createButton, screen.deleteButton, screen.iconButton,
                screen.folderKeybindRow, screen.showDistanceRow, screen.throughWallsRow, screen.labelTypeDropdown);
    }

    /**
     * All state is passed in, so this overload reads no screen fields. Widget arguments and list
     * entries may be null. detailsWidgets itself must not be null, since it is iterated whenever
     * no earlier check draws a tooltip.
     */
    static void renderCustomizeTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY,
            int tooltipMouseX, int tooltipMouseY,
            AbstractWidget backButton,
            boolean draggingBackDropTarget,
            AbstractWidget folderToggleButton,
            boolean folderToggleOpen,
            boolean folderToggleHasTargets,
            AbstractWidget addWaypointButton,
            boolean lockedEditActive,
            Component lockedEditTooltip,
            boolean lockedColorControlHovered,
            Iterable<AbstractWidget> detailsWidgets,
            AbstractWidget createButton,
            AbstractWidget deleteButton,
            AbstractWidget iconButton,
            AbstractWidget folderKeybindRow,
            AbstractWidget showDistanceRow,
            AbstractWidget throughWallsRow,
            AbstractWidget labelTypeDropdown) {
        if (guiGraphics == null) {
            return;
        }
        // The back, folder toggle and create buttons are hit-tested with isMouseOver at the passed
        // mouse position. The later rows use isHovered, the widget's own hover state.
        if (backButton != null && backButton.visible && backButton.isMouseOver(mouseX, mouseY)) {
            String label = draggingBackDropTarget ? "Move back" : "Back";
            GuiCompat.tooltip(guiGraphics, Component.literal(label), tooltipMouseX, tooltipMouseY);
            return;
        }
        if (folderToggleButton != null && folderToggleButton.visible && folderToggleButton.isMouseOver(mouseX, mouseY)) {
            // An active toggle names its action. An inactive one gives the reason: "Search is
            // active" when folders or groups exist, otherwise that there are none.
            String label = folderToggleButton.active
                    ? (folderToggleOpen ? "Collapse all" : "Expand all")
                    : (folderToggleHasTargets ? "Search is active" : "No folders or groups");
            GuiCompat.tooltip(guiGraphics, Component.literal(label), tooltipMouseX, tooltipMouseY);
            return;
        }
        if (addWaypointButton != null && addWaypointButton.visible && addWaypointButton.isMouseOver(mouseX, mouseY)) {
            GuiCompat.tooltip(guiGraphics, Component.literal("Create\u2026"), tooltipMouseX, tooltipMouseY);
            return;
        }
        if (lockedEditActive) {
            // Disabled detail controls explain why they are locked; create and delete keep their own behaviour.
            for (AbstractWidget widget : detailsWidgets) {
                // Only visible, inactive details widgets under the mouse qualify. Active ones fall
                // through to the later checks.
                if (widget != null && widget.visible && !widget.active
                        && widget != createButton
                        && widget != deleteButton
                        && widget.isMouseOver(mouseX, mouseY)) {
                    GuiCompat.tooltip(guiGraphics, lockedEditTooltip, tooltipMouseX, tooltipMouseY);
                    return;
                }
            }
            // This is checked after the widget loop, so a disabled widget under the mouse is
            // matched first. Both show the same lock text.
            if (lockedColorControlHovered) {
                GuiCompat.tooltip(guiGraphics, lockedEditTooltip, tooltipMouseX, tooltipMouseY);
                return;
            }
        }
        // The row tooltips below are reached only when the locked checks drew nothing, so a
        // locked, disabled row shows the lock reason instead.
        if (iconButton != null && iconButton.visible && iconButton.isHovered()) {
            GuiCompat.tooltip(guiGraphics, Component.literal("Choose which block icon to render."),
                    tooltipMouseX, tooltipMouseY);
            return;
        }
        if (folderKeybindRow != null && folderKeybindRow.visible && folderKeybindRow.isHovered()) {
            GuiCompat.tooltip(guiGraphics,
                    Component.literal("Press to bind a keyboard shortcut for this folder in this world. Esc, Backspace, or Delete clears it."),
                    tooltipMouseX, tooltipMouseY);
            return;
        }
        if (showDistanceRow != null && showDistanceRow.visible && showDistanceRow.isHovered()) {
            GuiCompat.tooltip(guiGraphics,
                    Component.literal("Show Distance: shows compact distance below labels (e.g. \"1.0K\")."),
                    tooltipMouseX, tooltipMouseY);
            return;
        }
        if (throughWallsRow != null && throughWallsRow.visible && throughWallsRow.isHovered()) {
            GuiCompat.tooltip(guiGraphics,
                    Component.literal("Render Through Walls: only affects block rendering."),
                    tooltipMouseX, tooltipMouseY);
            return;
        }
        if (labelTypeDropdown != null && labelTypeDropdown.visible && labelTypeDropdown.isHovered()) {
            GuiCompat.tooltip(guiGraphics,
                    Component.literal("Label Type: Initial, Text, or Icon."),
                    tooltipMouseX, tooltipMouseY);
            return;
        }
        // As the last fallback, the first visible slider under the mouse, in iteration order, gets
        // the shared slider hint.
        for (AbstractWidget widget : detailsWidgets) {
            if (widget != null
                    && widget.visible
                    && widget.isMouseOver(mouseX, mouseY)
                    && UiSliderTooltip.isSliderWidget(widget)) {
                UiSliderTooltip.setHintTooltipForNextFrame(guiGraphics, tooltipMouseX, tooltipMouseY);
                return;
            }
        }
    }
}
