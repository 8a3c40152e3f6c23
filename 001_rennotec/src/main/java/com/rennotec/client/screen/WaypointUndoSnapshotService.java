/*
 * Builds an UndoState from the waypoint manager's live data plus the screen's selection, scroll
 * offsets and search text. Each waypoint, clump, group and folder is rebuilt as a new object, so
 * later edits to the manager cannot reach into a stored snapshot. The private copy helpers are the
 * only places that decide which properties survive an undo. A property added to Waypoint or
 * ClumpData and not copied here is lost when that snapshot is restored.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ClumpData;
import com.rennotec.client.FolderData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointDataRevision;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

final class WaypointUndoSnapshotService {
    private WaypointUndoSnapshotService() {
    }

    static UndoState capture(
            WaypointManager manager,
            String selectedId,
            Set<String> multiSelectedIds,
            double listScroll,
            double detailsScroll,
            String searchText) {
        // Iterates the manager's internal list in its order and keeps that order. copyWaypoint
        // returns null only for a null entry, so null entries are dropped.
        List<Waypoint> waypoints = new ArrayList<>();
        for (Waypoint wp : manager.getInternal()) {
            Waypoint copy = copyWaypoint(wp);
            if (copy != null) {
                waypoints.add(copy);
            }
        }
        Map<String, ClumpData> clumps = new HashMap<>();
        for (Map.Entry<String, ClumpData> e : manager.getClumpsByIdInternal().entrySet()) {
            // Entries with a null key or a null value are skipped rather than copied, so a
            // snapshot never holds null map entries.
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            clumps.put(e.getKey(), copyClumpData(e.getValue()));
        }
        Map<String, GroupData> groups = new HashMap<>();
        for (Map.Entry<String, GroupData> e : manager.getGroupsByIdInternal().entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            groups.put(e.getKey(), copyGroupData(e.getValue()));
        }
        Map<String, FolderData> folders = new HashMap<>();
        for (Map.Entry<String, FolderData> e : manager.getFoldersByIdInternal().entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            folders.put(e.getKey(), copyFolderData(e.getValue()));
        }
        // Records the external data revision together with the data. The multi-selection is copied
        // into a new set, so later selection changes on the screen do not alter this state.
        return new UndoState(
                waypoints,
                clumps,
                groups,
                folders,
                WaypointDataRevision.externalRevision(),
                selectedId,
                new HashSet<>(multiSelectedIds),
                listScroll,
                detailsScroll,
                searchText);
    }

    /**
     * Rebuilds a Waypoint through its constructor and setters instead of sharing the source
     * object. Label composition and label globals go through their own copy helpers, so nested
     * label data is not shared either.
     */
    private static Waypoint copyWaypoint(Waypoint src) {
        if (src == null) {
            return null;
        }
        // A new BlockPos is built from the coordinates, so the copy never holds the source's
        // position object.
        BlockPos pos = new BlockPos(src.getX(), src.getY(), src.getZ());
        Waypoint dst = new Waypoint(src.getId(), pos, src.getName(), src.getColor(), src.getIconId(), src.isLocked(), src.getType());
        dst.setColorHsv(src.getHueDeg(), src.getSaturation(), src.getValue());
        dst.setDisplayMode(src.getDisplayMode());
        dst.setLabelType(src.getLabelType());
        dst.setIconLabelMode(src.getIconLabelMode());
        dst.setHidden(src.isHidden());
        dst.setDynamicY(src.isDynamicY());
        dst.setDynamicYOffset(src.getDynamicYOffset());
        dst.setFolderNavigationKeybind(src.getFolderNavigationKeybind());
        dst.setSourcePresetId(src.getSourcePresetId());
        dst.setLabelComposition(LabelCompositions.deepCopy(src.getLabelComposition()));
        dst.setLabelGlobals(LabelGlobals.copy(src.getLabelGlobals()));
        dst.setBlockModelShape(src.getBlockModelShape());
        // Each override is copied only when the source has one. An unset override therefore stays
        // unset on the copy instead of being fixed to whatever value the getter reports.
        if (src.hasOutlineOpacityPercentOverride()) {
            dst.setOutlineOpacityPercentOverride(src.getOutlineOpacityPercentOverride());
        }
        if (src.hasFillOpacityPercentOverride()) {
            dst.setFillOpacityPercentOverride(src.getFillOpacityPercentOverride());
        }
        if (src.hasOutlineThicknessOverride()) {
            dst.setOutlineThicknessOverride(src.getOutlineThicknessOverride());
        }
        if (src.hasIconScaleOverride()) {
            dst.setIconScaleOverride(src.getIconScaleOverride());
        }
        if (src.hasShowDistanceOverride()) {
            dst.setShowDistanceOverride(src.getShowDistanceOverride());
        }
        if (src.hasRenderThroughWallsOverride()) {
            dst.setRenderThroughWallsOverride(src.getRenderThroughWallsOverride());
        }
        if (src.hasLabelFadeRangeOverride()) {
            dst.setLabelFadeRangeOverride(src.getLabelFadeStartBlocksOverride(), src.getLabelFadeEndBlocksOverride());
        }
        dst.setAutoSupplyDrop(src.isAutoSupplyDrop());
        dst.setAutoPickWaypoint(src.isAutoPickWaypoint());
        dst.setDeathWaypoint(src.isDeathWaypoint());
        return dst;
    }

    /**
     * Copies the storage baseline and the open flag, then re-adds each member with a newly built
     * position.
     */
    private static ClumpData copyClumpData(ClumpData src) {
        ClumpData dst = new ClumpData(src.getId());
        dst.copyStorageBaselineFrom(src);
        dst.setOpen(src.isOpen());
        for (ClumpData.Member m : src.getMembersByPos().values()) {
            // Members with no position are skipped, since a position is needed to rebuild them.
            if (m == null || m.pos() == null) {
                continue;
            }
            BlockPos pos = new BlockPos(m.pos().getX(), m.pos().getY(), m.pos().getZ());
            dst.putMember(new ClumpData.Member(pos, m.name(), m.color(), m.iconId(), m.blockModelShape()));
        }
        return dst;
    }

    /**
     * Groups and folders hold only member ids. Re-adding each id in iteration order is enough to
     * copy them.
     */
    private static GroupData copyGroupData(GroupData src) {
        GroupData dst = new GroupData(src.getId());
        for (String id : src.getMemberIds()) {
            dst.addMember(id);
        }
        return dst;
    }

    private static FolderData copyFolderData(FolderData src) {
        FolderData dst = new FolderData(src.getId());
        for (String id : src.getMemberIds()) {
            dst.addMember(id);
        }
        return dst;
    }
}
