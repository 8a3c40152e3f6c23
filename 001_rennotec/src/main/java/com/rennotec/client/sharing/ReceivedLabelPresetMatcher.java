/*
 * Scores candidate presets against an incoming label and keeps the one with the lowest distance.
 * Each composition is reduced to a four-bit mask of visible element kinds (icon 1, text 2,
 * distance 4, shape 8), and presets sharing no kind are skipped. Ranking is lexicographic. It
 * first uses a kind distance built from differing kinds, then icon-source and shape-type
 * mismatches. It then uses a style distance that sums per-property penalties, each capped at one,
 * over the shared elements and the globals. Ties on both keys keep the earliest preset in list
 * order.
 */
package com.rennotec.client.sharing;

import com.rennotec.client.label.compose.AngleVisibility;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;

import java.util.List;
import java.util.Objects;

/** Picks the visible local preset most similar to an incoming label composition. */
public final class ReceivedLabelPresetMatcher {
    /**
     * Bit i of a visible mask corresponds to KINDS.get(i). The list also serves as the layer order
     * when a composition has none, and the pairwise layer comparison depends on its order.
     */
    private static final List<String> KINDS = List.of("icon", "text", "distance", "shape");

    private ReceivedLabelPresetMatcher() {}

    public static LabelPreset bestMatch(LabelComposition incoming, LabelGlobals incomingGlobals,
                                        List<LabelPreset> visiblePresets) {
        int incomingKinds = visibleMask(incoming, incomingGlobals);
        // An incoming label with nothing visible yields null, as does a null preset list.
        if (incomingKinds == 0 || visiblePresets == null) return null;
        LabelPreset best = null;
        int bestKindDistance = Integer.MAX_VALUE;
        double bestStyleDistance = Double.POSITIVE_INFINITY;
        for (LabelPreset preset : visiblePresets) {
            // Presets hidden from lists or flagged blockOnly are never offered.
            if (preset == null || !preset.visibleInLists || preset.blockOnly) continue;
            int presetKinds = visibleMask(preset.composition, preset.globals);
            int shared = incomingKinds & presetKinds;
            if (shared == 0) continue;
            // Each kind present on only one side costs 8, so one extra or missing element
            // outweighs an icon-source mismatch (2) and a shape-type mismatch (1) together.
            // Example: incoming icon+text (mask 3) against a preset with icon+shape (mask 9) gives
            // XOR 10, which has two bits set, so the cost is 16; with differing icon sources it
            // becomes 18.
            int kindDistance = Integer.bitCount(incomingKinds ^ presetKinds) * 8;
            if ((shared & 1) != 0 && iconSource(incoming) != iconSource(preset.composition)) {
                kindDistance += 2;
            }
            if ((shared & 8) != 0 && incoming.shape.type != preset.composition.shape.type) {
                kindDistance++;
            }
            double styleDistance = compositionDistance(incoming, preset.composition, shared)
                    + globalsDistance(incomingGlobals, preset.globals);
            // Strict less-than on both keys means the first preset to reach a given score wins any
            // tie.
            if (kindDistance < bestKindDistance
                    || kindDistance == bestKindDistance && styleDistance < bestStyleDistance) {
                best = preset;
                bestKindDistance = kindDistance;
                bestStyleDistance = styleDistance;
            }
        }
        return best;
    }

    /**
     * A kind counts only when the layer order names it and the element exists and is visible.
     * Distance also needs globals that show distance, or no globals at all.
     */
    private static int visibleMask(LabelComposition c, LabelGlobals g) {
        if (c == null) return 0;
        List<String> order = c.layerOrder != null ? c.layerOrder : KINDS;
        int mask = 0;
        if (order.contains("icon") && c.icon != null && c.icon.visible) mask |= 1;
        if (order.contains("text") && c.text != null && c.text.visible) mask |= 2;
        if (order.contains("distance") && c.distance != null && c.distance.visible
                && (g == null || g.showDistance)) mask |= 4;
        if (order.contains("shape") && c.shape != null && c.shape.visible) mask |= 8;
        return mask;
    }

