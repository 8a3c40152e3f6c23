/*
 * Converts waypoint data between the overworld and the nether at the 8:1 horizontal scale, leaving
 * Y unchanged. projectManager builds a separate WaypointManager. In it, each waypoint is copied
 * with a projected position, each clump is rebuilt around a projected origin so that member
 * offsets survive, and group and folder records are copied with their member ids. Any other pair
 * of dimension ids is rejected: projectManager returns null and projectPosition returns its input
 * unchanged. The source manager's collections are only read.
 */
package com.rennotec.client;

import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Projects waypoint locations and relationships between the overworld and the nether. */
public final class WaypointDimensionProjectionService {
    public static final String OVERWORLD = "minecraft:overworld";
    public static final String NETHER = "minecraft:the_nether";

    private WaypointDimensionProjectionService() {
    }

    /**
     * Only the two directions between the overworld and the nether qualify, so equal ids such as
     * overworld to overworld return false.
     */
    public static boolean canProject(String sourceDimensionId, String targetDimensionId) {
        return (OVERWORLD.equals(sourceDimensionId) && NETHER.equals(targetDimensionId))
            || (NETHER.equals(sourceDimensionId) && OVERWORLD.equals(targetDimensionId));
    }

    public static WaypointManager projectManager(WaypointManager sourceManager,
                                                 String sourceDimensionId,
                                                 String targetDimensionId) {
        if (sourceManager == null || !canProject(sourceDimensionId, targetDimensionId)) {
            return null;
        }
        List<Waypoint> projectedWaypoints = new java.util.ArrayList<>();
        // Null entries in the source list are dropped, because copyWaypoint returns null for them.
        for (Waypoint waypoint : sourceManager.getInternal()) {
            Waypoint copy = copyWaypoint(
                waypoint,
                projectPosition(waypoint != null ? waypoint.getPosition() : null, sourceDimensionId, targetDimensionId)
            );
            if (copy != null) {
                projectedWaypoints.add(copy);
            }
        }
        Map<String, ClumpData> projectedClumps = new HashMap<>();
        // Clump entries with a null key or value are skipped; each kept clump uses the waypoint
        // with the same id as its origin when the source manager has one.
        for (Map.Entry<String, ClumpData> entry : sourceManager.getClumpsByIdInternal().entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            Waypoint clumpWaypoint = sourceManager.getById(entry.getKey());
            projectedClumps.put(entry.getKey(), projectClumpData(
                entry.getValue(),
                clumpWaypoint,
                sourceDimensionId,
                targetDimensionId
            ));
        }
        // The result is a new manager filled by one replaceAll call with the projected waypoints,
        // the projected clumps and the copied group and folder maps.
        WaypointManager projected = new WaypointManager();
        projected.replaceAll(
            projectedWaypoints,
            projectedClumps,
            copyGroups(sourceManager.getGroupsByIdInternal()),
            copyFolders(sourceManager.getFoldersByIdInternal())
        );
        return projected;
    }

    public static BlockPos projectPosition(BlockPos sourcePos,
                                           String sourceDimensionId,
                                           String targetDimensionId) {
        if (sourcePos == null || !canProject(sourceDimensionId, targetDimensionId)) {
            return sourcePos;
        }
        // Overworld to nether divides X and Z by 8 with floor division, so negative values round
        // down: X 15 gives 1, while X -1 gives -1, not 0.
        if (OVERWORLD.equals(sourceDimensionId) && NETHER.equals(targetDimensionId)) {
            return new BlockPos(
                Math.floorDiv(sourcePos.getX(), 8),
                sourcePos.getY(),
                Math.floorDiv(sourcePos.getZ(), 8)
            );
        }
        // Nether to overworld multiplies by 8 and saturates at the int limits instead of wrapping;
        // for example, X 300000000 gives 2147483647.
        return new BlockPos(
            saturatingMultiplyByEight(sourcePos.getX()),
            sourcePos.getY(),
            saturatingMultiplyByEight(sourcePos.getZ())
        );
    }

    /**
     * Keeps a clump member's offset from the origin marker stable while moving
     * the whole clump across dimensions; projecting every member independently
     * would collapse that offset once coordinates are quantized into the nether.
     */
    static BlockPos projectClumpMemberPosition(BlockPos sourceOrigin,
                                               BlockPos projectedOrigin,
                                               BlockPos sourceMemberPos) {
        // If any of the three positions is missing, the member's own position comes back
        // unprojected.
        if (sourceOrigin == null || projectedOrigin == null || sourceMemberPos == null) {
            return sourceMemberPos;
        }
        // Worked example: origin (16,64,16) projects to (2,64,2), so a member at (19,64,16) with
        // offset (3,0,0) lands at (5,64,2), whereas projecting it alone would also give (2,64,2).
        int dx = sourceMemberPos.getX() - sourceOrigin.getX();
        int dy = sourceMemberPos.getY() - sourceOrigin.getY();
        int dz = sourceMemberPos.getZ() - sourceOrigin.getZ();
        return new BlockPos(
            projectedOrigin.getX() + dx,
            projectedOrigin.getY() + dy,
            projectedOrigin.getZ() + dz
        );
    }

