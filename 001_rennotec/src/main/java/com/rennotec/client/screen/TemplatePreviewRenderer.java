/*
 * Draws a square template preview: a tinted, outlined box with a checkerboard, then either a full
 * label preview or a centred group icon. The full preview needs both a group and a loaded config;
 * without them only the icon is drawn. templatePreviewWaypoint turns the template's group into a
 * throwaway Waypoint at the origin, copying colour, display mode and each override only when it is
 * set. safeTemplateLabelType then tidies the label type. Everything is static, and there is no
 * state between calls.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;

final class TemplatePreviewRenderer {
    private TemplatePreviewRenderer() {
    }

    static void renderPreviewBox(GuiGraphics graphics, WaypointTemplates.Template template, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0x3813171B);
        GuiCompat.renderOutline(graphics, x, y, size, size, 0x604F5964);
        // The checkerboard sits one pixel inside the outline and uses 8-pixel cells.
        renderChecker(graphics, x + 1, y + 1, size - 2, size - 2, 8);
        Waypoint preview = templatePreviewWaypoint(template);
        ModConfig cfg = WaypointsClient.getConfig();
        if (preview != null && cfg != null) {
            // The scissor clips the label preview to the box interior so it can't spill over
            // nearby UI.
            graphics.enableScissor(x + 1, y + 1, x + size - 1, y + size - 1);
            WaypointOverlayLabelRenderer.renderPreview(graphics,
                cfg,
                preview,
                x + size / 2f,
                y + size / 2f,
                50,
                Math.max(0.35f, cfg.iconScale * 0.82f),
                false);
            graphics.disableScissor();
            return;
        }
        String iconId = template != null && template.group != null && template.group.iconId != null ? template.group.iconId : "minecraft:grass_block";
        // Centres the 16-pixel icon; a 48-pixel box puts it 16 pixels in on each axis.
        int iconX = x + (size - 16) / 2;
        int iconY = y + (size - 16) / 2;
        WaypointIcons.renderIcon(graphics, iconId, iconX, iconY);
    }

    static Waypoint templatePreviewWaypoint(WaypointTemplates.Template template) {
        if (template == null || template.group == null) return null;
        WaypointTemplates.Group group = template.group;
        String name = template.name != null && !template.name.isBlank() ? template.name : "Template";
        String iconId = group.iconId != null && !group.iconId.isBlank() ? group.iconId : "minecraft:grass_block";
        Waypoint preview = new Waypoint("template_preview", BlockPos.ZERO, name, group.colorRgb, iconId, group.locked, Waypoint.Type.GROUP);
        preview.setColorHsv(group.hueDeg, group.saturation, group.value);
        // An explicit group display mode wins. Otherwise a NONE label type gives BLOCK_ONLY, and
        // any other label type, including null, gives BOTH.
        Waypoint.DisplayMode displayMode = group.displayMode != null
            ? group.displayMode
            : ((group.labelType != null && group.labelType == Waypoint.LabelType.NONE) ? Waypoint.DisplayMode.BLOCK_ONLY : Waypoint.DisplayMode.BOTH);
        preview.setDisplayMode(displayMode);
        preview.setLabelType(safeTemplateLabelType(group.labelType, group.iconLabelMode, displayMode));
        // The preview always uses BLOCK, although the group's own icon label mode still feeds
        // safeTemplateLabelType above.
        preview.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
        if (group.outlineOpacityPercentOverride != null) preview.setOutlineOpacityPercentOverride(group.outlineOpacityPercentOverride);
        if (group.fillOpacityPercentOverride != null) preview.setFillOpacityPercentOverride(group.fillOpacityPercentOverride);
        if (group.outlineThicknessOverride != null) preview.setOutlineThicknessOverride(group.outlineThicknessOverride);
        if (group.iconScaleOverride != null) preview.setIconScaleOverride(group.iconScaleOverride);
        if (group.showDistanceOverride != null) preview.setShowDistanceOverride(group.showDistanceOverride);
        if (group.renderThroughWallsOverride != null) preview.setRenderThroughWallsOverride(group.renderThroughWallsOverride);
        // The fade range is copied only when both the start and end overrides are present.
        if (group.labelFadeStartBlocksOverride != null && group.labelFadeEndBlocksOverride != null) {
            preview.setLabelFadeRangeOverride(group.labelFadeStartBlocksOverride, group.labelFadeEndBlocksOverride);
        }
        // A source preset, a label composition or label globals each force STYLIST, overriding the
        // label type set earlier.
        if (group.sourcePresetId != null && !group.sourcePresetId.isBlank()) {
            preview.setSourcePresetId(group.sourcePresetId);
            preview.setLabelType(Waypoint.LabelType.STYLIST);
        }
        if (group.labelComposition != null) {
            preview.setLabelComposition(LabelCompositions.deepCopy(group.labelComposition));
            preview.setLabelType(Waypoint.LabelType.STYLIST);
        }
        if (group.labelGlobals != null) {
            preview.setLabelGlobals(LabelGlobals.copy(group.labelGlobals));
            preview.setLabelType(Waypoint.LabelType.STYLIST);
        }
        preview.setPendingBlockIconResolution(group.pendingBlockIconResolution);
        return preview;
    }

    private static Waypoint.LabelType safeTemplateLabelType(
        Waypoint.LabelType labelType,
        Waypoint.IconLabelMode iconLabelMode,
        Waypoint.DisplayMode displayMode
    ) {
        // Null becomes INITIAL, and ICON with FIRST_LETTER becomes INITIAL. NONE also becomes
        // INITIAL whenever the display mode includes a label, so a label-showing mode never ends
        // up with no label.
        Waypoint.LabelType result = labelType != null ? labelType : Waypoint.LabelType.INITIAL;
        if (result == Waypoint.LabelType.ICON && iconLabelMode == Waypoint.IconLabelMode.FIRST_LETTER) {
            result = Waypoint.LabelType.INITIAL;
        }
        if (displayMode.includesLabel() && result == Waypoint.LabelType.NONE) {
            result = Waypoint.LabelType.INITIAL;
        }
        return result;
    }

    private static void renderChecker(GuiGraphics graphics, int x, int y, int w, int h, int cell) {
        // Edge cells are clipped by Math.min: a 46-wide area with 8-pixel cells ends with a column
        // covering 40 to 46.
        for (int yy = 0; yy < h; yy += cell) {
            for (int xx = 0; xx < w; xx += cell) {
                // Colours alternate by the parity of column plus row, which gives the checker
                // pattern.
                int color = ((xx / cell + yy / cell) & 1) == 0 ? 0x101E2630 : 0x102B3540;
                graphics.fill(x + xx, y + yy, x + Math.min(w, xx + cell), y + Math.min(h, yy + cell), color);
            }
        }
    }
}