    private static IconElement.Source iconSource(LabelComposition composition) {
        // A null source is treated as FIRST_LETTER, so null and FIRST_LETTER compare equal.
        return composition.icon.source != null ? composition.icon.source : IconElement.Source.FIRST_LETTER;
    }

    /**
     * Element terms are added only for kinds in shared, which guarantees both sides have that
     * element non-null. Group offsets are charged for every pair.
     */
    private static double compositionDistance(LabelComposition a, LabelComposition b, int shared) {
        double d = difference(a.groupOffsetX, b.groupOffsetX, 16)
                + difference(a.groupOffsetY, b.groupOffsetY, 16);
        if ((shared & 1) != 0) d += transform(a.icon.offsetX, a.icon.offsetY, a.icon.scale,
                b.icon.offsetX, b.icon.offsetY, b.icon.scale)
                + styleDistance(a.icon.style, b.icon.style)
                + angleDistance(a.icon.angleVisibility, b.icon.angleVisibility)
                + mismatch(a.icon.hideWhenNear, b.icon.hideWhenNear)
                + mismatch(a.icon.showOnlyWhenFacing, b.icon.showOnlyWhenFacing)
                + mismatch(a.icon.squareBackground, b.icon.squareBackground)
                + mismatch(a.icon.capitalizeInitial, b.icon.capitalizeInitial);
        if ((shared & 2) != 0) d += transform(a.text.offsetX, a.text.offsetY, a.text.scale,
                b.text.offsetX, b.text.offsetY, b.text.scale)
                + styleDistance(a.text.style, b.text.style)
                + angleDistance(a.text.angleVisibility, b.text.angleVisibility)
                + mismatch(a.text.hideWhenNear, b.text.hideWhenNear)
                + mismatch(a.text.showOnlyWhenFacing, b.text.showOnlyWhenFacing);
        if ((shared & 4) != 0) d += transform(a.distance.offsetX, a.distance.offsetY, a.distance.scale,
                b.distance.offsetX, b.distance.offsetY, b.distance.scale)
                + styleDistance(a.distance.style, b.distance.style)
                + angleDistance(a.distance.angleVisibility, b.distance.angleVisibility)
                + mismatch(a.distance.hideWhenNear, b.distance.hideWhenNear)
                + mismatch(a.distance.showOnlyWhenFacing, b.distance.showOnlyWhenFacing)
                + mismatch(a.distance.alwaysShow, b.distance.alwaysShow)
                + mismatch(a.distance.shortenDistance, b.distance.shortenDistance)
                + difference(a.distance.nearFadeBlocks, b.distance.nearFadeBlocks, 20);
        if ((shared & 8) != 0) {
            // The transform uses scaleX as its scale, and scaleY is scored separately with the
            // same range of 1.
            d += transform(a.shape.offsetX, a.shape.offsetY, a.shape.scaleX,
                    b.shape.offsetX, b.shape.offsetY, b.shape.scaleX)
                    + difference(a.shape.scaleY, b.shape.scaleY, 1)
                    + rotationDistance(a.shape.rotationDeg, b.shape.rotationDeg)
                    + styleDistance(a.shape.style, b.shape.style)
                    + angleDistance(a.shape.angleVisibility, b.shape.angleVisibility)
                    + mismatch(a.shape.hideWhenNear, b.shape.hideWhenNear)
                    + mismatch(a.shape.showOnlyWhenFacing, b.shape.showOnlyWhenFacing)
                    + mismatch(a.shape.coloredFill, b.shape.coloredFill)
                    + difference(a.shape.fillOpacityPercent, b.shape.fillOpacityPercent, 100)
                    + mismatch(a.shape.outlineEnabled, b.shape.outlineEnabled);
            // Fill RGB is compared only when neither side uses a colored fill; otherwise the
            // stored colour is ignored.
            if (!a.shape.coloredFill && !b.shape.coloredFill) {
                d += rgbDistance(a.shape.fillRgb, b.shape.fillRgb);
            }
            // Outline details are compared only when both shapes draw outlines; a one-sided
            // outline is already charged by the mismatch above.
            if (a.shape.outlineEnabled && b.shape.outlineEnabled) {
                d += mismatch(a.shape.coloredOutline, b.shape.coloredOutline)
                        + difference(a.shape.outlineOpacityPercent, b.shape.outlineOpacityPercent, 100)
                        + difference(a.shape.outlineThicknessPercent, b.shape.outlineThicknessPercent, 100);
                if (!a.shape.coloredOutline && !b.shape.coloredOutline) {
                    d += rgbDistance(a.shape.outlineRgb, b.shape.outlineRgb);
                }
            }
        }
        // For each pair of shared kinds, adds 1 when the two layer orders stack them differently.
        // Shared kinds are always named in both orders, because visibleMask required it. Example:
        // with icon and text shared, the order [text, icon] against the default puts icon above
        // text on one side only, which adds 1.
        for (int i = 0; i < KINDS.size(); i++) {
            for (int j = i + 1; j < KINDS.size(); j++) {
                if ((shared & (1 << i)) == 0 || (shared & (1 << j)) == 0) continue;
                List<String> ao = a.layerOrder != null ? a.layerOrder : KINDS;
                List<String> bo = b.layerOrder != null ? b.layerOrder : KINDS;
                d += mismatch(ao.indexOf(KINDS.get(i)) < ao.indexOf(KINDS.get(j)),
                        bo.indexOf(KINDS.get(i)) < bo.indexOf(KINDS.get(j)));
            }
        }
        return d;
    }

