/*
 * Computes the position and size of each visible element of a LabelComposition. layout walks
 * comp.layerOrder, skipping unknown kinds and invisible elements, and measure turns each element
 * into a PendingElement with its background and content sizes. Two passes then stack the boxes
 * vertically: the first sums the total height including gaps, and the second places the boxes
 * starting at -totalH/2, so the column is centred on y = 0 before group and per-element offsets
 * are added. measure has separate branches for shapes, image icons, first-letter icons and
 * text-like elements. Its helpers clamp scales to 0.10..8.0.
 */
package com.rennotec.render;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.render.LabelCompositionRenderer.CompositionElementLayout;
import com.rennotec.render.LabelCompositionRenderer.CompositionLayout;
import com.rennotec.render.LabelCompositionRenderer.CompositionRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.util.Mth;

final class LabelCompositionLayoutEngine {
    /**
     * Logical side of an icon slot in pixels. It also serves as the padding and outline unit for
     * icons.
     */
    static final int BASE_ICON_PX = 16;
    /**
     * Base vertical gap between stacked boxes, multiplied by the smaller content scale of the two
     * neighbours.
     */
    private static final int BOX_GAP_PX = 3;
    private static final float SHAPE_ICON_FOOTPRINT_SCALE = 1.2f;

    private LabelCompositionLayoutEngine() {
    }

    static CompositionLayout layout(Font font, ModConfig cfg, LabelComposition comp, Waypoint wp, int truncatedDist, double displayDistBlocks) {
        // Missing font, config or composition yields an empty layout of height 0 instead of
        // failing.
        if (font == null || cfg == null || comp == null) return new CompositionLayout(new ArrayList<>(), 0f);

        ArrayList<PendingElement> pending = new ArrayList<>();
        // A null layer order lays out nothing. Elements appear top to bottom in list order.
        List<String> order = comp.layerOrder != null ? comp.layerOrder : Collections.emptyList();
        for (String kind : order) {
            int idx = LabelCompositionElementAccess.kindIndex(kind);
            // Kinds without an index are skipped, so they never reach the layout or its per-kind
            // lookup.
            if (idx < 0) continue;
            Object rawEl = comp.elementForKind(kind);
            if (!LabelCompositionElementAccess.visible(rawEl)) continue;
            PendingElement pe = measure(rawEl, kind, idx, font, cfg, wp, truncatedDist, displayDistBlocks);
            if (pe != null) pending.add(pe);
        }

        // Boxes are stacked vertically, each separated from the previous one by a gap
        // scaled with the smaller of the two neighbouring content scales.
        float totalH = 0f;
        float prevContentScale = 0f;
        for (int i = 0; i < pending.size(); i++) {
            PendingElement pe = pending.get(i);
            if (i > 0) {
                // Worked example: prev scale 2.0 and current 0.5 give a gap of 3 * 0.5 = 1.5. The
                // 0.01 floor keeps a gap even when one scale is 0.
                float gap = BOX_GAP_PX * Math.max(0.01f, Math.min(prevContentScale, pe.contentScale));
                totalH += gap;
            }
            totalH += pe.bgH;
            prevContentScale = pe.contentScale;
        }

        ArrayList<CompositionElementLayout> laid = new ArrayList<>();
        // Example: two boxes of heights 20 and 10 at scale 1 give totalH = 20 + 3 + 10 = 33. The
        // cursor starts at -16.5, the first centre is -6.5, and the second starts at 6.5 with
        // centre 11.5.
        float cursorY = -totalH / 2f;
        prevContentScale = 0f;
        for (int i = 0; i < pending.size(); i++) {
            PendingElement pe = pending.get(i);
            if (i > 0) {
                // This must match the gap formula in the first pass, or the column would no longer
                // be centred on totalH.
                cursorY += BOX_GAP_PX * Math.max(0.01f, Math.min(prevContentScale, pe.contentScale));
            }
            // naturalCenterY is the stacked centre before the group and element offsets. The
            // offsets move only centerX/centerY.
            float naturalCenterY = cursorY + pe.bgH / 2f;
            float centerX = comp.groupOffsetX + LabelCompositionElementAccess.offsetX(pe.element);
            float centerY = naturalCenterY + comp.groupOffsetY + LabelCompositionElementAccess.offsetY(pe.element);
            float bgX = centerX - pe.bgW / 2f;
            float bgY = centerY - pe.bgH / 2f;
            // The content rectangle is centred inside the background, which adds padding and
            // outline equally on both sides.
            float contentX = bgX + (pe.bgW - pe.contentW) / 2f;
            float contentY = bgY + (pe.bgH - pe.contentH) / 2f;
            laid.add(new CompositionElementLayout(
                    pe.kind,
                    pe.index,
                    pe.element,
                    new CompositionRect(bgX, bgY, pe.bgW, pe.bgH),
                    new CompositionRect(contentX, contentY, pe.contentW, pe.contentH),
                    contentX,
                    contentY,
                    pe.textDrawX,
                    pe.textDrawY,
                    centerX,
                    centerY,
                    naturalCenterY,
                    pe.contentScale,
                    pe.text,
                    pe.blockIcon,
                    pe.fitInsideCell,
                    pe.fitScale,
                    pe.fitTranslateX,
                    pe.fitTranslateY
            ));
            cursorY += pe.bgH;
            prevContentScale = pe.contentScale;
        }

        return new CompositionLayout(laid, totalH);
    }

