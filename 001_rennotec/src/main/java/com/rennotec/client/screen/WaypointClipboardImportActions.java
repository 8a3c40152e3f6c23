/*
 * Imports waypoints parsed from clipboard text into the waypoint manager.
 * tryPasteImportFromClipboard reads the clipboard and forgets a pending cut whose recorded text no
 * longer matches. It then parses the text and passes the screen's fields and callbacks to
 * importParsed. importParsed pushes an undo state and builds a batch through
 * WaypointClipboardImportService. It replaces the manager's collections with the batch and
 * attaches the new items to the active navigation scope. Cut sources are removed only after that.
 * Saving, filtering, selecting the imported items and refreshing happen last, in
 * finishClipboardImport.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointClipboard;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

final class WaypointClipboardImportActions {
	private WaypointClipboardImportActions() {
	}

	/**
	 * Returns the number of imported copies, or 0 when the parse is empty or every entry was
	 * skipped as overlapping. In the all-skipped case the undo state has already been pushed and
	 * only the skip toast is shown here.
	 */
	static int importParsed(
			WaypointClipboard.Parsed parsed,
			boolean applyCut,
			WaypointManager manager,
			Supplier<WaypointMenuNavigation.State> nav,
			String pendingCutClipboard,
			Set<String> pendingCutIds,
			Runnable clearPendingCut,
			Runnable pushUndoState,
			Runnable applySearchFilter,
			Set<String> multiSelectedIds,
			Runnable updateActionButtons,
			Runnable rebuildList,
			Runnable requestRefresh,
			Consumer<String> showStatusToast) {
		if (parsed == null || parsed.waypoints() == null || parsed.waypoints().isEmpty()) {
			return 0;
		}

		pushUndoState.run();
		ClipboardImportBatch batch = WaypointClipboardImportService.prepareBatch(parsed, manager);
		if (batch.imported.isEmpty()) {
			if (batch.skippedOverlapCount > 0) {
				showOverlapSkippedToast(batch.skippedOverlapCount, showStatusToast);
			}
			return 0;
		}

		manager.replaceAll(batch.newWaypoints, batch.newClumps, batch.newGroups, batch.newFolders);
		// Runs after replaceAll so that manager lookups by id can find the new copies when they
		// are placed into a group or folder.
		attachImportedWaypointsToActiveScope(manager, batch.imported, nav);
		// The cut sources are removed after their copies exist, so a cut-and-paste acts as a move;
		// the pending cut is cleared only if removal ran.
		if (WaypointClipboardImportService.removePendingCutSources(manager, applyCut, pendingCutClipboard, pendingCutIds)) {
			clearPendingCut.run();
		}

		finishClipboardImport(
				batch,
				applySearchFilter,
				multiSelectedIds,
				updateActionButtons,
				rebuildList,
				requestRefresh,
				showStatusToast);
		return batch.imported.size();
	}

	/**
	 * Returns false only when there is no client or the text does not parse into waypoints. A
	 * clipboard read failure still returns true after a toast.
	 */
	static boolean tryPasteImportFromClipboard(WaypointListScreen screen) {
		Minecraft minecraft = screen.minecraftClient();
		if (minecraft == null) {
			return false;
		}

		String text;
		try {
			text = minecraft.keyboardHandler.getClipboard();
		} catch (Exception e) {
			screen.showStatusToast("Clipboard read failed.");
			return true;
		}

		// A pending cut is tied to the exact clipboard text it produced. Once the clipboard holds
		// anything else, the cut is dropped and the paste becomes a plain copy.
		if (screen.pendingCutClipboard != null && !screen.pendingCutClipboard.equals(text)) {
			screen.pendingCutClipboard = null;
			screen.pendingCutIds.clear();
		}
		WaypointClipboard.Parsed parsed = WaypointClipboard.parse(text);
		if (parsed == null || parsed.waypoints() == null || parsed.waypoints().isEmpty()) {
			return false;
		}

		// For example, after a cut whose text is still on the clipboard, applyCut is true and the
		// cut source ids are deleted after import. Pasting the same text a second time finds
		// pendingCutClipboard cleared, so it only copies.
		boolean applyCut = screen.pendingCutClipboard != null && screen.pendingCutClipboard.equals(text);
		int imported = importParsed(parsed, applyCut, WaypointsClient.waypointManager, screen::nav, screen.pendingCutClipboard,
				screen.pendingCutIds, () -> {
					screen.pendingCutClipboard = null;
					screen.pendingCutIds.clear();
				}, screen::pushUndoState, screen::applySearchFilter, screen.multiSelectedIds, screen::updateActionButtons,
				screen::rebuildList, screen::requestRefresh, screen::showStatusToast);
		// A zero count shows "Import failed." even when the loss came from overlaps, which follows
		// any skip toast already shown.
		if (imported > 0) {
			screen.showStatusToast("Imported " + imported + " waypoint" + (imported == 1 ? "" : "s") + ".");
		} else {
			screen.showStatusToast("Import failed.");
		}
		return true;
	}

	private static void attachImportedWaypointsToActiveScope(
			WaypointManager manager,
			List<Waypoint> imported,
			Supplier<WaypointMenuNavigation.State> nav) {
		// A null navigation state is treated as the root scope with no id, so nothing is attached
		// to a group or folder.
		WaypointMenuNavigation.State state = nav.get();
		WaypointMenuNavigation.ScopeType scope =
				state != null ? state.activeType() : WaypointMenuNavigation.ScopeType.ROOT;
		String scopeId = state != null ? state.activeId() : null;
		WaypointClipboardImportService.attachImportedToScope(manager, imported, scope, scopeId);
	}

	private static void finishClipboardImport(
			ClipboardImportBatch batch,
			Runnable applySearchFilter,
			Set<String> multiSelectedIds,
			Runnable updateActionButtons,
			Runnable rebuildList,
			Runnable requestRefresh,
			Consumer<String> showStatusToast) {
		// Saving happens before the UI updates. The multi-selection is then replaced by the ids of
		// all imported copies, so the new items end up selected.
		WaypointsClient.saveWaypoints();
		applySearchFilter.run();
		if (batch.skippedOverlapCount > 0) {
			showOverlapSkippedToast(batch.skippedOverlapCount, showStatusToast);
		}
		multiSelectedIds.clear();
		for (Waypoint waypoint : batch.imported) {
			if (waypoint != null) {
				multiSelectedIds.add(waypoint.getId());
			}
		}
		updateActionButtons.run();
		rebuildList.run();
		requestRefresh.run();
	}

	private static void showOverlapSkippedToast(int count, Consumer<String> showStatusToast) {
		showStatusToast.accept("Skipped " + count + " overlapping waypoint" + (count == 1 ? "" : "s") + ".");
	}
}
