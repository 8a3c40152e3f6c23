/*
 * Sets the visibility, enabled state, position, width and labels of the waypoint details panel's
 * top fields (name, X/Y/Z, copy-coordinates, visible toggle) and its bottom action buttons. It
 * reads everything from a State snapshot and writes into the widgets bundled in Controls, and
 * keeps no state of its own. The caller runs applyTopFieldsBeforeNameSync, then its own name-field
 * sync, then applyTopFieldsAfterNameSync, then applyActionButtons. actionButtonLayout and
 * nameFieldLayout are pure geometry helpers that return small records.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class WaypointDetailsActionLayout {
    private WaypointDetailsActionLayout() {}

    /**
     * Coordinates are shown for no selection, NORMAL or CLUMP, and never during bulk editing. They
     * are editable only for no selection or NORMAL, so a clump shows its coordinates read-only. A
     * locked selection disables all three fields even when they are visible.
     */
    static void applyTopFieldsBeforeNameSync(Controls controls, State state) {
        boolean showCoords = showCoords(state.bulkEditing(), state.selectedType());
        boolean coordsEditable = coordsEditable(state.bulkEditing(), state.selectedType());
        controls.xField().visible = showCoords;
        controls.yField().visible = showCoords;
        controls.zField().visible = showCoords;
        controls.xField().active = showCoords && coordsEditable && !state.selectionLocked();
        controls.yField().active = showCoords && coordsEditable && !state.selectionLocked();
        controls.zField().active = showCoords && coordsEditable && !state.selectionLocked();
        if (controls.copyCoordsButton() != null) {
            // The copy button appears in create mode when the typed coordinates are valid, or for
            // a single selected NORMAL or CLUMP waypoint. Its visible and active flags always
            // match.
            boolean showCopy = (!state.hasSelection() && !state.bulkEditing() && state.validCoords())
                    || (state.hasSelection() && !state.multiEditing()
                    && (state.selectedType() == Waypoint.Type.NORMAL || state.selectedType() == Waypoint.Type.CLUMP));
            controls.copyCoordsButton().visible = showCopy;
            controls.copyCoordsButton().active = showCopy;
        }
        // During a plain multi-selection the name field is hidden, but bulk editing keeps it shown
        // for the shared name.
        controls.nameField().visible = !state.multiEditing() || state.bulkEditing();
        controls.nameField().active = controls.nameField().visible && !state.selectionLocked();
    }

    /**
     * Runs after the name sync so the name field's final X and width are set from the coordinate
     * and group/folder flags.
     */
    static void applyTopFieldsAfterNameSync(Controls controls, State state) {
        layoutTopEditFields(controls,
                showCoords(state.bulkEditing(), state.selectedType()),
                state.groupOrFolderSelected());
        if (controls.waypointVisibleToggle() != null) {
            // The visibility toggle needs either a selection or a bulk edit, and a lock disables
            // it.
            controls.waypointVisibleToggle().visible = state.hasSelection() || state.bulkEditing();
            controls.waypointVisibleToggle().active = controls.waypointVisibleToggle().visible && !state.selectionLocked();
        }
    }

    static void applyActionButtons(Controls controls, State state) {
        // Falls back to 20 pixels when there is no create button; the delete, stop-sharing and
        // share buttons are all sized to this height.
        int btnH = controls.createButton() != null ? controls.createButton().getHeight() : 20;
        // Create mode means no selection, no bulk edit and no multi-selection. Only the create
        // button is shown, and it is enabled only for valid coordinates with a label or block
        // display turned on.
        if (!state.hasSelection() && !state.bulkEditing() && !state.multiEditing()) {
            controls.createButton().setMessage(Component.literal("Create Waypoint"));
            controls.createButton().active = state.validCoords() && state.anyEnabled();
            controls.createButton().visible = true;
            controls.deleteButton().visible = false;
            controls.deleteButton().active = false;
            if (controls.shareButton() != null) {
                controls.shareButton().visible = false;
                controls.shareButton().active = false;
            }
            if (controls.stopSharingButton() != null) {
                controls.stopSharingButton().visible = false;
                controls.stopSharingButton().active = false;
            }
            // In create mode the create button spans the full details column.
            controls.createButton().setX(state.detailsLeft());
            controls.createButton().setWidth(state.detailsWidth());
        } else {
            // The button row is right-aligned 16 pixels inside the window's right edge.
            ActionButtonLayout layout = actionButtonLayout(
                    state.windowLeft() + state.windowWidth() - 16,
                    state.ownedSharedFolder());
            controls.createButton().setMessage(Component.literal("New Waypoint"));
            controls.createButton().active = false;
            controls.createButton().visible = false;
            controls.deleteButton().visible = true;
            // Bulk editing keeps delete enabled even when some selected waypoint is locked; a
            // single locked selection disables it.
            controls.deleteButton().active = state.bulkEditing() || !state.selectionLocked();
            controls.deleteButton().setX(layout.deleteX());
            controls.deleteButton().setY(state.windowTop() + state.windowHeight() - 30);
            controls.deleteButton().setWidth(layout.deleteWidth());
            CompatWidget.setHeight(controls.deleteButton(), btnH);
            // Stop-sharing and share are placed at the same X, so both occupy the same slot left
            // of delete.
            if (controls.stopSharingButton() != null) {
                controls.stopSharingButton().visible = state.ownedSharedFolder();
                controls.stopSharingButton().active = state.ownedSharedFolder();
                controls.stopSharingButton().setX(layout.shareX());
                controls.stopSharingButton().setY(state.windowTop() + state.windowHeight() - 30);
                controls.stopSharingButton().setWidth(layout.shareWidth());
                CompatWidget.setHeight(controls.stopSharingButton(), btnH);
            }
            if (controls.shareButton() != null) {
                boolean shareable = state.sharedFolder() || state.shareableSelection();
                controls.shareButton().visible = shareable;
                controls.shareButton().active = shareable;
                // A shared folder selection relabels the share button "Invite"; anything else
                // shows "Send".
                controls.shareButton().setMessage(Component.literal(sharingActionLabel(state.sharedFolder())));
                controls.shareButton().setX(layout.shareX());
                controls.shareButton().setY(state.windowTop() + state.windowHeight() - 30);
                controls.shareButton().setWidth(layout.shareWidth());
                CompatWidget.setHeight(controls.shareButton(), btnH);
            }
        }

        // The close button is positioned in both modes from the same layout. It reads "Done" while
        // something is selected or bulk-edited, otherwise "Cancel".
        if (controls.closeButton() != null) {
            ActionButtonLayout layout = actionButtonLayout(
                    state.windowLeft() + state.windowWidth() - 16,
                    state.ownedSharedFolder());
            controls.closeButton().setX(layout.closeX());
            controls.closeButton().setWidth(layout.closeWidth());
            controls.closeButton().setMessage(Component.literal(state.hasSelection() || state.bulkEditing() ? "Done" : "Cancel"));
        }
    }

    /**
     * Lays out buttons right to left: close, then a 6-pixel gap, delete, another 6-pixel gap, then
     * share. Example with right=500: closeX=420 and deleteX=334, which gives shareX=248. An owned
     * shared folder widens delete to 104, giving deleteX=310 and shareX=224.
     */
    static ActionButtonLayout actionButtonLayout(int right, boolean ownedSharedFolder) {
        int closeWidth = 80;
        int deleteWidth = ownedSharedFolder ? 104 : 80;
        int shareWidth = 80;
        int closeX = right - closeWidth;
        int deleteX = closeX - 6 - deleteWidth;
        int shareX = deleteX - 6 - shareWidth;
        return new ActionButtonLayout(deleteX, deleteWidth, shareX, shareWidth, closeX, closeWidth);
    }

    /**
     * Clumps pass here but fail coordsEditable, which is what makes their coordinates visible yet
     * read-only.
     */
    private static boolean showCoords(boolean bulkEditing, Waypoint.Type selectedType) {
        return !bulkEditing && (selectedType == null || selectedType == Waypoint.Type.NORMAL || selectedType == Waypoint.Type.CLUMP);
    }

    static String sharingActionLabel(boolean sharedFolder) {
        return sharedFolder ? "Invite" : "Send";
    }

    private static boolean coordsEditable(boolean bulkEditing, Waypoint.Type selectedType) {
        return !bulkEditing && (selectedType == null || selectedType == Waypoint.Type.NORMAL);
    }

    /**
     * Without a name field there is nothing to position, so it returns without touching the
     * widgets.
     */
    private static void layoutTopEditFields(Controls c, boolean showCoords, boolean groupOrFolderSelected) {
        if (c.nameField() == null) return;

        NameFieldLayout layout = nameFieldLayout(
                c.detailsLeft(),
                c.detailsWidth(),
                c.baseNameFieldX(),
                c.baseNameFieldW(),
                c.nameField().getX(),
                showCoords,
                groupOrFolderSelected,
                c.xField() != null);
        c.nameField().setX(layout.x());
        c.nameField().setWidth(layout.width());
    }

    /**
     * X is the configured base position when positive, otherwise the field's current X. The gap
     * between that X and detailsLeft is mirrored on the right side. Example: detailsLeft=100,
     * detailsWidth=300, nameX=108 gives pad 8 and width 284. When coordinates are shown beside the
     * name, a positive base width of 120 is used as-is instead. Width never drops below 40.
     */
    static NameFieldLayout nameFieldLayout(int detailsLeft,
                                           int detailsWidth,
                                           int baseNameFieldX,
                                           int baseNameFieldW,
                                           int currentNameX,
                                           boolean showCoords,
                                           boolean groupOrFolderSelected,
                                           boolean hasCoordFields) {
        int nameX = baseNameFieldX > 0 ? baseNameFieldX : currentNameX;
        int rightPad = Math.max(0, nameX - detailsLeft);
        if (showCoords && !groupOrFolderSelected && hasCoordFields) {
            return new NameFieldLayout(nameX, Math.max(40, baseNameFieldW > 0 ? baseNameFieldW : detailsWidth - rightPad * 2));
        }
        return new NameFieldLayout(nameX, Math.max(40, detailsWidth - rightPad * 2));
    }

    /**
     * Snapshot of selection, editing, sharing and window geometry, built once per update by
     * WaypointDetailsActionUpdater.
     */
    record State(
            boolean hasSelection,
            boolean bulkEditing,
            boolean multiEditing,
            Waypoint.Type selectedType,
            boolean selectionLocked,
            boolean groupOrFolderSelected,
            boolean validCoords,
            boolean anyEnabled,
            boolean sharedFolder,
            boolean ownedSharedFolder,
            boolean shareableSelection,
            int windowLeft,
            int windowTop,
            int windowWidth,
            int windowHeight,
            int detailsLeft,
            int detailsWidth
    ) {}

    /**
     * Widgets plus details geometry. The copy button, visibility toggle, share, stop-sharing,
     * close and name widgets are checked for null before use.
     */
    record Controls(
            EditBox nameField,
            EditBox xField,
            EditBox yField,
            EditBox zField,
            AbstractWidget copyCoordsButton,
            ToggleRowWidget waypointVisibleToggle,
            AbstractWidget createButton,
            AbstractWidget deleteButton,
            AbstractWidget shareButton,
            AbstractWidget stopSharingButton,
            AbstractWidget closeButton,
            int detailsLeft,
            int detailsWidth,
            int baseNameFieldX,
            int baseNameFieldW
    ) {}

    record ActionButtonLayout(int deleteX, int deleteWidth, int shareX, int shareWidth, int closeX, int closeWidth) {}

    record NameFieldLayout(int x, int width) {}
}