    private static PendingElement measure(Object rawEl,
                                          String kind,
                                          int idx,
                                          Font font,
                                          ModConfig cfg,
                                          Waypoint wp,
                                          int truncatedDist,
                                          double displayDistBlocks) {
        if (rawEl == null) return null;
        ElementStyle style = LabelCompositionElementAccess.style(rawEl);
        // Padding is a percentage of a base unit. It is clamped to 0..100 and defaults to 10 when
        // the element has no style.
        int pad = style != null ? Mth.clamp(style.paddingPercent, 0, 100) : 10;
        float contentScale = LabelCompositionElementAccess.contentScale(cfg, wp, kind, rawEl);


        if ("shape".equals(kind) && rawEl instanceof ShapeElement) {
            ShapeElement se = (ShapeElement) rawEl;
            LabelGlobals pst =
                    LabelPresetStore.effectiveGlobals(wp);
            // Shapes size from the preset's (or config's) labelContentScale, not from the
            // contentScale computed above. That contentScale is only stored alongside.
            float baseSc = pst != null ? pst.labelContentScale : cfg.labelContentScale;
            // Shapes occupy the 16 px icon footprint, enlarged by SHAPE_ICON_FOOTPRINT_SCALE.
            float sx = Mth.clamp(baseSc * LabelCompositionElementAccess.visualScale(se.scaleX) * SHAPE_ICON_FOOTPRINT_SCALE, 0.10f, 8.0f);
            float sy = Mth.clamp(baseSc * LabelCompositionElementAccess.visualScale(se.scaleY) * SHAPE_ICON_FOOTPRINT_SCALE, 0.10f, 8.0f);
            // Example: baseSc 1 and visual scale 1 give sx = 1.2, so pixelW = 16 * 1.2 = 19.2.
            float pixelW = Math.max(0.001f, BASE_ICON_PX * sx);
            float pixelH = Math.max(0.001f, BASE_ICON_PX * sy);
            float outlineN = LabelCompositionShapeDraw.outlineThickness(se, pixelW, pixelH);
            float ow = pixelW + outlineN * 2f;
            float oh = pixelH + outlineN * 2f;
            // Normalises negative angles, so -90 becomes 270. Only quarter turns of 90 and 270
            // swap width and height; other angles keep the unrotated box.
            int rot = ((se.rotationDeg % 360) + 360) % 360;
            boolean swap = rot == 90 || rot == 270;
            float cell90W = swap ? oh : ow;
            float cell90H = swap ? ow : oh;
            float content90W = swap ? pixelH : pixelW;
            float content90H = swap ? pixelW : pixelH;
            float bgW = Math.max(0.001f, cell90W);
            float bgH = Math.max(0.001f, cell90H);
            // Shapes get no padding. The background is the outlined cell, and the content is the
            // bare shape.
            return new PendingElement(kind, idx, rawEl,
                    bgW, bgH,
                    Math.max(0.001f, content90W), Math.max(0.001f, content90H),
                    contentScale, "", false, 0, 0, false, 1.0f, 0f, 0f);
        }

        if ("icon".equals(kind) && rawEl instanceof IconElement) {
            IconElement ie = (IconElement) rawEl;
            // Non-letter icons occupy a square of 16 * scale. Example at scale 1 with 10% padding:
            // padPx 1.6, so the background is 19.2 plus twice the outline.
            if (ie.source != IconElement.Source.FIRST_LETTER) {
                float contentW = scaledPixels(BASE_ICON_PX, contentScale);
                float contentH = scaledPixels(BASE_ICON_PX, contentScale);
                float padPx = scaledPadding(pad, contentScale, BASE_ICON_PX);
                float outlineN = outlinePixels(style, contentScale);
                return new PendingElement(kind, idx, rawEl,
                        Math.max(0.001f, contentW + padPx * 2f + outlineN * 2f),
                        Math.max(0.001f, contentH + padPx * 2f + outlineN * 2f),
                        contentW, contentH, contentScale, "", true, 0, 0, false, 1.0f, 0f, 0f);
            }
        }

        String text = LabelCompositionElementAccess.text(rawEl, kind, wp, truncatedDist, displayDistBlocks);
        if (text == null) text = "";
        TextInkBounds ink = TextInkMetrics.measureTextInkBounds(font, text, LabelCompositionElementAccess.visibleTextShadow(style));

        // Icon elements showing a first letter: fit the glyph inside a 16x16 cell by uniform
        // scaling; the cell stays square when the square background is on.
        if ("icon".equals(kind) && rawEl instanceof IconElement
                && ((IconElement) rawEl).source == IconElement.Source.FIRST_LETTER) {
            IconElement ie = (IconElement) rawEl;
            // Pure ASCII text is sized by its ink bounds. Other text uses the advance width and
            // full line height, since its ink bounds are not used here.
            boolean asciiTight = asciiOnly(text);
            int rawTextW = Math.max(1, asciiTight ? ink.width() : font.width(text));
            int rawTextH = Math.max(1, asciiTight ? ink.height() : font.lineHeight);
            float fitScale = FirstLetterIconMath.fitScale(BASE_ICON_PX, rawTextW, rawTextH, font.lineHeight);
            float visibleW = rawTextW * fitScale;
            float visibleH = rawTextH * fitScale;
            // With a square background, the cell is always the 16 px slot. Otherwise it hugs the
            // scaled glyph.
            float cellW = ie.squareBackground ? BASE_ICON_PX : visibleW;
            float cellH = ie.squareBackground ? BASE_ICON_PX : visibleH;
            float clampedScale = Mth.clamp(contentScale, 0.10f, 8.0f);
            float contentW = Math.max(0.001f, cellW * clampedScale);
            float contentH = Math.max(0.001f, cellH * clampedScale);
            float padPx = scaledPadding(pad, contentScale, BASE_ICON_PX);
            float outlineN = outlinePixels(style, contentScale);
            return new PendingElement(kind, idx, rawEl,
                    Math.max(0.001f, contentW + padPx * 2f + outlineN * 2f),
                    Math.max(0.001f, contentH + padPx * 2f + outlineN * 2f),
                    contentW, contentH, contentScale, text, false,
                    asciiTight ? -ink.left : 0, asciiTight ? -ink.top : 0,
                    true, fitScale,
                    ie.squareBackground ? (BASE_ICON_PX - visibleW) * 0.5f : 0f,
                    ie.squareBackground ? (BASE_ICON_PX - visibleH) * 0.5f : 0f);
        }

        // Text-like elements (custom text, distance) are normalized from the font's reference
        // line height to the 16 px base height; other elements use the content scale directly.
        boolean textLikeKind = "text".equals(kind) || "distance".equals(kind);
        float sizingScale = textLikeKind
                ? contentScale * TextInkMetrics.normalizeToHeight(BASE_ICON_PX, TextInkMetrics.referenceLineHeight(font))
                : contentScale;
        float contentW = scaledPixels(ink.width(), sizingScale);
        float contentH = scaledPixels(ink.height(), sizingScale);
        // Text-like padding is measured against the font line height (at least 1). Other kinds use
        // the ink height.
        int padUnit = textLikeKind ? Math.max(1, font.lineHeight) : ink.height();
        float padPx = scaledPadding(pad, sizingScale, padUnit);
        float bgW = Math.max(0.001f, contentW + padPx * 2f);
        float bgH = Math.max(0.001f, contentH + padPx * 2f);
        if (textLikeKind) {
            // Never let the text box be shorter than a 16 px icon row.
            float icon16Scale = scaledPixels(BASE_ICON_PX, contentScale);
            // Example at scale 1 with 10% padding on a 9 px line: padPx 0.9, so bgH is at least 16
            // + 1.8 = 17.8.
            bgH = Math.max(bgH, icon16Scale + padPx * 2f);
        }
        if ("icon".equals(kind) && rawEl instanceof IconElement && ((IconElement) rawEl).squareBackground) {
            float side = Math.max(bgW, bgH);
            bgW = side;
            bgH = side;
        }
        float outlineN = outlinePixels(style, contentScale);
        return new PendingElement(kind, idx, rawEl,
                bgW + outlineN * 2f, bgH + outlineN * 2f,
                contentW, contentH, sizingScale, text, false, -ink.left, -ink.top, false, 1.0f, 0f, 0f);
    }

