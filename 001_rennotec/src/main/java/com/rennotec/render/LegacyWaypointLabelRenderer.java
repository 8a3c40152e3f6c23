/*
 * Draws one waypoint's label at a projected screen point, either by handing it to
 * LabelCompositionRenderer or by laying out a legacy box itself. The method draw first checks four
 * conditions that make a style preset-backed: a STYLIST type, a source preset, a stored
 * composition, or a default preset. A preset-backed waypoint gets its effective composition, or
 * else the config's default composition. Only when neither composition exists does it scale the
 * pose by a distance curve and an FOV factor. It then fills a box around text, a first letter or
 * an icon, and stacks a distance box below that fades out near the player.
 */
package com.rennotec.render;

import com.rennotec.client.ModConfig;
import com.rennotec.client.PercentAlpha;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Legacy, single-waypoint label drawer: a padded background box behind the first letter, icon
 *  or text, with an optional distance box below it that fades out close to the player, all
 *  scaled with camera distance. Preset-backed styles are handed to
 *  {@link LabelCompositionRenderer} instead.
 */
final class LegacyWaypointLabelRenderer {
    private LegacyWaypointLabelRenderer() {}

    /**
     * Vertical gap, in scaled label units, between the bottom of the main box and the top of the
     * distance box.
     */
    private static final int BOX_GAP_PX = 3;

    private static final int BASE_ICON_PX = 16;
    /**
     * Height that text is normalized to, so a font line and a 16 px icon take the same height at
     * equal content scale.
     */
    private static final float UNIFIED_REF_PX = BASE_ICON_PX;
    private static final float NORM_ICON = 1.0f;

    /**
     * The distance box is fully opaque at 20 blocks or more and invisible at 16 or less, with a
     * linear fade in between.
     */
    private static final int DISTANCE_NEAR_FADE_START_BLOCKS = 20;
    private static final int DISTANCE_NEAR_FADE_END_BLOCKS = 16;

