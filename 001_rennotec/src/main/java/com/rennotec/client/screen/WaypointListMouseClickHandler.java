/*
 * Routes a mouse press on the waypoint list screen through a fixed priority chain, where the first
 * handler that claims the click returns true and stops the rest. The event is first rescaled by
 * WaypointListScaleAnimation so that all hit tests use the screen's layout coordinates. Blocking
 * state and overlays are checked first: navigation buttons, dropdowns, the expanded color picker
 * and an open context menu. After them come right-click context menus, and then the left-click
 * controls: scrollbar, toggles, opacity headers, HSV picker and list rows. Presses on the list
 * only arm shared screen fields (pendingListBlankClick, draggingEntry, the drag and picker flags),
 * which the drag and release handlers later read to finish the gesture.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.input.MouseButtonEvent;

final class WaypointListMouseClickHandler {
    private WaypointListMouseClickHandler() {}

    static boolean mouseClicked(
            WaypointListScreen screen,
            MouseButtonEvent event,
            boolean doubleClick,
            WaypointMouseClickFallback fallback
    ) {
        // A null event is rejected with false before any screen state is touched, and the fallback
        // is not called.
        if (event == null) return false;
        // While UI input is blocked the click is swallowed (true), so nothing underneath reacts to
        // it.
        if (screen.isUiInputBlockedNow()) return true;
        event = WaypointListScaleAnimation.scaleMouseEvent(screen, event);
        // Only left presses (legacy button 0) blur a focused text input that lies outside the
        // click point.
        if (SdlInputCompat.legacyMouseButton(event) == 0) {
            UiTextInputFocus.blurOutside(screen, event.x(), event.y());
        }
        if (WaypointListNavigationActions.handleMouseNavigationButton(screen, SdlInputCompat.legacyMouseButton(event))) {
            return true;
        }
        if (UiDropdown.handleGlobalClick(event)) {
            return true;
        }

        if (screen.colorPickerExpanded && WaypointListColorPickerController.handleColorPickerOverlayClick(screen, event)) {
            return true;
        }

        // This runs for every click that gets past the overlays, whichever control claims it
        // afterwards, so opacity fields lose focus on any click away from them.
        WaypointListBlockOpacityController.unfocusOpacityFieldsIfClickAway(screen, event.x(), event.y());

        // With the menu open, a left click on a menu item is handled, and a click outside the menu
        // closes it and is consumed so it does not also act on the list. A click on the menu with
        // another button is consumed as well.
        if (screen.contextMenuOpen) {
            if (SdlInputCompat.legacyMouseButton(event) == 0 && screen.handleContextMenuClick(event.x(), event.y())) {
                return true;
            }
            boolean overAny = screen.isMouseOverContextMenu(event.x(), event.y());
            if (!overAny) {
                screen.closeContextMenu();
                return true;
            }
            if (screen.isMouseOverContextMenu(event.x(), event.y())) {
                return true;
            }
        }

        boolean handled = false;
        // A right click over the list adjusts the selection before opening the menu. For example,
        // with {A, B} multi-selected, right-clicking B keeps both, while right-clicking C replaces
        // the selection with C. On a blank row the multi-selection is cleared,
        // enterCreateMode(false) is called if a waypoint is selected, and the menu still opens
        // with a null entry.
        if (SdlInputCompat.legacyMouseButton(event) == 1 && screen.isMouseOverList(event.x(), event.y())) {
            ListEntry entry = screen.entryAt(event.x(), event.y());
            if (entry == null) {
                screen.clearMultiSelection();
                if (screen.selected != null) {
                    screen.enterCreateMode(false);
                }
            } else if (screen.multiSelectedIds.isEmpty() || !screen.multiSelectedIds.contains(entry.waypoint.getId())) {
                screen.clearMultiSelection();
                screen.selectWaypoint(entry.waypoint);
            }
            screen.openContextMenu(entry, (int) event.x(), (int) event.y());
            return true;
        }

        if (SdlInputCompat.legacyMouseButton(event) == 0) {
            if (WaypointListScrollbarInput.mouseClicked(screen, event)) {
                return true;
            }
            if (screen.waypointVisibleToggle != null && screen.waypointVisibleToggle.visible
                    && screen.waypointVisibleToggle.active
                    && screen.waypointVisibleToggle.isMouseOver(event.x(), event.y())) {
                screen.toggleCurrentWaypointVisible();
                return true;
            }
            if (screen.labelHeaderWidget != null && screen.labelHeaderWidget.visible
                    && screen.labelHeaderWidget.active
                    && screen.labelHeaderWidget.isMouseOver(event.x(), event.y())) {
                WaypointListBlockLabelEditActions.toggleLabelEnabled(screen);
                return true;
            }
            if (screen.labelToggleRow != null && screen.labelToggleRow.visible
                    && screen.labelToggleRow.active
                    && screen.labelToggleRow.isMouseOver(event.x(), event.y())) {
                WaypointListBlockLabelEditActions.toggleLabelEnabled(screen);
                return true;
            }
            if (screen.blockHeaderWidget != null && screen.blockHeaderWidget.visible
                    && screen.blockHeaderWidget.active
                    && screen.blockHeaderWidget.isMouseOver(event.x(), event.y())) {
                WaypointListBlockLabelEditActions.toggleBlockEnabled(screen);
                return true;
            }
            if (screen.blockToggleRow != null && screen.blockToggleRow.visible
                    && screen.blockToggleRow.active
                    && screen.blockToggleRow.isMouseOver(event.x(), event.y())) {
                WaypointListBlockLabelEditActions.toggleBlockEnabled(screen);
                return true;
            }
            // Detail controls accept clicks only when at most one waypoint is multi-selected, or
            // bulk edit is active, and the current edit is not locked. With three selected and no
            // bulk edit, these controls are skipped and the click falls through to the list.
            boolean allowDetailsEditing = (screen.multiSelectedIds.size() <= 1 || screen.isBulkEditActive())
                    && !screen.isCurrentEditLocked();
            if (allowDetailsEditing) {
                if (WaypointListColorPickerController.handleColorSwatchClick(screen, event.x(), event.y(), doubleClick)) {
                    return true;
                }
                if (WaypointListBlockOpacityController.blockOpacityControlsEnabled(screen)
                        && WaypointListBlockOpacityController.isMouseOverOutlineOpacityHeader(screen, event.x(), event.y())) {
                    // The drag flag set here is what mouseDragged checks to keep updating opacity.
                    // opacityDragMouseX records the pointer x used by the update.
                    screen.outlineOpacityHeaderDrag = true;
                    screen.opacityDragMouseX = event.x();
                    WaypointListBlockOpacityController.updateOutlineOpacityFromHeader(screen, event.y(), false);
                    return true;
                }
                if (WaypointListBlockOpacityController.blockOpacityControlsEnabled(screen)
                        && WaypointListBlockOpacityController.isMouseOverFillOpacityHeader(screen, event.x(), event.y())) {
                    screen.fillOpacityHeaderDrag = true;
                    screen.opacityDragMouseX = event.x();
                    WaypointListBlockOpacityController.updateFillOpacityFromHeader(screen, event.y(), false);
                    return true;
                }
                if (WaypointListColorPickerController.isMouseOverHsvSquare(screen, event.x(), event.y())) {
                    screen.hsvDragSv = true;
                    // The last argument is true when a waypoint is selected or bulk edit is
                    // active. The hex field is then resynced so it shows the color just picked.
                    WaypointListColorPickerController.updateHsvFromSquare(screen, event.x(), event.y(),
                            screen.selected != null || screen.isBulkEditActive());
                    WaypointListColorPickerController.syncHexFieldToCurrentColor(screen);
                    return true;
                }
                if (WaypointListColorPickerController.isMouseOverHsvHue(screen, event.x(), event.y())) {
                    screen.hsvDragHue = true;
                    WaypointListColorPickerController.updateHueFromSlider(screen, event.y(),
                            screen.selected != null || screen.isBulkEditActive());
                    WaypointListColorPickerController.syncHexFieldToCurrentColor(screen);
                    return true;
                }
            }

            ListEntry entry = screen.entryAt(event.x(), event.y());
            // A press on an empty part of the list only records its point and clears any pending
            // multi-select and drag. The drag handler turns it into a marquee once the pointer
            // moves far enough, and a plain release just clears the flag.
            if (entry == null && screen.isMouseOverList(event.x(), event.y())) {
                screen.pendingMultiSelectClick = false;
                screen.pendingMultiSelectId = null;
                screen.clearTextInputFocus();
                screen.pendingListBlankClick = true;
                screen.pendingListBlankX = (int) event.x();
                screen.pendingListBlankY = (int) event.y();
                screen.draggingEntry = null;
                screen.draggingActive = false;
                return true;
            }
            if (entry != null) {
                screen.pendingListBlankClick = false;
                screen.clearTextInputFocus();
                // onListEntryClick applies the selection change for the row and reports whether a
                // drag may start from this press.
                boolean startDrag = WaypointListSelectionController.onListEntryClick(screen, entry, event.x());
                // A plain double click on a row, not over its fold control, cancels any armed drag
                // or pending multi-select and runs the row's double-click action. If that action
                // is not handled, the event goes to the fallback.
                if (doubleClick && !UiInputUtil.isShiftDown() && !screen.isOverFoldControl(entry, event.x())) {
                    screen.draggingEntry = null;
                    screen.draggingActive = false;
                    screen.pendingMultiSelectClick = false;
                    screen.pendingMultiSelectId = null;
                    handled = screen.handleListEntryDoubleClick(entry);
                    return handled || fallback.mouseClicked(event, doubleClick);
                }
                // The drag is only armed here. draggingActive stays false until mouseDragged sees
                // the pointer more than 3 pixels (Manhattan distance) from the start point
                // recorded below.
                if (WaypointListRules.shouldArmListDrag(startDrag, doubleClick,
                        screen.isOverFoldControl(entry, event.x()), screen.isDragStartAllowed(entry, event.x()))) {
                    screen.draggingEntry = entry;
                    screen.draggingActive = false;
                    screen.draggingStartX = (int) event.x();
                    screen.draggingStartY = (int) event.y();
                } else {
                    screen.draggingEntry = null;
                    screen.draggingActive = false;
                }
                // A click on a row is consumed even when no drag was armed.
                handled = true;
            }
        }

        // Anything unclaimed reaches the fallback, including presses of other buttons outside the
        // list.
        return handled || fallback.mouseClicked(event, doubleClick);
    }
}