    /**
     * Outline thickness per side: 100% at scale 1 gives 0.20 * 16 = 3.2 px. It is 0 when there is
     * no style or the outline is disabled.
     */
    static float outlinePixels(ElementStyle style, float contentScale) {
        if (style == null || !style.outlineEnabled) return 0f;
        float normalized = Mth.clamp(style.outlineThicknessPercent / 100f, 0f, 1f);
        float px = normalized * 0.20f * BASE_ICON_PX * Mth.clamp(contentScale, 0.10f, 8.0f);
        return Math.max(0f, px);
    }

    private static float scaledPixels(int basePx, float scale) {
        // The base is floored at 1, so zero-width ink still measures 1 * scale. Scale is clamped
        // to 0.10..8.0.
        return Math.max(0.001f, Math.max(1, basePx) * Mth.clamp(scale, 0.10f, 8.0f));
    }

    private static float scaledPadding(int paddingPercent, float scale, int basePx) {
        float clampedScale = Mth.clamp(scale, 0.10f, 8.0f);
        // Example: 10% of a 16 px base at scale 2 gives 3.2 px of padding per side.
        return Math.max(0f, Mth.clamp(paddingPercent, 0, 100) / 100f * Math.max(1, basePx) * clampedScale);
    }

    private static boolean asciiOnly(String text) {
        // Null counts as ASCII. An empty string also returns true, because the loop never runs.
        if (text == null) return true;
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            if (cp < 0 || cp >= 128) return false;
            i += Character.charCount(cp);
        }
        return true;
    }

    /**
     * Measured sizes and draw offsets of one element before it is given a position in the stack.
     */
    private record PendingElement(String kind,
                                  int index,
                                  Object element,
                                  float bgW,
                                  float bgH,
                                  float contentW,
                                  float contentH,
                                  float contentScale,
                                  String text,
                                  boolean blockIcon,
                                  int textDrawX,
                                  int textDrawY,
                                  boolean fitInsideCell,
                                  float fitScale,
                                  float fitTranslateX,
                                  float fitTranslateY) {
    }
}
