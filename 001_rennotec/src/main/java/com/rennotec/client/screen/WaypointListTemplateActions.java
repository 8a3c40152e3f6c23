/*
 * Template actions from the waypoint list. One opens the template editor, one prompts for a name
 * and saves a template from a group, and one tests whether a group qualifies. A group qualifies
 * when at least one non-group member lies within the group's collapse distance of the player. The
 * create prompt runs its callback later, so the context-menu coordinates are captured up front for
 * the confirmation toast.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.GroupData;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

final class WaypointListTemplateActions {
    private WaypointListTemplateActions() {
    }

    static void openTemplatePicker(Minecraft minecraft, WaypointListScreen parent, Runnable refreshWaypointsList) {
        if (minecraft == null) return;
        ScreenPopupHost.open(parent, new TemplateEditorScreen(parent, refreshWaypointsList));
    }

    static void createTemplateFromGroup(Minecraft minecraft, WaypointListScreen parent, Waypoint group,
            int contextMenuX, int contextMenuY) {
        if (minecraft == null || group == null) return;
        // The menu coordinates are copied into locals so that the callback, which runs after the
        // prompt closes, shows its toast where the menu was opened.
        int mx = contextMenuX; int my = contextMenuY;
        // The suggested name drops any trailing count suffix; a missing or blank name becomes
        // "Group".
        String base = group.getName() != null ? WaypointListRules.stripTrailingCountSuffix(group.getName().trim()) : "";
        if (base.isBlank()) base = "Group";
        ScreenPopupHost.open(parent, new TemplateCreateScreen(parent, base, entered -> {
            String name = WaypointsClient.createTemplateFromGroup(group, entered);
            // The toast appears only when a non-blank template name comes back.
            if (name != null && !name.isBlank()) {
                parent.showStatusToastAtMouse("Template saved: " + name, mx, my);
            }
        }));
    }

    static boolean canCreateTemplateFromGroup(Minecraft minecraft, Waypoint group,
            ModConfig config, WaypointManager manager) {
        if (group == null || group.getType() != Waypoint.Type.GROUP || minecraft == null || minecraft.player == null) return false;
        // A per-group override replaces the config distance. Negative values clamp to zero, and
        // zero disables template creation.
        double collapse = config != null ? Math.max(0.0, config.groupCollapseDistance) : 0.0;
        if (group.hasGroupCollapseDistanceOverride()) collapse = Math.max(0.0, group.getGroupCollapseDistanceOverride());
        if (collapse <= 0.0) return false;
        GroupData data = manager.getGroupData(group.getId());
        if (data == null || data.size() <= 0) return false;
        double px = minecraft.player.getX();
        double py = minecraft.player.getY();
        double pz = minecraft.player.getZ();
        // Squared distances are compared so no square root is needed. With a collapse distance of
        // 8 the cutoff is 64, so a member offset of (4, 4, 4) gives 48 and qualifies.
        double cutoffSq = collapse * collapse;
        for (String memberId : data.getMemberIds()) {
            Waypoint member = manager.getById(memberId);
            // Nested groups and unknown ids are skipped; each member's distance is measured from
            // its block centre.
            if (member == null || member.getType() == Waypoint.Type.GROUP) continue;
            BlockPos p = member.getPosition();
            double mx = p.getX() + 0.5 - px;
            double my = p.getY() + 0.5 - py;
            double mz = p.getZ() + 0.5 - pz;
            double distSq = mx * mx + my * my + mz * mz;
            if (distSq <= cutoffSq) return true;
        }
        return false;
    }
}