    /**
     * Offsets saturate at a 16-unit gap and scale saturates at a gap of 1.
     */
    private static double transform(float ax, float ay, float as,
                                    float bx, float by, float bs) {
        return difference(ax, bx, 16) + difference(ay, by, 16) + difference(as, bs, 1);
    }

    private static double styleDistance(ElementStyle valueA, ElementStyle valueB) {
        // A null style is compared as a default-constructed one, so null against defaults costs
        // nothing.
        ElementStyle a = valueA != null ? valueA : new ElementStyle();
        ElementStyle b = valueB != null ? valueB : new ElementStyle();
        double d = mismatch(a.backgroundEnabled, b.backgroundEnabled)
                + mismatch(a.outlineEnabled, b.outlineEnabled)
                + mismatch(a.shadowEnabled, b.shadowEnabled);
        // Background opacity, padding, colour mode and fill are scored only when both sides enable
        // a background.
        if (a.backgroundEnabled && b.backgroundEnabled) {
            d += difference(a.opacityPercent, b.opacityPercent, 100)
                    + difference(a.paddingPercent, b.paddingPercent, 100)
                    + mismatch(a.backgroundColorMode, b.backgroundColorMode)
                    + mismatch(a.coloredFill, b.coloredFill);
            if (!a.coloredFill && !b.coloredFill) {
                d += rgbDistance(a.backgroundColorRgb, b.backgroundColorRgb);
            }
        }
        if (a.outlineEnabled && b.outlineEnabled) {
            d += mismatch(a.coloredOutline, b.coloredOutline)
                    + difference(a.outlineThicknessPixels, b.outlineThicknessPixels, 4)
                    + difference(a.outlineThicknessPercent, b.outlineThicknessPercent, 100);
        }
        if (a.shadowEnabled && b.shadowEnabled) {
            d += difference(a.shadowOpacityPercent, b.shadowOpacityPercent, 100);
        }
        return d;
    }

    private static double angleDistance(AngleVisibility valueA, AngleVisibility valueB) {
        AngleVisibility a = valueA != null ? valueA : new AngleVisibility();
        AngleVisibility b = valueB != null ? valueB : new AngleVisibility();
        // Hide and fade angles are compared only when both sides enable angle visibility, and each
        // saturates at a 180-degree gap.
        return mismatch(a.enabled, b.enabled) + (a.enabled && b.enabled
                ? difference(a.hideAngleDeg, b.hideAngleDeg, 180)
                + difference(a.fadeAngleDeg, b.fadeAngleDeg, 180) : 0);
    }

