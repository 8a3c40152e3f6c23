package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.LabelPresetColorService;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.render.LabelCompositionRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Draws a label preset's composition scaled to fit a box, on a waypoint the caller owns.
 */
final class LabelPresetPreviewRenderer {
    private LabelPresetPreviewRenderer() {
    }

    /**
     * Styles the preview waypoint as the preset shows it (preset colour, stylist label, block
     * icon mode) and draws it. A null preset gets the colour lookup's default.
     */
    static void renderDetail(GuiGraphics g, LabelComposition comp, LabelGlobals globals, LabelPreset preset,
                             Waypoint preview, int x, int y, int w, int h, int distanceBlocks) {
        if (preview == null) {
            return;
        }
        preview.setColor(LabelPresetColorService.previewRgb(preset));
        preview.setLabelType(Waypoint.LabelType.STYLIST);
        preview.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
        renderWaypoint(g, comp, globals, preview, x, y, w, h, distanceBlocks);
    }

    /**
     * The waypoint takes the given globals and is otherwise drawn as it is, so each preview must
     * be drawn before the next call changes a shared waypoint.
     */
    static void renderWaypoint(GuiGraphics g, LabelComposition comp, LabelGlobals globals, Waypoint waypoint,
                               int x, int y, int w, int h, int distanceBlocks) {
        // Nothing is drawn for a missing composition or waypoint, an empty box, or before the
        // config is loaded.
        if (g == null || comp == null || waypoint == null || w <= 0 || h <= 0) {
            return;
        }
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        waypoint.setLabelGlobals(globals);
        LabelCompositionRenderer.CompositionLayout layout = LabelCompositionRenderer.layoutLabelComposition(font,
                cfg, comp, waypoint, distanceBlocks);
        // The bounds are the union of every element's background and content rectangles. With no
        // layout or no rectangles they stay infinite and are replaced below by a 24x24 box centred
        // on the origin.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        if (layout != null) {
            for (LabelCompositionRenderer.CompositionElementLayout element : layout.elements) {
                if (element == null) continue;
                if (element.bgRect != null) {
                    minX = Math.min(minX, element.bgRect.x);
                    minY = Math.min(minY, element.bgRect.y);
                    maxX = Math.max(maxX, element.bgRect.right());
                    maxY = Math.max(maxY, element.bgRect.bottom());
                }
                if (element.contentRect != null) {
                    minX = Math.min(minX, element.contentRect.x);
                    minY = Math.min(minY, element.contentRect.y);
                    maxX = Math.max(maxX, element.contentRect.right());
                    maxY = Math.max(maxY, element.contentRect.bottom());
                }
            }
        }
        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            minX = -12.0F;
            minY = -12.0F;
            maxX = 12.0F;
            maxY = 12.0F;
        }
        float boundsW = Math.max(1.0F, maxX - minX);
        float boundsH = Math.max(1.0F, maxY - minY);
        // Uniform scale so the whole label fits the box. For example, bounds of 120x40 in a 36x36
        // box give min(0.3, 0.9) = 0.3. The clamp keeps tiny labels from growing past 3x and huge
        // ones from shrinking below 0.22, so a clamped label can overflow the box.
        float fit = Mth.clamp(Math.min((float) w / boundsW, (float) h / boundsH), 0.22F, 3.0F);
        float cx = (minX + maxX) * 0.5F;
        float cy = (minY + maxY) * 0.5F;
        GuiCompat.pose(g).pushMatrix();
        // Move the origin to the box centre and then scale. The composition is drawn offset by
        // (-cx, -cy), so the centre of its bounds lands on the box centre at any scale.
        GuiCompat.pose(g).translate((float) x + (float) w / 2.0F, (float) y + (float) h / 2.0F);
        GuiCompat.pose(g).scale(fit, fit);
        LabelCompositionRenderer.renderCompositionPreview(g, font, minecraft, cfg, comp, waypoint,
                -cx, -cy, distanceBlocks, 1.0F);
        GuiCompat.pose(g).popMatrix();
    }
}
