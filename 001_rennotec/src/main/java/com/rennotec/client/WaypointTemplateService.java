/*
 * Turns a waypoint group into a reusable template stored relative to an anchor block and facing,
 * and rebuilds that group at another anchor with its layout rotated by quarter turns. capture
 * reads the group, its members and any clump blocks from the WaypointManager, turns absolute
 * positions into anchor offsets, copies style and label settings, and passes the result to
 * WaypointTemplates.addTemplate. apply works out the quarter-turn delta between the stored and
 * requested facing, rejects placements that overlap themselves or occupied blocks, then creates a
 * container and every member through the manager. Both directions share only the manager and the
 * default icon id set at construction.
 */
package com.rennotec.client;

import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class WaypointTemplateService {
    /**
     * Source of group, waypoint and clump data during capture, and the factory and registry for
     * everything apply creates.
     */
    private final WaypointManager manager;
    /**
     * Fallback icon for the container and for clump blocks whose template icon is null or blank.
     */
    private final String defaultIconId;

    public WaypointTemplateService(WaypointManager manager, String defaultIconId) {
        this.manager = manager;
        this.defaultIconId = defaultIconId;
    }

    /**
     * Returns whatever WaypointTemplates.addTemplate returns, or null when the waypoint is not a
     * GROUP, the anchor or facing is missing, the group has no data or no members, or every member
     * is filtered out.
     */
    public String capture(
            Waypoint group,
            String desiredNameRaw,
            BlockPos anchorPos,
            WaypointTemplates.Facing facing
    ) {
        if (group == null || group.getType() != Waypoint.Type.GROUP) return null;
        if (anchorPos == null || facing == null) return null;

        GroupData data = manager.getGroupData(group.getId());
        if (data == null || data.size() <= 0) return null;

        WaypointTemplates.Template t = new WaypointTemplates.Template();
        String desired = desiredNameRaw != null ? desiredNameRaw.trim() : "";
        // A trimmed, non-blank requested name wins; otherwise the group name loses any "(digits)"
        // suffix, so "Mine (2)" becomes "Mine", and an empty result falls back to "Group".
        if (!desired.isEmpty()) {
            t.name = desired;
        } else {
            String baseName = group.getName() != null ? group.getName().trim() : "";
            baseName = stripTrailingCountSuffix(baseName);
            t.name = baseName.isEmpty() ? "Group" : baseName;
        }

        WaypointTemplates.Anchor anchor = new WaypointTemplates.Anchor();
        anchor.x = anchorPos.getX();
        anchor.y = anchorPos.getY();
        anchor.z = anchorPos.getZ();
        anchor.facing = facing;
        t.anchor = anchor;

        WaypointTemplates.Group g = new WaypointTemplates.Group();
        // The mask drops the top alpha byte and keeps only RGB, so 0xFF3366CC is stored as
        // 0x3366CC.
        g.colorRgb = group.getColor() & 0x00FFFFFF;
        g.hueDeg = group.getHueDeg();
        g.saturation = group.getSaturation();
        g.value = group.getValue();
        g.iconId = group.getIconId();
        // The collapsed icon reuses the group icon, and collapsed is always stored as true
        // whatever the group's current state.
        g.collapsedIconId = group.getIconId();
        g.collapsed = true;
        g.displayMode = group.getDisplayMode();
        g.labelType = group.getLabelType();
        g.iconLabelMode = group.getIconLabelMode();
        g.locked = group.isLocked();
        // Each override is written only when present, so an absent one stays unset in the template
        // and apply's null checks skip it.
        if (group.hasRenderThroughWallsOverride()) g.renderThroughWallsOverride = group.getRenderThroughWallsOverride();
        if (group.hasOutlineOpacityPercentOverride()) g.outlineOpacityPercentOverride = group.getOutlineOpacityPercentOverride();
        if (group.hasFillOpacityPercentOverride()) g.fillOpacityPercentOverride = group.getFillOpacityPercentOverride();
        if (group.hasOutlineThicknessOverride()) g.outlineThicknessOverride = group.getOutlineThicknessOverride();
        if (group.hasIconScaleOverride()) g.iconScaleOverride = group.getIconScaleOverride();
        if (group.hasShowDistanceOverride()) g.showDistanceOverride = group.getShowDistanceOverride();
        // Fade start and end are stored as a pair because apply only restores the range when both
        // are non-null.
        if (group.hasLabelFadeRangeOverride()) {
            g.labelFadeStartBlocksOverride = group.getLabelFadeStartBlocksOverride();
            g.labelFadeEndBlocksOverride = group.getLabelFadeEndBlocksOverride();
        }
        g.sourcePresetId = group.getSourcePresetId();
        g.labelComposition = LabelCompositions.deepCopy(group.getLabelComposition());
        g.labelGlobals = LabelGlobals.copy(group.getLabelGlobals());
        g.pendingBlockIconResolution = group.hasPendingBlockIconResolution();
        t.group = g;

        List<WaypointTemplates.Member> members = new ArrayList<>();
        // Ids the manager no longer knows and nested groups are skipped, so only non-group
        // waypoints enter the template.
        for (String memberId : data.getMemberIds()) {
            Waypoint wp = manager.getById(memberId);
            if (wp == null) continue;
            if (wp.getType() == Waypoint.Type.GROUP) continue;

            BlockPos p = wp.getPosition();
            WaypointTemplates.Member m = new WaypointTemplates.Member();
            // Offsets are relative to the anchor: a member at (105, 64, -20) with anchor (100, 64,
            // -25) is stored as (5, 0, 5).
            m.dx = p.getX() - anchorPos.getX();
            m.dy = p.getY() - anchorPos.getY();
            m.dz = p.getZ() - anchorPos.getZ();
            m.type = wp.getType();
            m.name = wp.getName();
            m.colorRgb = wp.getColor() & 0x00FFFFFF;
            m.hueDeg = wp.getHueDeg();
            m.saturation = wp.getSaturation();
            m.value = wp.getValue();
            m.iconId = wp.getIconId();
            m.displayMode = wp.getDisplayMode();
            m.labelType = wp.getLabelType();
            m.iconLabelMode = wp.getIconLabelMode();
            m.locked = wp.isLocked();
            if (wp.hasRenderThroughWallsOverride()) m.renderThroughWallsOverride = wp.getRenderThroughWallsOverride();
            if (wp.hasOutlineOpacityPercentOverride()) m.outlineOpacityPercentOverride = wp.getOutlineOpacityPercentOverride();
            if (wp.hasFillOpacityPercentOverride()) m.fillOpacityPercentOverride = wp.getFillOpacityPercentOverride();
            if (wp.hasOutlineThicknessOverride()) m.outlineThicknessOverride = wp.getOutlineThicknessOverride();
            if (wp.hasIconScaleOverride()) m.iconScaleOverride = wp.getIconScaleOverride();
            if (wp.hasShowDistanceOverride()) m.showDistanceOverride = wp.getShowDistanceOverride();
            if (wp.hasLabelFadeRangeOverride()) {
                m.labelFadeStartBlocksOverride = wp.getLabelFadeStartBlocksOverride();
                m.labelFadeEndBlocksOverride = wp.getLabelFadeEndBlocksOverride();
            }
            m.sourcePresetId = wp.getSourcePresetId();
            m.labelComposition = LabelCompositions.deepCopy(wp.getLabelComposition());
            m.labelGlobals = LabelGlobals.copy(wp.getLabelGlobals());
            m.pendingBlockIconResolution = wp.hasPendingBlockIconResolution();
            // The shape comes from captureCurrentOrStoredShapeData, given the member's position
            // and its stored shape.
            m.blockModelShape = BlockModelHighlightGeometry.captureCurrentOrStoredShapeData(
                    p,
                    wp.getBlockModelShape()
            );

            // Clump blocks are stored as offsets from the template anchor, not from the clump's
            // own position, so apply can rotate them with the same turns as the members.
            if (wp.getType() == Waypoint.Type.CLUMP) {
                ClumpData cd = manager.getClumpData(wp.getId());
                if (cd != null) {
                    m.clumpOpen = cd.isOpen();
                    m.clumpMembers = new ArrayList<>();
                    for (ClumpData.Member cm : cd.getMembersByPos().values()) {
                        // Clump entries that are null or have no position are dropped.
                        if (cm == null || cm.pos() == null) continue;
                        WaypointTemplates.ClumpMember ctm = new WaypointTemplates.ClumpMember();
                        ctm.dx = cm.pos().getX() - anchorPos.getX();
                        ctm.dy = cm.pos().getY() - anchorPos.getY();
                        ctm.dz = cm.pos().getZ() - anchorPos.getZ();
                        ctm.name = cm.name();
                        ctm.colorRgb = cm.color() & 0x00FFFFFF;
                        ctm.iconId = cm.iconId();
                        ctm.blockModelShape = BlockModelHighlightGeometry.captureCurrentOrStoredShapeData(
                                cm.pos(),
                                cm.blockModelShape()
                        );
                        m.clumpMembers.add(ctm);
                    }
                }
            }

            members.add(m);
        }
        t.members = members;
        // If every member was skipped, nothing is registered and null is returned.
        if (t.members.isEmpty()) return null;

        return WaypointTemplates.addTemplate(t);
    }

    /**
     * Returns false without creating anything when required fields are missing or the placement
     * collides; the collision check runs before the container is made, so a rejected apply leaves
     * the manager unchanged.
     */
    public boolean apply(
            WaypointTemplates.Template template,
            BlockPos applyAnchorPos,
            WaypointTemplates.Facing applyFacing
    ) {
        if (template == null) return false;
        if (template.anchor == null || template.group == null) return false;
        if (template.members == null) return false;
        if (applyAnchorPos == null || applyFacing == null) return false;

        // The quarter-turn count drives both the offset rotation and the shape rotation for every
        // member and clump block.
        int turns = WaypointTemplates.rotationDeltaQuarterTurns(template.anchor.facing, applyFacing);
        if (hasTemplatePlacementCollision(template, applyAnchorPos, turns)) return false;

        // With this flag false, the container is a group anchored at applyAnchorPos and members
        // are added through addMemberToGroup.
        boolean applyAsFolder = false;
        Waypoint container = createTemplateContainer(template, applyAnchorPos, applyAsFolder);
        for (WaypointTemplates.Member member : template.members) {
            applyTemplateMember(container, applyAsFolder, member, applyAnchorPos, turns);
        }

        return true;
    }

    /**
     * The name is made unique through uniqueGroupNameForApply before the container is created,
     * then the stored group style is applied to it.
     */
    private Waypoint createTemplateContainer(
            WaypointTemplates.Template template,
            BlockPos applyAnchorPos,
            boolean applyAsFolder
    ) {
        String groupName = WaypointTemplates.uniqueGroupNameForApply(manager, template.name);
        WaypointTemplates.Group group = template.group;
        Waypoint container = applyAsFolder
                ? manager.createEmptyFolder(groupName, group.colorRgb)
                : manager.createEmptyGroup(groupName, applyAnchorPos, group.colorRgb);
        applyTemplateGroupStyle(container, group);
        return container;
    }

    private void applyTemplateGroupStyle(Waypoint container, WaypointTemplates.Group group) {
        container.setColorHsv(group.hueDeg, group.saturation, group.value);
        container.setLocked(group.locked);

        // A stored display mode is used as is; without one, a NONE label type gives BLOCK_ONLY and
        // anything else gives BOTH.
        Waypoint.DisplayMode displayMode = group.displayMode != null
                ? group.displayMode
                : (group.labelType != null && group.labelType == Waypoint.LabelType.NONE
                ? Waypoint.DisplayMode.BLOCK_ONLY
                : Waypoint.DisplayMode.BOTH);
        container.setDisplayMode(displayMode);
        // The label type is checked against the display mode just set on the container, and the
        // icon label mode is always forced to BLOCK whatever was stored.
        container.setLabelType(safeTemplateLabelType(group.labelType, group.iconLabelMode, container.getDisplayMode()));
        container.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);

        // A blank stored icon falls back to defaultIconId; if that is blank too, the container
        // keeps the icon it was created with.
        String groupIcon = group.iconId != null && !group.iconId.isBlank() ? group.iconId : defaultIconId;
        if (groupIcon != null && !groupIcon.isBlank()) container.setIconId(groupIcon);
        if (group.renderThroughWallsOverride != null) container.setRenderThroughWallsOverride(group.renderThroughWallsOverride);
        if (group.outlineOpacityPercentOverride != null) container.setOutlineOpacityPercentOverride(group.outlineOpacityPercentOverride);
        if (group.fillOpacityPercentOverride != null) container.setFillOpacityPercentOverride(group.fillOpacityPercentOverride);
        if (group.outlineThicknessOverride != null) container.setOutlineThicknessOverride(group.outlineThicknessOverride);
        if (group.iconScaleOverride != null) container.setIconScaleOverride(group.iconScaleOverride);
        if (group.showDistanceOverride != null) container.setShowDistanceOverride(group.showDistanceOverride);
        if (group.labelFadeStartBlocksOverride != null && group.labelFadeEndBlocksOverride != null) {
            container.setLabelFadeRangeOverride(group.labelFadeStartBlocksOverride, group.labelFadeEndBlocksOverride);
        }
        // Label styling runs last because it can replace the label type chosen above with STYLIST.
        applyTemplateLabelStyle(
                container,
                group.sourcePresetId,
                group.labelComposition,
                group.labelGlobals,
                group.pendingBlockIconResolution
        );
    }

    /**
     * Null members are ignored; clumps take a separate path because they also need their block
     * list rebuilt.
     */
    private void applyTemplateMember(
            Waypoint container,
            boolean applyAsFolder,
            WaypointTemplates.Member member,
            BlockPos anchorPos,
            int turns
    ) {
        if (member == null) return;

        BlockPos pos = templateMemberPosition(member, anchorPos, turns);
        Waypoint.Type type = templateMemberType(member);
        if (type == Waypoint.Type.CLUMP) {
            applyTemplateClumpMember(container, applyAsFolder, member, pos, anchorPos, turns);
            return;
        }

        Waypoint waypoint = manager.createWaypoint(
                pos,
                member.name != null ? member.name : "",
                member.colorRgb,
                member.iconId,
                member.locked,
                type
        );
        // The stored shape is rotated by the same turns as the position, set on the waypoint, and
        // the highlight cache is refreshed at the new position.
        BlockModelShape shape = rotateTemplateShape(member.blockModelShape, turns);
        waypoint.setBlockModelShape(shape);
        BlockModelHighlightGeometry.refreshShapeCache(pos, shape);
        applyTemplateMemberStyle(waypoint, member);
        addTemplateWaypointToContainer(container, waypoint, applyAsFolder);
    }

    /**
     * The stored offset is rotated by rotateOffset and added to the anchor; a rotated offset of
     * (-5, 0, 5) at anchor (0, 70, 0) gives (-5, 70, 5).
     */
    private BlockPos templateMemberPosition(WaypointTemplates.Member member, BlockPos anchorPos, int turns) {
        BlockPos offset = new BlockPos(member.dx, member.dy, member.dz);
        BlockPos rotated = WaypointTemplates.rotateOffset(offset, turns);
        return anchorPos.offset(rotated.getX(), rotated.getY(), rotated.getZ());
    }

    /**
     * A missing type becomes NORMAL and GROUP is also mapped to NORMAL, the same rule
     * hasTemplatePlacementCollision uses, so both agree on which members are clumps.
     */
    private Waypoint.Type templateMemberType(WaypointTemplates.Member member) {
        Waypoint.Type type = member.type != null ? member.type : Waypoint.Type.NORMAL;
        return type == Waypoint.Type.GROUP ? Waypoint.Type.NORMAL : type;
    }

    /**
     * Creates the clump waypoint, styles it, rebuilds its block list, refreshes the root's shape
     * cache, then adds it to the container.
     */
    private void applyTemplateClumpMember(
            Waypoint container,
            boolean applyAsFolder,
            WaypointTemplates.Member member,
            BlockPos pos,
            BlockPos anchorPos,
            int turns
    ) {
        Waypoint waypoint = manager.createWaypoint(
                pos,
                member.name != null ? member.name : "",
                member.colorRgb,
                member.iconId,
                member.locked,
                Waypoint.Type.CLUMP
        );
        BlockModelShape shape = rotateTemplateShape(member.blockModelShape, turns);
        waypoint.setBlockModelShape(shape);
        applyTemplateMemberStyle(waypoint, member);

        // If the manager has no clump data for the new waypoint, its block list is left untouched.
        ClumpData clumpData = manager.getClumpData(waypoint.getId());
        if (clumpData != null) applyTemplateClumpMembers(clumpData, member, pos, anchorPos, turns);
        BlockModelHighlightGeometry.refreshShapeCache(pos, shape);
        addTemplateWaypointToContainer(container, waypoint, applyAsFolder);
    }

    /**
     * Follows the same display-mode and label-type rules as the group; icon and lock are not set
     * here because createWaypoint already took them.
     */
    private void applyTemplateMemberStyle(Waypoint waypoint, WaypointTemplates.Member member) {
        waypoint.setColorHsv(member.hueDeg, member.saturation, member.value);

        Waypoint.DisplayMode displayMode = member.displayMode != null
                ? member.displayMode
                : (member.labelType != null && member.labelType == Waypoint.LabelType.NONE
                ? Waypoint.DisplayMode.BLOCK_ONLY
                : Waypoint.DisplayMode.BOTH);
        waypoint.setDisplayMode(displayMode);
        waypoint.setLabelType(safeTemplateLabelType(member.labelType, member.iconLabelMode, waypoint.getDisplayMode()));
        waypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);

        if (member.outlineOpacityPercentOverride != null) waypoint.setOutlineOpacityPercentOverride(member.outlineOpacityPercentOverride);
        if (member.fillOpacityPercentOverride != null) waypoint.setFillOpacityPercentOverride(member.fillOpacityPercentOverride);
        if (member.outlineThicknessOverride != null) waypoint.setOutlineThicknessOverride(member.outlineThicknessOverride);
        if (member.iconScaleOverride != null) waypoint.setIconScaleOverride(member.iconScaleOverride);
        if (member.showDistanceOverride != null) waypoint.setShowDistanceOverride(member.showDistanceOverride);
        if (member.renderThroughWallsOverride != null) waypoint.setRenderThroughWallsOverride(member.renderThroughWallsOverride);
        if (member.labelFadeStartBlocksOverride != null && member.labelFadeEndBlocksOverride != null) {
            waypoint.setLabelFadeRangeOverride(member.labelFadeStartBlocksOverride, member.labelFadeEndBlocksOverride);
        }
        applyTemplateLabelStyle(
                waypoint,
                member.sourcePresetId,
                member.labelComposition,
                member.labelGlobals,
                member.pendingBlockIconResolution
        );
    }

    /**
     * Null becomes INITIAL, ICON paired with FIRST_LETTER becomes INITIAL, and NONE becomes
     * INITIAL whenever the display mode includes a label; for example a null label type always
     * ends as INITIAL.
     */
    private Waypoint.LabelType safeTemplateLabelType(
            Waypoint.LabelType labelType,
            Waypoint.IconLabelMode iconLabelMode,
            Waypoint.DisplayMode displayMode
    ) {
        Waypoint.LabelType result = labelType != null ? labelType : Waypoint.LabelType.INITIAL;
        if (result == Waypoint.LabelType.ICON && iconLabelMode == Waypoint.IconLabelMode.FIRST_LETTER) {
            result = Waypoint.LabelType.INITIAL;
        }
        if (displayMode.includesLabel() && result == Waypoint.LabelType.NONE) {
            result = Waypoint.LabelType.INITIAL;
        }
        return result;
    }

    private void applyTemplateClumpMembers(
            ClumpData clumpData,
            WaypointTemplates.Member member,
            BlockPos rootPos,
            BlockPos anchorPos,
            int turns
    ) {
        // A missing open flag means open; otherwise the stored Boolean is used.
        clumpData.setOpen(member.clumpOpen == null ? true : Boolean.TRUE.equals(member.clumpOpen));
        // Clearing first means the clump ends up holding exactly the template's blocks plus, if
        // needed, the root.
        clumpData.clear();
        java.util.ArrayList<ClumpData.Member> membersToAdd = new java.util.ArrayList<>();
        boolean hasRoot = false;
        if (member.clumpMembers != null) {
            for (WaypointTemplates.ClumpMember clumpMember : member.clumpMembers) {
                if (clumpMember == null) continue;
                BlockPos memberPos = templateClumpMemberPosition(clumpMember, anchorPos, turns);
                // Tracks whether any stored block lands on the clump's own position after
                // rotation.
                if (rootPos.equals(memberPos)) hasRoot = true;
                BlockModelShape shape = rotateTemplateShape(clumpMember.blockModelShape, turns);
                membersToAdd.add(new ClumpData.Member(
                        memberPos,
                        clumpMember.name != null ? clumpMember.name : "",
                        clumpMember.colorRgb,
                        clumpMember.iconId != null && !clumpMember.iconId.isBlank()
                                ? clumpMember.iconId
                                : defaultIconId,
                        shape
                ));
            }
        }
        // When no stored block covers the root, one is added with an empty name and the member's
        // colour, icon and rotated shape, so the clump always contains its own position; the
        // collision check adds the same block.
        if (!hasRoot) {
            BlockModelShape shape = rotateTemplateShape(member.blockModelShape, turns);
            membersToAdd.add(new ClumpData.Member(
                    rootPos,
                    "",
                    member.colorRgb,
                    member.iconId != null && !member.iconId.isBlank() ? member.iconId : defaultIconId,
                    shape
            ));
        }
        // Every block is stored before any shape cache is refreshed.
        for (ClumpData.Member clumpMember : membersToAdd) clumpData.putMember(clumpMember);
        for (ClumpData.Member clumpMember : membersToAdd) {
            BlockModelHighlightGeometry.refreshShapeCache(clumpMember.pos(), clumpMember.blockModelShape());
        }
    }

    /**
     * A missing shape stays null instead of being rotated.
     */
    private BlockModelShape rotateTemplateShape(BlockModelShape shape, int turns) {
        return shape != null ? shape.rotatedY(turns) : null;
    }

    /**
     * Uses the template anchor, not the clump root, matching how capture stored these offsets.
     */
    private BlockPos templateClumpMemberPosition(WaypointTemplates.ClumpMember member, BlockPos anchorPos, int turns) {
        BlockPos offset = new BlockPos(member.dx, member.dy, member.dz);
        BlockPos rotated = WaypointTemplates.rotateOffset(offset, turns);
        return anchorPos.offset(rotated.getX(), rotated.getY(), rotated.getZ());
    }

    private void addTemplateWaypointToContainer(Waypoint container, Waypoint waypoint, boolean applyAsFolder) {
        if (applyAsFolder) {
            manager.addMemberToFolder(container, waypoint);
        } else {
            manager.addMemberToGroup(container, waypoint);
        }
    }

    /**
     * Any non-blank preset id, label composition or label globals switches the label type to
     * STYLIST, overriding what safeTemplateLabelType chose; the pending block icon flag is always
     * written.
     */
    private void applyTemplateLabelStyle(
            Waypoint waypoint,
            String sourcePresetId,
            LabelComposition labelComposition,
            LabelGlobals labelGlobals,
            boolean pendingBlockIconResolution
    ) {
        if (waypoint == null) return;
        if (sourcePresetId != null && !sourcePresetId.isBlank()) {
            waypoint.setSourcePresetId(sourcePresetId);
            waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        }
        if (labelComposition != null) {
            waypoint.setLabelComposition(LabelCompositions.deepCopy(labelComposition));
            waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        }
        if (labelGlobals != null) {
            waypoint.setLabelGlobals(LabelGlobals.copy(labelGlobals));
            waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        }
        waypoint.setPendingBlockIconResolution(pendingBlockIconResolution);
    }

    /**
     * Returns true, blocking apply, for null inputs, for two planned blocks at the same position,
     * or for any position the manager reports as occupied; positions and types follow the same
     * rules apply uses.
     */
    private boolean hasTemplatePlacementCollision(WaypointTemplates.Template template, BlockPos applyAnchorPos, int turns) {
        if (template == null || applyAnchorPos == null || template.members == null) return true;
        HashSet<BlockPos> plannedBlocks = new HashSet<>();
        for (WaypointTemplates.Member m : template.members) {
            if (m == null) continue;
            BlockPos off = new BlockPos(m.dx, m.dy, m.dz);
            BlockPos rotated = WaypointTemplates.rotateOffset(off, turns);
            BlockPos pos = applyAnchorPos.offset(rotated.getX(), rotated.getY(), rotated.getZ());
            Waypoint.Type type = m.type != null ? m.type : Waypoint.Type.NORMAL;
            if (type == Waypoint.Type.GROUP) type = Waypoint.Type.NORMAL;
            if (type != Waypoint.Type.CLUMP) {
                // HashSet.add returns false for a repeat, so two members whose rotated offsets
                // match count as a collision.
                if (!plannedBlocks.add(pos) || manager.isOccupied(pos)) return true;
                continue;
            }

            java.util.ArrayList<BlockPos> memberBlocks = new java.util.ArrayList<>();
            boolean hasRoot = false;
            if (m.clumpMembers != null) {
                for (WaypointTemplates.ClumpMember cm : m.clumpMembers) {
                    if (cm == null) continue;
                    BlockPos cmOff = new BlockPos(cm.dx, cm.dy, cm.dz);
                    BlockPos cmRot = WaypointTemplates.rotateOffset(cmOff, turns);
                    BlockPos cmPos = applyAnchorPos.offset(cmRot.getX(), cmRot.getY(), cmRot.getZ());
                    memberBlocks.add(cmPos);
                    if (pos.equals(cmPos)) hasRoot = true;
                }
            }
            // The clump root is checked as a block only when no stored clump block covers it,
            // matching applyTemplateClumpMembers.
            if (!hasRoot) memberBlocks.add(pos);
            for (BlockPos block : memberBlocks) {
                if (!plannedBlocks.add(block) || manager.isOccupied(block)) return true;
            }
        }
        return false;
    }

    /**
     * Removes a trailing "(digits)" suffix: "Farm (3)" gives "Farm", while "Farm (x)", "Farm ()"
     * and "(3)" are returned unchanged.
     */
    private String stripTrailingCountSuffix(String name) {
        if (name == null) return "";
        String n = name.trim();
        if (!n.endsWith(")")) return n;
        int open = n.lastIndexOf('(');
        if (open < 0) return n;
        String inner = n.substring(open + 1, n.length() - 1).trim();
        if (inner.isEmpty()) return n;
        for (int i = 0; i < inner.length(); i++) {
            if (!Character.isDigit(inner.charAt(i))) return n;
        }
        String before = n.substring(0, open).trim();
        // A name that is only the suffix keeps it, so the result is never emptied by stripping.
        return before.isEmpty() ? n : before;
    }
}
