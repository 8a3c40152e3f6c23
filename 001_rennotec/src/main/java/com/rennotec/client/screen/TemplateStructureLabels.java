/*
 * Builds and draws the name labels shown over a template preview. build turns a template into at
 * most four member labels. Each is a new Waypoint anchored at its block's top centre, or for
 * clumps at the top centre of the clump's boxes. With collapsed set, build returns a single group
 * label instead. render projects these anchors through the preview camera frame and draws each
 * label scaled down inside the preview square.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.GuiPoseCompat;
import com.rennotec.client.dev.TemplatePreviewDevState;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;

final class TemplateStructureLabels {
    /**
     * x, y, z are template-space points for Frame.project; group labels ignore them and sit at the
     * top of the preview.
     */
    record Label(Waypoint waypoint, double x, double y, double z, boolean group) {}

    private TemplateStructureLabels() {}

    static List<Label> build(WaypointTemplates.Template template) {
        return build(template, false);
    }

    static List<Label> build(WaypointTemplates.Template template, boolean collapsed) {
        var labels = new ArrayList<Label>();
        if (template == null) return List.of();
        if (collapsed) {
            var group = TemplatePreviewRenderer.templatePreviewWaypoint(template);
            return group != null ? List.of(new Label(group, 0, 0, 0, true)) : List.of();
        }
        if (template.members == null) return labels;
        int count = 0;
        for (var member : template.members) {
            // Groups, folders and NONE-labelled members get no label, and the fifth eligible
            // member ends the loop.
            if (member == null || member.type == Waypoint.Type.GROUP || member.type == Waypoint.Type.FOLDER)
                continue;
            if (member.labelType == Waypoint.LabelType.NONE) continue;
            if (count++ >= 4) break;
            var label = new Waypoint("template_member_preview", BlockPos.ZERO,
                    member.name != null ? member.name : "", member.colorRgb, member.iconId,
                    member.locked, Waypoint.Type.NORMAL);
            label.setDisplayMode(Waypoint.DisplayMode.BOTH);
            // A null label type falls back to INITIAL, but a preset id, composition or globals
            // below switches it to STYLIST.
            label.setLabelType(member.labelType != null ? member.labelType : Waypoint.LabelType.INITIAL);
            if (member.iconLabelMode != null) {
                label.setIconLabelMode(member.iconLabelMode);
            }
            if (member.sourcePresetId != null) {
                label.setSourcePresetId(member.sourcePresetId);
            }
            if (member.labelComposition != null) {
                label.setLabelComposition(LabelCompositions.deepCopy(member.labelComposition));
            }
            if (member.labelGlobals != null) {
                label.setLabelGlobals(LabelGlobals.copy(member.labelGlobals));
            }
            if (member.sourcePresetId != null || member.labelComposition != null || member.labelGlobals != null) {
                label.setLabelType(Waypoint.LabelType.STYLIST);
            }
            if (member.iconScaleOverride != null) {
                label.setIconScaleOverride(member.iconScaleOverride);
            }
            // The default anchor is the horizontal centre of the block at its offset, one unit up,
            // on its top.
            double x = member.dx + .5, y = member.dy + 1, z = member.dz + .5;
            if (member.type == Waypoint.Type.CLUMP && member.clumpMembers != null
                    && !member.clumpMembers.isEmpty()) {
                // A one-member template lets TemplateStructureModel produce the clump's child
                // boxes. Their x and z midpoints and highest top become the anchor, so full-block
                // children at dx 0 and 2 anchor at x 1.5.
                var tmp = new WaypointTemplates.Template();
                tmp.members = List.of(member);
                var boxes = TemplateStructureModel.build(tmp).boxes();
                if (!boxes.isEmpty()) {
                    var min = boxes.stream().mapToDouble(box -> box.x0()).min().orElse(0);
                    var max = boxes.stream().mapToDouble(box -> box.x1()).max().orElse(1);
                    x = (min + max) / 2;
                    y = boxes.stream().mapToDouble(box -> box.y1()).max().orElse(1);
                    min = boxes.stream().mapToDouble(box -> box.z0()).min().orElse(0);
                    max = boxes.stream().mapToDouble(box -> box.z1()).max().orElse(1);
                    z = (min + max) / 2;
                }
            }
            labels.add(new Label(label, x, y, z, false));
        }
        return List.copyOf(labels);
    }

    static void render(GuiGraphics graphics, List<Label> labels,
                       TemplateStructureCamera.Frame frame, int x, int y, int size) {
        // Labels are skipped under 32 pixels, when the dev label toggle is off, or without a
        // config; the scissor keeps them inside the square.
        if (size < 32 || !TemplatePreviewDevState.labels()) return;
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) return;
        graphics.enableScissor(x, y, x + size, y + size);
        int count = 0;
        for (var label : labels) {
            // Member labels past the fourth are skipped with continue, so a group label later in
            // the list still draws.
            if (!label.group && count++ >= 4) continue;
            var point = frame.project(label.x, label.y, label.z, size);
            float px = label.group ? x + size / 2f : (float) (x + point.x());
            // Member labels sit 5 pixels above their point; both kinds are then clamped 12 pixels
            // from the sides and 9 from top and bottom.
            float py = label.group ? y + 12f : (float) (y + point.y() - 5.0);
            px = Math.max(x + 12, Math.min(x + size - 12, px));
            py = Math.max(y + 9, Math.min(y + size - 9, py));
            GuiPoseCompat pose = GuiCompat.pose(graphics);
            // Push and pop keep this label's translate and scale out of later drawing.
            pose.pushMatrix();
            pose.translate(px, py);
            pose.scale(label.group ? .6f : .42f, label.group ? .6f : .42f);
            WaypointOverlayLabelRenderer.renderPreview(graphics, cfg, label.waypoint, 0f, 0f, 50, 1f, false);
            pose.popMatrix();
        }
        graphics.disableScissor();
    }
}