    /**
     * Null globals compare as defaults. The fade distances are nullable, so a value present on one
     * side only costs 1.
     */
    private static double globalsDistance(LabelGlobals valueA, LabelGlobals valueB) {
        LabelGlobals a = valueA != null ? valueA : new LabelGlobals();
        LabelGlobals b = valueB != null ? valueB : new LabelGlobals();
        return difference(a.totalScale, b.totalScale, 1) + difference(a.labelContentScale, b.labelContentScale, 1)
                + difference(a.distanceContentScale, b.distanceContentScale, 1)
                + difference(a.labelEyeOffset, b.labelEyeOffset, 4)
                + mismatch(a.showDistance, b.showDistance) + mismatch(a.alwaysShowDistance, b.alwaysShowDistance)
                + nullableDifference(a.labelFadeStartBlocks, b.labelFadeStartBlocks, 64)
                + nullableDifference(a.labelFadeEndBlocks, b.labelFadeEndBlocks, 64)
                + mismatch(a.colorLabels, b.colorLabels) + mismatch(a.textShadow, b.textShadow)
                + difference(a.textShadowOpacityPercent, b.textShadowOpacityPercent, 100)
                + difference(a.textShadowDarkenMul, b.textShadowDarkenMul, 1)
                + mismatch(a.alwaysCenterHorizontally, b.alwaysCenterHorizontally)
                + arrayDistance(a.scaleAnchorDistances, b.scaleAnchorDistances, 100)
                + arrayDistance(a.scaleAnchorSizes, b.scaleAnchorSizes, 32);
    }

    /**
     * The same array instance, including both null, costs 0, and exactly one null costs 1.
     * Otherwise the length gap saturates at 7 and only overlapping indices are compared. Example:
     * lengths 3 and 5 add 2/7 ≈ 0.29 plus three element gaps.
     */
    private static double arrayDistance(int[] a, int[] b, double range) {
        if (a == b) return 0;
        if (a == null || b == null) return 1;
        double d = difference(a.length, b.length, 7);
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            d += difference(a[i], b[i], range);
        }
        return d;
    }

    private static double nullableDifference(Float a, Float b, double range) {
        // When either value is null, mismatch gives 0 if both are null and 1 if only one is.
        return a == null || b == null ? mismatch(a, b) : difference(a, b, range);
    }

    private static double rgbDistance(int a, int b) {
        // Averages the three per-channel gaps of the low 24 bits, so the result stays within 0..1
        // and any higher bits are ignored. Example: 0xFF0000 against 0x000000 gives (1 + 0 + 0) /
        // 3 ≈ 0.33.
        return (difference((a >> 16) & 255, (b >> 16) & 255, 255)
                + difference((a >> 8) & 255, (b >> 8) & 255, 255)
                + difference(a & 255, b & 255, 255)) / 3;
    }

    private static double rotationDistance(int a, int b) {
        // floorMod maps both angles into 0..359, so -90 equals 270. The shorter way round is then
        // taken: 10 and 350 give min(340, 20) = 20, which is 20/180 ≈ 0.11.
        int delta = Math.floorMod(a, 360) - Math.floorMod(b, 360);
        int distance = Math.abs(delta);
        return Math.min(distance, 360 - distance) / 180d;
    }

    private static double difference(double a, double b, double range) {
        // Values equal under Double.compare, including matching infinities or two NaNs, cost 0,
        // and any other non-finite value costs 1. Otherwise the gap divided by range is capped at
        // 1: a 0.5 gap at range 1 gives 0.5, and a 40-unit gap at range 16 gives 1.
        if (Double.compare(a, b) == 0) return 0;
        if (!Double.isFinite(a) || !Double.isFinite(b)) return 1;
        return Math.min(1, Math.abs(a - b) / range);
    }

    private static int mismatch(Object a, Object b) {
        // Objects.equals makes two nulls match.
        return Objects.equals(a, b) ? 0 : 1;
    }
}
