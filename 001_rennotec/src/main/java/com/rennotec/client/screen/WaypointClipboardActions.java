/*
 * Handles copy, cut and coordinate copying for the waypoint list screen. It picks the current
 * selection, builds a clipboard payload through WaypointClipboardSelectionService, and writes its
 * JSON to the game clipboard. Callers supply the side effects as callbacks: clearing a pending
 * cut, showing a toast, and deleting items. The booleans returned tell the caller whether the
 * action was handled.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ClumpData;
import com.rennotec.client.FolderData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointClipboardSelectionService;
import com.rennotec.client.WaypointManager;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Clipboard-facing actions for the waypoint list screen. */
final class WaypointClipboardActions {
    private WaypointClipboardActions() {
    }

    /**
     * A multi-selection list is returned as given, not copied. A single selection is wrapped in an
     * immutable list.
     */
    static List<Waypoint> currentSelection(boolean hasMultiSelection, List<Waypoint> multiSelection, Waypoint selected) {
        if (hasMultiSelection) {
            return multiSelection;
        }
        return selected != null ? List.of(selected) : List.of();
    }

    static WaypointClipboardSelectionService.Payload buildPayload(List<Waypoint> selection,
                                                                  List<Waypoint> waypoints,
                                                                  Map<String, ClumpData> clumpsById,
                                                                  Map<String, GroupData> groupsById,
                                                                  Map<String, FolderData> foldersById) {
        // An empty or null selection gives null without calling the service, and the copy and cut
        // methods treat that as "nothing to do".
        return selection == null || selection.isEmpty()
            ? null
            : WaypointClipboardSelectionService.buildPayload(selection, waypoints, clumpsById, groupsById, foldersById);
    }

    /**
     * Gathers the manager's internal list and its clump, group and folder maps, then delegates to
     * the overload above.
     */
    static WaypointClipboardSelectionService.Payload buildPayload(List<Waypoint> selection,
                                                                  WaypointManager manager) {
        return selection == null || selection.isEmpty()
            ? null
            : buildPayload(selection, manager.getInternal(), manager.getClumpsByIdInternal(),
                manager.getGroupsByIdInternal(), manager.getFoldersByIdInternal());
    }

    /**
     * Returns false only when there is no payload. A failed clipboard write still returns true,
     * because the failure is reported through the toast instead.
     */
    static boolean copySelectionToClipboard(Minecraft minecraft,
                                            WaypointClipboardSelectionService.Payload payload,
                                            Runnable clearPendingCut,
                                            Consumer<String> showStatusToast) {
        if (payload == null) {
            return false;
        }
        try {
            minecraft.keyboardHandler.setClipboard(payload.json());
            // A successful copy clears any pending cut.
            clearPendingCut.run();
            showStatusToast.accept("Copied " + payload.count() + " waypoint" + (payload.count() == 1 ? "" : "s") + ".");
            return true;
        } catch (Exception e) {
            showStatusToast.accept("Clipboard copy failed.");
            return true;
        }
    }

    /**
     * The payload comes from a supplier, so it is built only after the lock check passes.
     */
    static boolean cutSelectionToClipboard(Minecraft minecraft,
                                           List<Waypoint> selection,
                                           List<Waypoint> expandedSelection,
                                           Supplier<WaypointClipboardSelectionService.Payload> payload,
                                           Runnable clearPendingCut,
                                           Consumer<List<Waypoint>> deleteSelection,
                                           Consumer<String> showStatusToast) {
        if (selection.isEmpty()) {
            return false;
        }
        // Locks are checked on the expanded selection, so a locked item reached only through
        // expansion also blocks the cut.
        boolean hasLocked = expandedSelection.stream().anyMatch(Waypoint::isLocked);
        if (hasLocked) {
            showStatusToast.accept("Cannot cut locked items.");
            return true;
        }

        WaypointClipboardSelectionService.Payload builtPayload = payload.get();
        if (builtPayload == null) {
            return false;
        }
        try {
            // Deletion comes after the clipboard write. If setClipboard throws, nothing is
            // deleted.
            minecraft.keyboardHandler.setClipboard(builtPayload.json());
            showStatusToast.accept("Cut " + builtPayload.count() + " waypoint" + (builtPayload.count() == 1 ? "" : "s") + ".");
            clearPendingCut.run();
            deleteSelection.accept(expandedSelection);
            return true;
        } catch (Exception e) {
            showStatusToast.accept("Clipboard copy failed.");
            return true;
        }
    }

    /**
     * With no selection it uses the draft position, and it gives null when that is also missing. A
     * clump uses its rounded average when one is given. For [10.4, 64.5, -3.5], Math.round gives
     * "10 65 -3". A NORMAL waypoint with dynamic Y puts its label text where Y goes. Any other
     * type gives null.
     */
    static String coordinateString(Waypoint selected, BlockPos draftPosition, double[] selectedClumpAverage) {
        int x;
        String y;
        int z;
        if (selected == null) {
            if (draftPosition == null) {
                return null;
            }
            x = draftPosition.getX();
            y = Integer.toString(draftPosition.getY());
            z = draftPosition.getZ();
        } else if (selected.getType() == Waypoint.Type.CLUMP) {
            if (selectedClumpAverage != null) {
                x = (int) Math.round(selectedClumpAverage[0]);
                y = Integer.toString((int) Math.round(selectedClumpAverage[1]));
                z = (int) Math.round(selectedClumpAverage[2]);
            } else {
                x = selected.getX();
                y = Integer.toString(selected.getY());
                z = selected.getZ();
            }
        } else if (selected.getType() == Waypoint.Type.NORMAL) {
            x = selected.getX();
            y = selected.isDynamicY() ? selected.getDynamicYLabel() : Integer.toString(selected.getY());
            z = selected.getZ();
        } else {
            return null;
        }
        return x + " " + y + " " + z;
    }
}