    private static int saturatingMultiplyByEight(int value) {
        // The product is formed as a long so that it cannot overflow before it is compared with
        // the int range.
        long scaled = value * 8L;
        if (scaled > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (scaled < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) scaled;
    }

    private static Waypoint copyWaypoint(Waypoint src, BlockPos projectedPos) {
        if (src == null) {
            return null;
        }
        // A null projected position falls back to the source position.
        BlockPos safePos = projectedPos != null ? projectedPos : src.getPosition();
        // Identity fields go through the constructor, and the remaining state is set through
        // setters below; the label composition and globals pass through LabelCompositions.deepCopy
        // and LabelGlobals.copy.
        Waypoint dst = new Waypoint(
            src.getId(),
            safePos,
            src.getName(),
            src.getColor(),
            src.getIconId(),
            src.isLocked(),
            src.getType()
        );
        dst.setColorHsv(src.getHueDeg(), src.getSaturation(), src.getValue());
        dst.setDisplayMode(src.getDisplayMode());
        dst.setLabelType(src.getLabelType());
        dst.setIconLabelMode(src.getIconLabelMode());
        dst.setHidden(src.isHidden());
        dst.setSourcePresetId(src.getSourcePresetId());
        dst.setLabelComposition(LabelCompositions.deepCopy(src.getLabelComposition()));
        dst.setLabelGlobals(LabelGlobals.copy(src.getLabelGlobals()));
        dst.setBlockModelShape(src.getBlockModelShape());
        // Each override is copied only when the source reports having one, so unset overrides stay
        // unset on the copy.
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
            dst.setLabelFadeRangeOverride(
                src.getLabelFadeStartBlocksOverride(),
                src.getLabelFadeEndBlocksOverride()
            );
        }
        // The group collapse distance is carried over only for GROUP entries.
        if (src.getType() == Waypoint.Type.GROUP
                && src.hasGroupCollapseDistanceOverride()) {
            dst.setGroupCollapseDistanceOverride(src.getGroupCollapseDistanceOverride());
        }
        if (src.hasDeleteOnArrivalOverride()) {
            dst.setDeleteOnArrivalOverride(src.getDeleteOnArrivalOverride());
        }
        // Only a true pending flag is copied; otherwise the copy keeps its constructor state.
        if (src.hasPendingBlockIconResolution()) {
            dst.setPendingBlockIconResolution(true);
        }
        dst.setAutoSupplyDrop(src.isAutoSupplyDrop());
        dst.setAutoPickWaypoint(src.isAutoPickWaypoint());
        dst.setDeathWaypoint(src.isDeathWaypoint());
        return dst;
    }

    private static ClumpData projectClumpData(ClumpData source,
                                              Waypoint clumpWaypoint,
                                              String sourceDimensionId,
                                              String targetDimensionId) {
        // The new record keeps the source id and open state; members are added through putMember
        // with shifted positions and their other fields unchanged.
        ClumpData projected = new ClumpData(source.getId());
        projected.setOpen(source.isOpen());
        // Without a clump waypoint, the first member with a position, in the map's iteration
        // order, serves as origin; if there is none, the origin stays null and every member keeps
        // its source position.
        BlockPos sourceOrigin = clumpWaypoint != null
            ? clumpWaypoint.getPosition()
            : firstMemberPos(source);
        BlockPos projectedOrigin = projectPosition(sourceOrigin, sourceDimensionId, targetDimensionId);
        for (ClumpData.Member member : source.getMembersByPos().values()) {
            if (member == null || member.pos() == null) {
                continue;
            }
            BlockPos memberPos = projectClumpMemberPosition(sourceOrigin, projectedOrigin, member.pos());
            projected.putMember(new ClumpData.Member(
                memberPos,
                member.name(),
                member.color(),
                member.iconId(),
                member.blockModelShape()
            ));
        }
        return projected;
    }

    private static BlockPos firstMemberPos(ClumpData source) {
        if (source == null) {
            return null;
        }
        for (ClumpData.Member member : source.getMembersByPos().values()) {
            if (member != null && member.pos() != null) {
                return member.pos();
            }
        }
        return null;
    }

    /**
     * Groups and folders hold member ids rather than positions, so each one is rebuilt as a new
     * object with the same id and member ids, and entries with a null key or value are skipped.
     */
    private static Map<String, GroupData> copyGroups(Map<String, GroupData> source) {
        Map<String, GroupData> copy = new HashMap<>();
        for (Map.Entry<String, GroupData> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            GroupData group = new GroupData(entry.getValue().getId());
            for (String memberId : entry.getValue().getMemberIds()) {
                group.addMember(memberId);
            }
            copy.put(entry.getKey(), group);
        }
        return copy;
    }

    /**
     * This is the same copy as copyGroups, applied to folder records.
     */
    private static Map<String, FolderData> copyFolders(Map<String, FolderData> source) {
        Map<String, FolderData> copy = new HashMap<>();
        for (Map.Entry<String, FolderData> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            FolderData folder = new FolderData(entry.getValue().getId());
            for (String memberId : entry.getValue().getMemberIds()) {
                folder.addMember(memberId);
            }
            copy.put(entry.getKey(), folder);
        }
        return copy;
    }
}