    /**
     * alphaMul fades the whole label, camDistance feeds the scale curve, and screenX/screenY are
     * in unscaled GUI coordinates. fovScaleMul is applied only when it is finite and positive.
     */
    static void draw(GuiGraphics g, Font font, Minecraft mc, ModConfig cfg, WaypointManager waypointManager, Waypoint wp,
                     double playerX, double playerY, double playerZ,
                     double worldX, double worldY, double worldZ, double camDistance, float alphaMul,
                     float iconScale, boolean showDistance, float screenX, float screenY,
                     float fovScaleMul, float angleDotProduct) {

        final int bgAlpha = PercentAlpha.toAlpha(cfg.labelOpacityPercent, 255);
        // Both alphas are scaled by alphaMul; for example alphaMul 0.5 gives textA round(127.5) =
        // 128. If both end at zero, nothing is drawn.
        final int bgA = Mth.clamp(Math.round((bgAlpha) * alphaMul), 0, 255);
        final int textA = Mth.clamp(Math.round(255 * alphaMul), 0, 255);
        if (bgA <= 0 && textA <= 0) return;

        Waypoint.LabelType labelType = wp.getLabelType();
        if (labelType == Waypoint.LabelType.NONE) {
            // A waypoint with no label type is drawn as its initial.
            labelType = Waypoint.LabelType.INITIAL;
        }

        final boolean presetBackedStyle =
                labelType == Waypoint.LabelType.STYLIST
                        || wp.hasSourcePresetId()
                        || wp.hasLabelComposition()
                        || LabelPresetStore.defaultPresetIdForWaypoint(wp, cfg) != null;

        if (presetBackedStyle) {
            LabelComposition comp = LabelPresetStore.effectiveComposition(wp, cfg);

            if (comp != null) {
                LabelGlobals globals = LabelPresetStore.effectiveGlobals(wp);
                float effectiveIconScale = globals != null ? globals.totalScale : iconScale;

                LabelCompositionRenderer.drawLabelComposition(g,font,mc,cfg,comp,wp,camDistance,alphaMul,effectiveIconScale,screenX,screenY,fovScaleMul,angleDotProduct);
                return;
            }
        }

        // The preset path falls back to the config default composition with the caller's
        // iconScale. If that is null too, control falls through to legacy drawing even for
        // preset-backed waypoints.
        if (presetBackedStyle) {
            LabelComposition defaultComp = cfg.defaultLabelComposition;
            if (defaultComp != null) {
                LabelCompositionRenderer.drawLabelComposition(g,font,mc,cfg,defaultComp,wp,camDistance,alphaMul,iconScale,screenX,screenY,fovScaleMul,angleDotProduct);
                return;
            }
        }

        double exactDistanceBlocks = distanceToPlayerDistance(
                worldX, worldY, worldZ,
                playerX, playerY, playerZ
        );
        // The rounded distance goes into the label text, while the exact value drives the fade so
        // it changes smoothly.
        int distanceBlocks = (int) Math.round(exactDistanceBlocks);
        String distance = showDistance ? wp.getDistanceLabel(distanceBlocks) : null;

        LabelGlobals globals = LabelPresetStore.effectiveGlobals(wp);

        final float distanceAlphaMul = (distance != null && !distance.isEmpty())
                ? distanceDisplayAlpha(cfg, globals, exactDistanceBlocks)
                : 1.0f;

        float userScale = Mth.clamp(iconScale, 0.05f, 20.0f) * NORM_ICON;
        LabelPresetStore.CurveParams curveLegacy = LabelPresetStore.effectiveCurveFor(wp, cfg);
        // User scale is clamped to 0.05..20 before the camera-distance curve is applied.
        float scale = LabelScaleMath.computeFinalScaleDefault(userScale, camDistance, curveLegacy);

        if (Float.isFinite(fovScaleMul) && fovScaleMul > 1.0e-6f) {
            scale = scale * fovScaleMul;
        }

        // The final clamp also keeps the division by scale on the translate below away from zero.
        scale = Mth.clamp(scale, 0.01f, 200.0f);

        globals = LabelPresetStore.effectiveGlobals(wp);
        float labelContentScale =
                Mth.clamp(globals != null ? globals.labelContentScale : cfg.labelContentScale, 0.25f, 3.0f);
        float distanceContentScale =
                Mth.clamp(globals != null ? globals.distanceContentScale : cfg.distanceContentScale, 0.25f, 3.0f);

        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).scale(scale, scale);
        // Scaling first and then translating by screen/scale puts the origin at screenX,screenY.
        // Everything after is drawn in scaled units centred on 0,0.
        GuiCompat.pose(g).translate(screenX / scale, screenY / scale);

        // The background takes the waypoint's RGB with its alpha stripped only when colorLabels is
        // set; otherwise it is black. The computed alpha is then OR-ed into the top byte.
        final int baseBgRgb = cfg.colorLabels ? (wp.getColor() & 0x00FFFFFF) : 0x00000000;
        final int bgArgb = (bgA << 24) | baseBgRgb;
        final int textArgb = (textA << 24) | 0x00FFFFFF;
        final int shadowArgb = shadowColor(cfg, wp.getColor(), textA);

        // Padding is rounded, clamped to 0..24 and added on each side of both boxes.
        final int pad = Mth.clamp(Math.round(cfg.labelBgPad), 0, 24);

        String label = null;
        String line = null;
        ItemStack stack = null;
        Identifier tex = null;

        float cfgIconScale = UNIFIED_REF_PX / BASE_ICON_PX;
        // cfgIconScale works out to 1. uiTextNorm rescales the font's line height to the 16 px
        // reference.
        float uiTextNorm = TextInkMetrics.normalizeToHeight(UNIFIED_REF_PX, TextInkMetrics.referenceLineHeight(font));

        int labelW;
        int labelH;
        float mainContentScale;

