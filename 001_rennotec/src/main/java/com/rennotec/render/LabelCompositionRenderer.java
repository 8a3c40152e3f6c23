/*
 * Public entry points and result types for label compositions. layoutLabelComposition delegates to
 * LabelCompositionLayoutEngine and returns a CompositionLayout. renderCompositionPreview and the
 * drawLabelComposition overloads all end in LabelCompositionDrawEngine.draw, which receives a
 * composerPreview flag. CompositionRect, CompositionElementLayout and CompositionLayout hold the
 * measured geometry in final fields. CompositionLayout also indexes its elements by kind index for
 * lookup.
 */
package com.rennotec.render;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Entry points for laying out and drawing label compositions, both in-game and in the
 * composer preview.
 */
public final class LabelCompositionRenderer {
    private LabelCompositionRenderer() {}

    /** Rectangle of a laid-out element; width and height never drop below 0.001. */
    public static final class CompositionRect {
        /**
         * x and y are the top-left corner in the same label-local space as the layout's centres.
         */
        public final float x, y, w, h;

        CompositionRect(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            // Widths and heights are floored at 0.001, so they never reach zero or go negative.
            this.w = Math.max(0.001f, w);
            this.h = Math.max(0.001f, h);
        }

        public float right() {
            return x + w;
        }

        public float bottom() {
            return y + h;
        }
    }

    /** One measured & laid-out element, ready to draw. Returned by {@link #layoutLabelComposition}. */
    public static final class CompositionElementLayout {
        public final String kind;
        /**
         * Kind index from LabelCompositionElementAccess.kindIndex, used as the slot in
         * CompositionLayout's lookup array.
         */
        public final int index;
        public final Object element;
        public final CompositionRect bgRect;
        public final CompositionRect contentRect;
        /**
         * Top-left of the content rectangle. The icon drawer translates here before scaling.
         */
        public final float drawX;
        public final float drawY;
        /**
         * Offsets that move the text's inked top-left onto the draw origin. They are 0 for
         * non-ASCII first letters.
         */
        public final int textDrawX;
        public final int textDrawY;
        public final float centerX;
        public final float centerY;
        /**
         * Stacked centre before the group and element offsets are added.
         */
        public final float naturalCenterY;
        /**
         * For text and distance kinds, this holds the scale already normalised to the 16 px base
         * height.
         */
        public final float contentScale;
        public final String text;
        /**
         * Set only for icons that are not first letters (block or custom images).
         */
        public final boolean blockIcon;
        /**
         * Set only for first-letter icons. fitScale and the fit translation then place the glyph
         * inside its cell.
         */
        public final boolean fitInsideCell;
        public final float fitScale;
        public final float fitTranslateX;
        public final float fitTranslateY;

        CompositionElementLayout(String kind, int index, Object element,
                                 CompositionRect bgRect,
                                 CompositionRect contentRect,
                                 float drawX, float drawY, int textDrawX, int textDrawY,
                                 float centerX, float centerY, float naturalCenterY,
                                 float contentScale, String text, boolean blockIcon,
                                 boolean fitInsideCell, float fitScale,
                                 float fitTranslateX, float fitTranslateY) {
            this.kind = kind;
            this.index = index;
            this.element = element;
            this.bgRect = bgRect;
            this.contentRect = contentRect;
            this.drawX = drawX;
            this.drawY = drawY;
            this.textDrawX = textDrawX;
            this.textDrawY = textDrawY;
            this.centerX = centerX;
            this.centerY = centerY;
            this.naturalCenterY = naturalCenterY;
            this.contentScale = contentScale;
            this.text = text;
            this.blockIcon = blockIcon;
            this.fitInsideCell = fitInsideCell;
            this.fitScale = fitScale;
            this.fitTranslateX = fitTranslateX;
            this.fitTranslateY = fitTranslateY;
        }
    }

    /** Result of {@link #layoutLabelComposition}: every laid-out element + total column height. */
    public static final class CompositionLayout {
        public final List<CompositionElementLayout> elements;
        public final float totalH;
        /**
         * Holds one entry per kind index 0..3. A later element with the same index replaces an
         * earlier one.
         */
        private final CompositionElementLayout[] byIndex = new CompositionElementLayout[4];

        CompositionLayout(List<CompositionElementLayout> elements, float totalH) {
            // A read-only view over the list the engine built.
            this.elements = Collections.unmodifiableList(elements);
            this.totalH = totalH;
            for (CompositionElementLayout e : elements) {
                if (e != null && e.index >= 0 && e.index < byIndex.length) byIndex[e.index] = e;
            }
        }

        /** Find the laid-out element of a given kind, or null if not present. */
        public CompositionElementLayout elementForKind(String kind) {
            int idx = LabelCompositionElementAccess.kindIndex(kind);
            // Unknown kinds return null, as do kinds with no element in this layout.
            return idx >= 0 ? byIndex[idx] : null;
        }
    }

    /**
     * Renders a composition preview centred at the given screen position with full alpha.
     */
    public static void renderCompositionPreview(GuiGraphics graphics, Font font,
                                                Minecraft minecraft, ModConfig config,
                                                LabelComposition composition, Waypoint waypoint,
                                                float screenX, float screenY,
                                                int distanceBlocks, float iconScale) {
        // Does nothing without graphics, config or composition. It draws with alpha multiplier 1
        // and FOV and angle factors of 1. The integer distance is passed as the exact distance.
        if (graphics == null || config == null || composition == null) return;
        drawLabelComposition(graphics, font, minecraft, config, composition, waypoint,
                distanceBlocks, 1f, iconScale, screenX, screenY, 1f, 1f);
    }

    /**
     * Measures and lays out the composition without drawing.
     */
    public static CompositionLayout layoutLabelComposition(Font font, ModConfig config,
                                                           LabelComposition composition,
                                                           Waypoint waypoint, int distanceBlocks) {
        // The same integer distance serves as both the truncated and the displayed distance.
        return LabelCompositionLayoutEngine.layout(font, config, composition, waypoint, distanceBlocks, distanceBlocks);
    }

    /**
     * Draws a complete label composition at the supplied anchor, outside the composer preview.
     */
    public static void drawLabelComposition(GuiGraphics graphics, Font font,
                                            Minecraft minecraft, ModConfig config,
                                            LabelComposition composition,
                                            Waypoint waypoint,
                                            double exactDistanceBlocks,
                                            float alphaMultiplier,
                                            float globalIconScale,
                                            float screenX, float screenY,
                                            float fovScaleMultiplier,
                                            float angleDotProduct) {
        // Passes composerPreview = false to the full overload.
        drawLabelComposition(graphics, font, minecraft, config, composition, waypoint, exactDistanceBlocks, alphaMultiplier, globalIconScale, screenX, screenY, fovScaleMultiplier, angleDotProduct, false);
    }

    public static void drawLabelComposition(GuiGraphics graphics, Font font,
                                            Minecraft minecraft, ModConfig config,
                                            LabelComposition composition,
                                            Waypoint waypoint,
                                            double exactDistanceBlocks,
                                            float alphaMultiplier,
                                            float globalIconScale,
                                            float screenX, float screenY,
                                            float fovScaleMultiplier,
                                            float angleDotProduct,
                                            boolean composerPreview) {
        // All drawing, including alpha, FOV and angle handling, happens in
        // LabelCompositionDrawEngine.draw.
        LabelCompositionDrawEngine.draw(graphics, font, minecraft, config, composition, waypoint, exactDistanceBlocks, alphaMultiplier, globalIconScale, screenX, screenY, fovScaleMultiplier, angleDotProduct, composerPreview);
    }
}
