/*
 * Routes details-panel scroll queries, widget registration and positioning to the screen's
 * DetailsScrollState and WaypointListViewportModel. When a shared folder editor exists, it takes
 * over the viewport top; when that editor is active, it also takes over positioning. Visibility
 * snapshots let the editor update first, then record the scroll state's desired state.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;

final class WaypointListDetailsScrollCoordinator {
    private WaypointListDetailsScrollCoordinator() {
    }

    /**
     * Uses the editor's top whenever the editor object exists, even if it is inactive, unlike
     * updateDetailsScrollPositions, which checks active().
     */
    static int viewportTop(WaypointListScreen screen) {
        return screen.sharedFolderEditor != null
                ? screen.sharedFolderEditor.viewportTop()
                : screen.detailsScrollTop;
    }

    /**
     * An empty scroll state is passed so the model can report no hit area when there are no
     * widgets.
     */
    static boolean isMouseOverDetailsScrollArea(WaypointListScreen screen, double mouseX, double mouseY) {
        return WaypointListViewportModel.detailsScrollAreaContains(
                screen.detailsScrollState.isEmpty(),
                mouseX,
                mouseY,
                screen.detailsScrollLeft,
                viewportTop(screen),
                screen.detailsScrollWidth,
                screen.detailsScrollBottom);
    }

    /**
     * Clamps against the content height and the viewport from viewportTop down to
     * detailsScrollBottom.
     */
    static double clampDetailsScroll(WaypointListScreen screen, double value) {
        return WaypointListViewportModel.clampDetailsScroll(
                value,
                screen.detailsScrollContentHeight,
                viewportTop(screen),
                screen.detailsScrollBottom);
    }

    static void registerDetailsScrollWidget(WaypointListScreen screen,
                                            AbstractWidget widget,
                                            DetailsColumn column) {
        // Null widgets are ignored, so callers may register optional controls without checking.
        if (widget == null) return;
        // Each widget is recorded with the detailsScrollTop current at registration time, along
        // with its column.
        screen.detailsScrollState.add(widget, column, screen.detailsScrollTop);
    }

    /**
     * The layout result becomes propertiesPanelBottom, which later layout steps can read.
     */
    static void layoutPropertiesWidgets(WaypointListScreen screen) {
        screen.propertiesPanelBottom = WaypointDetailsPropertiesLayout.layout(
                screen.propertiesPanelLeft,
                screen.propertiesPanelTop,
                screen.propertiesPanelWidth,
                screen.settingsRowGap,
                screen.propertiesHeaderWidget,
                screen.openClumpToggleButton,
                screen.deleteOnArrivalToggleButton);
    }

    static void snapshotDetailsDesiredVisibility(WaypointListScreen screen) {
        // The editor updates its visibility before the scroll state records its desired state.
        if (screen.sharedFolderEditor != null) screen.sharedFolderEditor.updateVisibility();
        screen.detailsScrollState.snapshotDesiredState();
    }

    static void layoutDetailsScrollWidgets(WaypointListScreen screen) {
        WaypointListDetailsPanelController.layoutDetailsScrollWidgets(screen);
    }

    static void updateDetailsScrollPositions(WaypointListScreen screen) {
        // An active shared folder editor does its own layout, and the normal scroll offsets are
        // not applied at all.
        if (screen.sharedFolderEditor != null && screen.sharedFolderEditor.active()) {
            screen.sharedFolderEditor.layout();
            return;
        }
        screen.detailsScrollState.applyScrollPositions(
                screen.detailsScroll,
                screen.detailsScrollTop,
                screen.detailsScrollBottom);
    }
}