        // Only one of label, line, or tex/stack is set by these branches, and that one decides
        // what is drawn inside the box.
        if (labelType == Waypoint.LabelType.TEXT) {
            String base = (wp.getType() == Waypoint.Type.CLUMP && waypointManager != null)
                    ? waypointManager.getClumpBaseName(wp)
                    : wp.getBoxTextOrPositionLabel();
            label = base != null ? base : "";
            labelW = Math.max(0, font.width(label));
            labelH = font.lineHeight;
            mainContentScale = labelContentScale * uiTextNorm;
        } else if (labelType == Waypoint.LabelType.INITIAL || wp.getIconLabelMode() == Waypoint.IconLabelMode.FIRST_LETTER) {
            line = wp.getFirstLetterOrW();

            if (cfg.initialAlwaysCapitalize && line != null && !line.isEmpty()) {
                // Locale.ROOT keeps upper-casing independent of the user's locale.
                line = line.toUpperCase(Locale.ROOT);
            }
            labelW = Math.max(0, font.width(line));
            labelH = font.lineHeight;
            mainContentScale = labelContentScale * uiTextNorm;
        } else {
            // The icon lookup tries a texture first, then an item stack, then the configured
            // fallback id or grass block. If every lookup misses, the box is drawn empty.
            String id = wp.getIconId();

            tex = WaypointIcons.texture(id);
            if (tex == null) {
                stack = WaypointIcons.stack(id);
            }

            if (tex == null && stack == null) {
                String fb = (cfg.labelIconFallbackId != null && !cfg.labelIconFallbackId.isBlank())
                        ? cfg.labelIconFallbackId
                        : "minecraft:grass_block";

                tex = WaypointIcons.texture(fb);
                if (tex == null) {
                    stack = WaypointIcons.stack(fb);
                }
            }

            // Icons are measured as 16x16 and scaled by labelContentScale alone.
            labelW = BASE_ICON_PX;
            labelH = BASE_ICON_PX;
            mainContentScale = labelContentScale * cfgIconScale;
        }

        // Content size is scaled, rounded up, and padded on both sides, with a minimum of 1. For
        // example, width 6 at scale 2 with pad 2 gives ceil(12)+4 = 16.
        int mainBoxW = Math.max(1, (int) Math.ceil(labelW * mainContentScale) + pad * 2);
        int mainBoxH = Math.max(1, (int) Math.ceil(labelH * mainContentScale) + pad * 2);

        // The square background applies only to letter labels and uses the larger side.
        if (line != null && cfg.initialSquareBackground) {
            int side = Math.max(mainBoxW, mainBoxH);
            mainBoxW = side;
            mainBoxH = side;
        }

        // Sizes are rounded up to even so -W/2 centres exactly; for example 17 becomes 18, giving
        // x0 = -9 and x1 = 9.
        if ((mainBoxW & 1) == 1) mainBoxW++;
        if ((mainBoxH & 1) == 1) mainBoxH++;

        int mainX0 = -mainBoxW / 2;
        int mainY0 = -mainBoxH / 2;
        if (bgA > 0) {
            g.fill(mainX0, mainY0, mainX0 + mainBoxW, mainY0 + mainBoxH, bgArgb);
        }

        if (stack != null) {
            GuiCompat.pose(g).pushMatrix();
            GuiCompat.pose(g).scale(mainContentScale, mainContentScale);

            float a = Mth.clamp(alphaMul, 0.0f, 1.0f);
            int iconA = Mth.clamp(Math.round(a * 255), 0, 255);

            // Drawing at -8,-8 inside the content scale centres the 16 px item on the origin.
            WaypointLabelGraphics.renderItemWithAlpha(g, mc, stack, -8, -8, iconA);
            GuiCompat.pose(g).popMatrix();
        } else if (tex != null) {
            GuiCompat.pose(g).pushMatrix();
            GuiCompat.pose(g).scale(mainContentScale, mainContentScale);

            float a = Mth.clamp(alphaMul, 0.0f, 1.0f);
            int texA = Mth.clamp(Math.round(a * 255), 0, 255);
            int texArgb = (texA << 24) | 0x00FFFFFF;

            WaypointLabelGraphics.blitNearest(g, mc, tex, -8, -8, BASE_ICON_PX, BASE_ICON_PX, texArgb);
            GuiCompat.pose(g).popMatrix();
        } else if (label != null) {
            WaypointLabelGraphics.drawCenteredStringScaled(g, font, label, 0, 0, textArgb, shadowArgb, mainContentScale);
        } else if (line != null) {
            WaypointLabelGraphics.drawCenteredStringScaled(g, font, line, 0, 0, textArgb, shadowArgb, mainContentScale);
        }

