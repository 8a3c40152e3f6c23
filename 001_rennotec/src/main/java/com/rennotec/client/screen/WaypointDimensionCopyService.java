/*
 * Decides when a normal waypoint can move between Overworld and Nether, and carries out that move
 * as a copy. copyWaypointToConvertedDimension checks the waypoint, its locks and the world, then
 * scales the position by 8. It loads the target dimension's saved data, rejects a position that is
 * already taken, picks an unused id, builds the copy through copyWaypointWithNewId with a new
 * position and name, and saves the target data back. The source waypoint stays in its own storage.
 * Results go to an optional status consumer, and every failure returns null.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

/**
 * Side-effect helpers that write waypoints into other dimensions' storage
 * (Nether↔Overworld copy / conversion) and the pure decisions on what can be
 * converted. Operates on storage, not on the open screen.
 */
final class WaypointDimensionCopyService {

    private WaypointDimensionCopyService() {
    }

    /**
     * Only NORMAL waypoints qualify, and only when one of the current and viewed dimensions is
     * Overworld and the other is Nether; the target is then the current dimension. Example:
     * current Overworld while viewing Nether gives Overworld; viewing the End gives null. Matching
     * here is by the dimensionId string.
     */
    static DimensionOption conversionTargetForWaypoint(
            Waypoint waypoint,
            DimensionOption currentDimension,
            DimensionOption viewedDimension) {
        if (waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL) {
            return null;
        }
        if (currentDimension == viewedDimension) {
            return null;
        }
        if (isOverworld(currentDimension) && isNether(viewedDimension)) {
            return currentDimension;
        }
        if (isNether(currentDimension) && isOverworld(viewedDimension)) {
            return currentDimension;
        }
        return null;
    }

    /**
     * Null exactly when there is no target. The target is always one of the two dimensions, so
     * anything that is not Overworld is labelled Nether.
     */
    static String conversionLabelForWaypoint(
            Waypoint waypoint,
            DimensionOption currentDimension,
            DimensionOption viewedDimension) {
        DimensionOption targetDimension = conversionTargetForWaypoint(waypoint, currentDimension, viewedDimension);
        if (targetDimension == null) {
            return null;
        }
        return isOverworld(targetDimension) ? "Convert to Overworld" : "Convert to Nether";
    }

    /**
     * Unlike the context action, this targets the opposite of the menu's dimension rather than the
     * current one; any other dimension gives null.
     */
    static DimensionOption dragDropConvertTarget(DimensionOption menuDimension) {
        if (menuDimension == DimensionOption.OVERWORLD) {
            return DimensionOption.NETHER;
        }
        if (menuDimension == DimensionOption.NETHER) {
            return DimensionOption.OVERWORLD;
        }
        return null;
    }

    private static boolean isOverworld(DimensionOption dimension) {
        return dimension != null && "minecraft:overworld".equals(dimension.dimensionId);
    }

    private static boolean isNether(DimensionOption dimension) {
        return dimension != null && "minecraft:the_nether".equals(dimension.dimensionId);
    }

    /**
     * Returns the id the copy was saved under, or null after reporting why nothing was written;
     * manager must be non-null. Example: a waypoint at x=12, z=-9 sent to Overworld lands at x=96,
     * z=-72; if a normal or clump waypoint already sits on that block, nothing is saved.
     */
    static String copyWaypointToConvertedDimension(
            Waypoint waypoint,
            DimensionOption targetDimension,
            WaypointManager manager,
            String worldId,
            Consumer<String> statusSink) {
        if (waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL || targetDimension == null) {
            return null;
        }
        // A lock on the waypoint or on any enclosing container stops the copy; the message names
        // the locking container's kind when the manager reports one.
        if (manager.isLockedIncludingContainers(waypoint)) {
            Waypoint owner = manager.lockedContainerFor(waypoint);
            if (owner == null) {
                status(statusSink, "Waypoint is locked.");
            } else {
                String kind = switch (owner.getType()) {
                    case FOLDER -> "Folder";
                    case GROUP -> "Group";
                    default -> "Waypoint";
                };
                status(statusSink, kind + " is locked.");
            }
            return null;
        }
        if (worldId == null || worldId.isBlank()) {
            status(statusSink, "World is not ready.");
            return null;
        }
        // A null source position stays null through conversion and is reported here.
        BlockPos targetPos = convertWaypointPositionToDimension(waypoint.getPosition(), targetDimension);
        if (targetPos == null) {
            status(statusSink, "Could not convert waypoint.");
            return null;
        }
        WaypointStorage.DimensionKey targetKey = WaypointStorage.DimensionKey.fromId(targetDimension.dimensionId);
        WaypointStorage.LoadResult loaded = WaypointStorage.load(worldId, targetKey);
        List<Waypoint> targetWaypoints = new ArrayList<>(loaded.waypoints());
        if (hasWaypointAtPosition(targetWaypoints, targetPos)) {
            status(statusSink, "That location already has a waypoint.");
            return null;
        }
        // The source id is kept when it is free in the target; otherwise random UUIDs are drawn
        // until one is unused. A blank source id counts as free, and copyWaypointWithNewId then
        // rejects it, which gives the "Could not convert" status.
        String newId = waypoint.getId();
        if (containsWaypointId(targetWaypoints, newId)) {
            do {
                newId = UUID.randomUUID().toString();
            } while (containsWaypointId(targetWaypoints, newId));
        }
        Waypoint converted = copyWaypointForConvertedDimension(
                waypoint,
                newId,
                targetPos,
                convertedWaypointName(waypoint.getName()));
        if (converted == null) {
            status(statusSink, "Could not convert waypoint.");
            return null;
        }
        targetWaypoints.add(converted);
        // Saving writes the whole dimension, so every collection from the load is passed back as a
        // fresh copy alongside the extended list; a null nav stack stays null.
        WaypointStorage.save(
                worldId,
                targetKey,
                targetWaypoints,
                new HashMap<>(loaded.clumpsById()),
                new HashMap<>(loaded.groupsById()),
                new HashMap<>(loaded.foldersById()),
                new HashSet<>(loaded.foldedGroupIds()),
                new HashSet<>(loaded.foldedFolderIds()),
                loaded.waypointMenuNavStack() != null ? new ArrayList<>(loaded.waypointMenuNavStack()) : null);
        status(statusSink, "Copied to " + targetDimension.label + ".");
        return newId;
    }

