/*
 * Copies the coordinates of the selected waypoint or the draft to the system clipboard, and pastes
 * clipboard coordinates either into the create-draft fields or onto a single selected normal
 * waypoint. Screen state reaches these static helpers only through the suppliers, consumers and
 * runnables passed in, so each method changes the screen only through those callbacks. A paste
 * method returns false when it handled nothing. It returns true once it has handled the paste,
 * even if all it did was show a refusal toast. Field writes are bracketed by
 * setSuppressFieldUpdates(true) and (false), and updateActionButtons runs afterwards.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointCoordinateClipboardParser;
import com.rennotec.client.WaypointManager;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;

final class WaypointClipboardCoordinateActions {
	private WaypointClipboardCoordinateActions() {
	}

	/**
	 * Works only with one or no selection: a multi-selection returns silently. With no selection
	 * it copies the draft position, and for a clump it passes the manager's clump average to
	 * coordinateString. A null string from coordinateString aborts without a toast, and any
	 * clipboard exception becomes a failure toast.
	 */
	static void copySelectedCoords(
			Minecraft minecraft,
			Waypoint selected,
			int multiSelectedCount,
			Supplier<BlockPos> draftPosition,
			WaypointManager manager,
			Consumer<String> showStatusToast) {
		if (minecraft == null) {
			return;
		}
		if (multiSelectedCount > 1) {
			return;
		}

		BlockPos draft = null;
		double[] selectedClumpAverage = null;
		if (selected == null) {
			draft = draftPosition.get();
			if (draft == null) {
				showStatusToast.accept("Enter coordinates first.");
				return;
			}
		} else if (selected.getType() == Waypoint.Type.CLUMP) {
			selectedClumpAverage = manager.clumpAverage(selected.getId());
		}

		String coords = com.rennotec.client.screen.WaypointClipboardActions.coordinateString(
				selected,
				draft,
				selectedClumpAverage);
		if (coords == null) {
			return;
		}
		try {
			minecraft.keyboardHandler.setClipboard(coords);
			showStatusToast.accept("Copied coords.");
		} catch (Exception e) {
			showStatusToast.accept("Clipboard copy failed.");
		}
	}

	/**
	 * Applies only while nothing is selected and all four draft fields exist and are visible;
	 * otherwise it returns false. Unreadable or unparseable clipboard text also returns false.
	 */
	static boolean pasteIntoCreateDraft(
			Minecraft minecraft,
			Waypoint selected,
			EditBox nameField,
			EditBox xField,
			EditBox yField,
			EditBox zField,
			WaypointManager manager,
			Consumer<Boolean> setSuppressFieldUpdates,
			Runnable updateActionButtons,
			Consumer<String> showStatusToast) {
		if (minecraft == null || selected != null) {
			return false;
		}
		if (nameField == null || xField == null || yField == null || zField == null) {
			return false;
		}
		if (!nameField.visible || !xField.visible || !yField.visible || !zField.visible) {
			return false;
		}

		String text;
		try {
			text = minecraft.keyboardHandler.getClipboard();
		} catch (Exception e) {
			return false;
		}

		WaypointCoordinateClipboardParser.Parsed parsed = WaypointCoordinateClipboardParser.parse(text);
		if (parsed == null) {
			return false;
		}

		BlockPos newPos = parsed.position();

		Waypoint occupied = manager.getWaypointAt(newPos);
		// A waypoint found at the spot but lacking an id does not block the paste. A real one
		// stops the paste, but the method still returns true because it reported a result.
		if (occupied != null && occupied.getId() != null) {
			showStatusToast.accept("That location already has a waypoint.");
			return true;
		}

		String nameCandidate = parsed.namePrefix();
		// An empty name prefix falls back to a default name, so the draft never gets a blank name
		// from a paste.
		if (nameCandidate.isEmpty()) {
			nameCandidate = "Pasted Waypoint";
		}

		setSuppressFieldUpdates.accept(true);
		nameField.setValue(nameCandidate);
		xField.setValue(Integer.toString(newPos.getX()));
		yField.setValue(Integer.toString(newPos.getY()));
		zField.setValue(Integer.toString(newPos.getZ()));
		setSuppressFieldUpdates.accept(false);
		updateActionButtons.run();

		showStatusToast.accept("Pasted coords.");
		return true;
	}

	/**
	 * Edits the single selected NORMAL waypoint in place from clipboard coordinates. A locked
	 * selection shows the lock tooltip text as a toast and counts as handled, returning true.
	 */
	static boolean pasteIntoSelectedNormal(
			Minecraft minecraft,
			Waypoint selected,
			int multiSelectedCount,
			BooleanSupplier isSelectedLockedIncludingContainers,
			Supplier<String> lockedEditTooltip,
			EditBox nameField,
			EditBox xField,
			EditBox yField,
			EditBox zField,
			WaypointManager manager,
			Runnable pushUndoStateForEdit,
			Runnable markDirty,
			Consumer<Boolean> setSuppressFieldUpdates,
			Runnable updateActionButtons,
			Runnable rebuildList,
			Consumer<String> showStatusToast) {
		if (minecraft == null || selected == null) {
			return false;
		}
		if (selected.getType() != Waypoint.Type.NORMAL) {
			return false;
		}
		if (multiSelectedCount > 1) {
			return false;
		}
		if (isSelectedLockedIncludingContainers.getAsBoolean()) {
			showStatusToast.accept(lockedEditTooltip.get());
			return true;
		}

		String text;
		try {
			text = minecraft.keyboardHandler.getClipboard();
		} catch (Exception e) {
			return false;
		}

		WaypointCoordinateClipboardParser.Parsed parsed = WaypointCoordinateClipboardParser.parse(text);
		if (parsed == null) {
			return false;
		}

		BlockPos newPos = parsed.position();

		Waypoint occupied = manager.getWaypointAt(newPos);
		// Pasting the selected waypoint's own current position is allowed; only a different
		// waypoint with an id at that spot blocks it.
		if (occupied != null && occupied.getId() != null && !occupied.getId().equals(selected.getId())) {
			showStatusToast.accept("That location already has a waypoint.");
			return true;
		}

		String nameCandidate = parsed.namePrefix();
		String priorName = selected.getName() != null ? selected.getName().trim() : "";
		// The name changes only when the clipboard gives a non-empty prefix that differs from the
		// trimmed current name. For example, current "  Base " and prefix "Base" give no rename.
		boolean changeName = !nameCandidate.isEmpty() && !nameCandidate.equals(priorName);
		boolean changePos = !newPos.equals(selected.getPosition());
		// Any dynamic-Y waypoint counts as changed, because the paste pins it to the exact pasted
		// Y by turning dynamic Y off and zeroing its offset.
		boolean changeDynamicY = selected.isDynamicY();

		if (changeName || changePos || changeDynamicY) {
			// The undo snapshot is taken before any setter runs, and only when something will
			// change, so an identical paste adds no undo entry.
			pushUndoStateForEdit.run();
			if (changeName) {
				selected.setName(nameCandidate);
			}
			if (changePos) {
				selected.setPosition(newPos);
			}
			if (changeDynamicY) {
				selected.setDynamicY(false);
				selected.setDynamicYOffset(0.0);
			}
			markDirty.run();
		}

		// The coordinate fields are rewritten even when nothing changed; the name field is touched
		// only on a rename, and any null field is skipped.
		setSuppressFieldUpdates.accept(true);
		if (changeName && nameField != null) {
			nameField.setValue(nameCandidate);
		}
		if (xField != null) {
			xField.setValue(Integer.toString(newPos.getX()));
		}
		if (yField != null) {
			yField.setValue(Integer.toString(newPos.getY()));
		}
		if (zField != null) {
			zField.setValue(Integer.toString(newPos.getZ()));
		}
		setSuppressFieldUpdates.accept(false);
		updateActionButtons.run();

		rebuildList.run();

		showStatusToast.accept("Pasted coords.");
		return true;
	}
}
