/*
 * Builds the import batch from a parsed clipboard and updates the manager around an import.
 * prepareClipboardImport first gives every accepted source a fresh random UUID, skipping NORMAL
 * and CLUMP entries whose type and coordinates repeat a key already taken, and then copies the
 * accepted waypoints. copyClipboardContainerData then rebuilds clump, group and folder data with
 * member ids remapped through the same idMap. Afterwards, groups and folders are stripped out of
 * group member lists. attachImportedToScope and removePendingCutSources act on the manager after
 * the batch has been applied.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ClumpData;
import com.rennotec.client.FolderData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointClipboard;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

final class WaypointClipboardImportService {
	private WaypointClipboardImportService() {
	}

	/**
	 * The order is required: idMap must be complete before container data is copied, because
	 * member ids are translated through it, and nesting is pruned last, on the finished groups.
	 */
	static ClipboardImportBatch prepareBatch(WaypointClipboard.Parsed parsed, WaypointManager manager) {
		ClipboardImportBatch batch = prepareClipboardImport(parsed, manager);
		copyClipboardContainerData(parsed, batch);
		removeUnsupportedNestedContainers(batch);
		return batch;
	}

	/**
	 * Resolves the target from the scope. A folder scope targets that folder. A group scope
	 * targets that group and the folder holding it. An item scope targets the item's group and
	 * that group's folder, or, for an ungrouped item, the item's own folder. An id whose waypoint
	 * has the wrong type is dropped as a target.
	 */
	static void attachImportedToScope(
			WaypointManager manager,
			List<Waypoint> imported,
			WaypointMenuNavigation.ScopeType scope,
			String scopeId) {
		if (manager == null || imported == null || imported.isEmpty()) {
			return;
		}
		String targetGroupId = null;
		String targetFolderId = null;
		if (scope == WaypointMenuNavigation.ScopeType.FOLDER) {
			targetFolderId = scopeId;
		} else if (scope == WaypointMenuNavigation.ScopeType.GROUP) {
			targetGroupId = scopeId;
			targetFolderId = targetGroupId != null ? manager.getFolderIdForWaypoint(targetGroupId) : null;
		} else if (scope == WaypointMenuNavigation.ScopeType.ITEM && scopeId != null) {
			targetGroupId = manager.getGroupIdForWaypoint(scopeId);
			targetFolderId = targetGroupId != null
					? manager.getFolderIdForWaypoint(targetGroupId)
					: manager.getFolderIdForWaypoint(scopeId);
		}
		Waypoint targetGroup = targetGroupId != null ? manager.getById(targetGroupId) : null;
		if (targetGroup != null && targetGroup.getType() != Waypoint.Type.GROUP) {
			targetGroup = null;
		}
		Waypoint targetFolder = targetFolderId != null ? manager.getById(targetFolderId) : null;
		if (targetFolder != null && targetFolder.getType() != Waypoint.Type.FOLDER) {
			targetFolder = null;
		}

		if (targetGroup != null) {
			for (Waypoint waypoint : imported) {
				if (waypoint == null) {
					continue;
				}
				// Only NORMAL and CLUMP items join the group, and items already grouped, for
				// example through copied group data, keep their group.
				if (waypoint.getType() != Waypoint.Type.NORMAL && waypoint.getType() != Waypoint.Type.CLUMP) {
					continue;
				}
				if (manager.getGroupIdForWaypoint(waypoint.getId()) != null) {
					continue;
				}
				manager.addMemberToGroup(targetGroup, waypoint);
			}
		}
		if (targetFolder != null) {
			for (Waypoint waypoint : imported) {
				if (waypoint == null) {
					continue;
				}
				// Runs after the group pass, so items just placed in targetGroup are left out
				// here; groups and ungrouped items not yet in a folder are added.
				if (waypoint.getType() != Waypoint.Type.GROUP && manager.getGroupIdForWaypoint(waypoint.getId()) != null) {
					continue;
				}
				if (manager.getFolderIdForWaypoint(waypoint.getId()) != null) {
					continue;
				}
				manager.addMemberToFolder(targetFolder, waypoint);
			}
		}
	}

	/**
	 * Returns true whenever a cut was applied with a non-empty id set, even if none of those ids
	 * still exist in the manager.
	 */
	static boolean removePendingCutSources(
			WaypointManager manager,
			boolean applyCut,
			String pendingCutClipboard,
			Set<String> pendingCutIds) {
		if (applyCut && pendingCutClipboard != null && pendingCutIds != null && !pendingCutIds.isEmpty()) {
			for (String id : pendingCutIds) {
				Waypoint toRemove = manager != null ? manager.getById(id) : null;
				if (toRemove != null) {
					manager.removeWaypoint(toRemove);
				}
			}
			return true;
		}
		return false;
	}

	private static ClipboardImportBatch prepareClipboardImport(WaypointClipboard.Parsed parsed, WaypointManager manager) {
		ClipboardImportBatch batch = new ClipboardImportBatch(manager);
		// Overlap keys are seeded from the batch's own waypoint list, so pasted entries are
		// checked against those as well as against each other.
		Set<String> occupiedKeys = occupiedClipboardPositionKeys(batch.newWaypoints);

		for (Waypoint source : parsed.waypoints()) {
			if (source == null || source.getId() == null) {
				continue;
			}
			if (isPositionedWaypoint(source)) {
				String posKey = clipboardPositionKey(source);
				// Set.add returns false for a repeated key. For example, two NORMAL entries at 10,
				// 64, -5 give one import and skippedOverlapCount 1. Groups and folders are never
				// position-checked.
				if (!occupiedKeys.add(posKey)) {
					batch.skippedOverlapCount++;
					continue;
				}
			}
			// Sources left without a mapping are skipped in the copy pass below, and their ids
			// vanish from any copied member lists.
			batch.idMap.put(source.getId(), UUID.randomUUID().toString());
		}

		for (Waypoint source : parsed.waypoints()) {
			if (source == null || source.getId() == null) {
				continue;
			}
			String newId = batch.idMap.get(source.getId());
			Waypoint copy = newId != null ? WaypointDimensionCopyService.copyWaypointWithNewId(source, newId) : null;
			if (copy == null) {
				continue;
			}
			batch.newWaypointById.put(newId, copy);
			batch.imported.add(copy);
			batch.newWaypoints.add(copy);
		}
		return batch;
	}

	private static Set<String> occupiedClipboardPositionKeys(List<Waypoint> waypoints) {
		Set<String> keys = new HashSet<>();
		for (Waypoint waypoint : waypoints) {
			if (isPositionedWaypoint(waypoint)) {
				keys.add(clipboardPositionKey(waypoint));
			}
		}
		return keys;
	}

	private static boolean isPositionedWaypoint(Waypoint waypoint) {
		return waypoint != null && (waypoint.getType() == Waypoint.Type.NORMAL || waypoint.getType() == Waypoint.Type.CLUMP);
	}

	private static String clipboardPositionKey(Waypoint waypoint) {
		// The type is part of the key, so a NORMAL and a CLUMP at the same coordinates do not
		// count as overlapping.
		return waypoint.getType() + "|" + waypoint.getX() + "|" + waypoint.getY() + "|" + waypoint.getZ();
	}

	private static void copyClipboardContainerData(WaypointClipboard.Parsed parsed, ClipboardImportBatch batch) {
		for (Waypoint source : parsed.waypoints()) {
			if (source == null || source.getId() == null) {
				continue;
			}
			String newId = batch.idMap.get(source.getId());
			if (newId == null) {
				continue;
			}
			// NORMAL waypoints carry no container data, so they fall through with nothing to copy.
			switch (source.getType()) {
				case CLUMP -> copyClipboardClump(parsed, batch, source, newId);
				case GROUP -> batch.newGroups.put(newId, copyClipboardGroup(parsed, batch.idMap, source, newId));
				case FOLDER -> batch.newFolders.put(newId, copyClipboardFolder(parsed, batch.idMap, source, newId));
				default -> {
				}
			}
		}
	}

	private static void copyClipboardClump(WaypointClipboard.Parsed parsed, ClipboardImportBatch batch, Waypoint source, String newId) {
		// A clump without parsed data becomes an open, empty clump. Otherwise its open flag and
		// every member with a position are copied into new BlockPos values.
		ClumpData sourceClump = parsed.clumpsById() != null ? parsed.clumpsById().get(source.getId()) : null;
		ClumpData copy = new ClumpData(newId);
		if (sourceClump == null) {
			copy.setOpen(true);
		} else {
			copy.setOpen(sourceClump.isOpen());
			for (ClumpData.Member member : sourceClump.getMembersByPos().values()) {
				if (member == null || member.pos() == null) {
					continue;
				}
				BlockPos position = new BlockPos(member.pos().getX(), member.pos().getY(), member.pos().getZ());
				copy.putMember(new ClumpData.Member(position, member.name(), member.color(), member.iconId(), member.blockModelShape()));
			}
		}
		Waypoint copiedWaypoint = batch.newWaypointById.get(newId);
		if (copiedWaypoint != null) {
			// The copied waypoint's color and icon are applied to the whole clump after the
			// members are copied, replacing the members' own values.
			copy.setAllColor(copiedWaypoint.getColor());
			copy.setAllIcon(copiedWaypoint.getIconId());
		}
		batch.newClumps.put(newId, copy);
	}

	private static GroupData copyClipboardGroup(
			WaypointClipboard.Parsed parsed,
			Map<String, String> idMap,
			Waypoint source,
			String newId) {
		GroupData copy = new GroupData(newId);
		GroupData sourceGroup = parsed.groupsById() != null ? parsed.groupsById().get(source.getId()) : null;
		copyMappedMembers(sourceGroup != null ? sourceGroup.getMemberIds() : List.of(), idMap, copy::addMember);
		return copy;
	}

	private static FolderData copyClipboardFolder(
			WaypointClipboard.Parsed parsed,
			Map<String, String> idMap,
			Waypoint source,
			String newId) {
		FolderData copy = new FolderData(newId);
		FolderData sourceFolder = parsed.foldersById() != null ? parsed.foldersById().get(source.getId()) : null;
		copyMappedMembers(sourceFolder != null ? sourceFolder.getMemberIds() : List.of(), idMap, copy::addMember);
		return copy;
	}

	/**
	 * A source member with no mapping, because it was skipped or absent from the clipboard, is
	 * dropped. The predicate's result is ignored.
	 */
	private static void copyMappedMembers(
			List<String> sourceIds,
			Map<String, String> idMap,
			Predicate<String> addMember) {
		for (String sourceId : sourceIds) {
			String mapped = sourceId != null ? idMap.get(sourceId) : null;
			if (mapped != null && !mapped.isBlank()) {
				addMember.test(mapped);
			}
		}
	}

	/**
	 * Only groups are pruned: a group keeps just non-container members, while folders may still
	 * hold groups. The loop walks a copy of the member list because removeMember changes it.
	 */
	private static void removeUnsupportedNestedContainers(ClipboardImportBatch batch) {
		for (GroupData group : batch.newGroups.values()) {
			if (group == null) {
				continue;
			}
			for (String memberId : new ArrayList<>(group.getMemberIds())) {
				Waypoint member = batch.newWaypointById.get(memberId);
				if (member != null && (member.getType() == Waypoint.Type.GROUP || member.getType() == Waypoint.Type.FOLDER)) {
					group.removeMember(memberId);
				}
			}
		}
	}
}