    /**
     * With no sink, messages are dropped.
     */
    private static void status(Consumer<String> statusSink, String message) {
        if (statusSink != null) {
            statusSink.accept(message);
        }
    }

    /**
     * Returns a separate Waypoint with src's settings under newId, or null for a null src or a
     * null or blank id. Overrides are set only when src has them, so an override absent on src
     * stays absent on the copy. The delete-on-arrival override is not handled here.
     */
    static Waypoint copyWaypointWithNewId(Waypoint src, String newId) {
        if (src == null || newId == null || newId.isBlank()) {
            return null;
        }
        BlockPos pos = new BlockPos(src.getX(), src.getY(), src.getZ());
        Waypoint dst = new Waypoint(
                newId,
                pos,
                src.getName(),
                src.getColor(),
                src.getIconId(),
                src.isLocked(),
                src.getType());

        dst.setColorHsv(src.getHueDeg(), src.getSaturation(), src.getValue());
        dst.setDisplayMode(src.getDisplayMode());
        dst.setLabelType(src.getLabelType());
        dst.setIconLabelMode(src.getIconLabelMode());
        dst.setHidden(src.isHidden());
        dst.setDynamicY(src.isDynamicY());
        dst.setDynamicYOffset(src.getDynamicYOffset());
        dst.setSourcePresetId(src.getSourcePresetId());
        // Label composition and globals pass through LabelCompositions.deepCopy and
        // LabelGlobals.copy rather than being assigned straight across.
        dst.setLabelComposition(LabelCompositions.deepCopy(src.getLabelComposition()));
        dst.setLabelGlobals(LabelGlobals.copy(src.getLabelGlobals()));
        dst.setBlockModelShape(src.getBlockModelShape());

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
        // Collapse distance is copied only for GROUP waypoints.
        if (src.getType() == Waypoint.Type.GROUP && src.hasGroupCollapseDistanceOverride()) {
            dst.setGroupCollapseDistanceOverride(src.getGroupCollapseDistanceOverride());
        }
        dst.setAutoSupplyDrop(src.isAutoSupplyDrop());
        dst.setAutoPickWaypoint(src.isAutoPickWaypoint());
        dst.setDeathWaypoint(src.isDeathWaypoint());

        return dst;
    }

    /**
     * Trims the name, uses "Waypoint" for a null or blank name, and appends " (Converted)" at most
     * once: "Base" gives "Base (Converted)", and " Base (Converted) " gives "Base (Converted)".
     */
    private static String convertedWaypointName(String name) {
        String base = name != null ? name.trim() : "";
        if (base.isEmpty()) {
            base = "Waypoint";
        }
        return base.endsWith(" (Converted)") ? base : base + " (Converted)";
    }

    /**
     * Toward Overworld, x and z are multiplied by 8; toward Nether, floorDiv rounds negatives
     * down, so x=-9 gives -2 where plain division gives -1. Y is unchanged, and null inputs or any
     * other target return sourcePos as is.
     */
    private static BlockPos convertWaypointPositionToDimension(BlockPos sourcePos, DimensionOption targetDimension) {
        if (sourcePos == null || targetDimension == null) {
            return sourcePos;
        }
        if (targetDimension == DimensionOption.OVERWORLD) {
            return new BlockPos(sourcePos.getX() * 8, sourcePos.getY(), sourcePos.getZ() * 8);
        }
        if (targetDimension == DimensionOption.NETHER) {
            return new BlockPos(Math.floorDiv(sourcePos.getX(), 8), sourcePos.getY(), Math.floorDiv(sourcePos.getZ(), 8));
        }
        return sourcePos;
    }

    /**
     * Only NORMAL and CLUMP entries occupy a block here; folders, groups and null entries are
     * skipped.
     */
    private static boolean hasWaypointAtPosition(List<Waypoint> waypoints, BlockPos pos) {
        if (waypoints == null || pos == null) {
            return false;
        }
        for (Waypoint waypoint : waypoints) {
            if (waypoint == null) {
                continue;
            }
            if (waypoint.getType() != Waypoint.Type.NORMAL && waypoint.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            if (pos.equals(waypoint.getPosition())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or blank ids never match.
     */
    private static boolean containsWaypointId(List<Waypoint> waypoints, String id) {
        if (waypoints == null || id == null || id.isBlank()) {
            return false;
        }
        for (Waypoint waypoint : waypoints) {
            if (waypoint != null && id.equals(waypoint.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the converted position and name on the plain copy and carries the delete-on-arrival
     * override across, clearing it when src has none. A null position returns the plain copy with
     * src's position and name.
     */
    private static Waypoint copyWaypointForConvertedDimension(Waypoint src, String newId, BlockPos newPos, String newName) {
        Waypoint dst = copyWaypointWithNewId(src, newId);
        if (dst == null || newPos == null) {
            return dst;
        }
        dst.setPosition(newPos);
        dst.setName(newName);
        if (src.hasDeleteOnArrivalOverride()) {
            dst.setDeleteOnArrivalOverride(src.getDeleteOnArrivalOverride());
        } else {
            dst.clearDeleteOnArrivalOverride();
        }
        return dst;
    }

}