        // The distance box reuses the background tint. Its alphas are multiplied by the
        // near-player fade, and the shadow is recomputed from the faded text alpha.
        if (distance != null && !distance.isEmpty()) {
            final int distBgA = Mth.clamp(Math.round(bgA * distanceAlphaMul), 0, 255);
            final int distTextA = Mth.clamp(Math.round(textA * distanceAlphaMul), 0, 255);

            final int distTextArgb = (distTextA << 24) | 0x00FFFFFF;
            final int distShadowArgb = shadowColor(cfg, wp.getColor(), distTextA);

            final int distW = Math.max(0, font.width(distance));
            final int distH = font.lineHeight;

            final float distContentScale = distanceContentScale * uiTextNorm;

            int distBoxW = Math.max(1, (int) Math.ceil(distW * distContentScale) + pad * 2);
            int distBoxH = Math.max(1, (int) Math.ceil(distH * distContentScale) + pad * 2);

            if ((distBoxW & 1) == 1) distBoxW++;
            if ((distBoxH & 1) == 1) distBoxH++;

            // For example, a main box 18 high and a distance box 12 high give 9+3+6 = 18. The
            // distance box then spans 12..24, starting 3 units below the main box's bottom at 9.
            int distCenterY = (mainBoxH / 2) + BOX_GAP_PX + (distBoxH / 2);

            int distX0 = -distBoxW / 2;
            int distY0 = distCenterY - (distBoxH / 2);

            if (distBgA > 0) {
                int distBgArgb = (distBgA << 24) | baseBgRgb;
                g.fill(distX0, distY0, distX0 + distBoxW, distY0 + distBoxH, distBgArgb);
            }

            GuiCompat.pose(g).pushMatrix();
            GuiCompat.pose(g).translate(0.0f, distCenterY);

            WaypointLabelGraphics.drawCenteredStringScaled(g, font, distance, 0, 0, distTextArgb, distShadowArgb, distContentScale);

            GuiCompat.pose(g).popMatrix();
        }

        GuiCompat.pose(g).popMatrix();
    }

    private static boolean tunerOverrideActive() {
        return false; }

    /**
     * Globals override the config, and a null config counts as always-show. For example, at 18
     * blocks the fade is (18-16)/(20-16) = 0.5.
     */
    private static float distanceDisplayAlpha(ModConfig cfg, LabelGlobals globals, double distanceBlocks) {
        if (tunerOverrideActive()) return 1.0f;

        boolean alwaysShow = (globals != null)
                ? globals.alwaysShowDistance
                : cfg == null || cfg.alwaysShowDistance;

        if (alwaysShow)
            return 1.0f;

        if (distanceBlocks >= DISTANCE_NEAR_FADE_START_BLOCKS)
            return 1.0f;
        if (distanceBlocks <= DISTANCE_NEAR_FADE_END_BLOCKS)
            return 0.0f;

        float t = (float) ((distanceBlocks - DISTANCE_NEAR_FADE_END_BLOCKS)
                / (DISTANCE_NEAR_FADE_START_BLOCKS - DISTANCE_NEAR_FADE_END_BLOCKS));
        return Mth.clamp(t, 0.0f, 1.0f);
    }

    /**
     * The shadow is off only when labelTextShadow is explicitly false; null leaves it on. Its
     * colour is black with alpha equal to text alpha times the opacity percent, so 200 at 50%
     * gives 0x64000000.
     */
    private static int shadowColor(ModConfig cfg, int waypointRgb, int textAlpha) {

        if (cfg.labelTextShadow != null && !cfg.labelTextShadow) return 0;

        float op = Mth.clamp(cfg.labelTextShadowOpacityPercent, 0, 100) / 100.0f;
        int a = Mth.clamp(Math.round(textAlpha * op), 0, 255);
        return a > 0 ? (a << 24) : 0;
    }

    private static double distanceToPlayerDistance(double worldX, double worldY, double worldZ,
                                                   double playerX, double playerY, double playerZ) {
        double dx = worldX - playerX;
        double dy = worldY - playerY;
        double dz = worldZ - playerZ;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
