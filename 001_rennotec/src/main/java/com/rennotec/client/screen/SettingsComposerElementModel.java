/*
 * Reads and writes the fields the four composer element classes share: visibility, scale, offsets,
 * style, angle visibility and two visibility rules. Each method takes a single Object and tests it
 * against IconElement, TextElement, DistanceElement and ShapeElement in turn. Getters given null
 * or any other type return a fallback (false, 0, 1, or a new default object), and setters leave
 * such input untouched. Only ShapeElement keeps separate X and Y scale, and the uniform accessors
 * map onto its scaleX.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.AngleVisibility;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;

import net.minecraft.util.Mth;

final class SettingsComposerElementModel {
    private SettingsComposerElementModel() {
    }

    /**
     * The chain ends with && on the last instanceof, so null or an unknown type reads as false;
     * the other boolean getters do the same.
     */
    static boolean visible(Object element) {
        if (element instanceof IconElement e) return e.visible;
        if (element instanceof TextElement e) return e.visible;
        if (element instanceof DistanceElement e) return e.visible;
        return element instanceof ShapeElement e && e.visible;
    }

    static void setVisible(Object element, boolean visible) {
        if (element instanceof IconElement e) e.visible = visible;
        if (element instanceof TextElement e) e.visible = visible;
        if (element instanceof DistanceElement e) e.visible = visible;
        if (element instanceof ShapeElement e) e.visible = visible;
    }

    /**
     * Multiplies the config-wide content scale (distanceContentScale for the "distance" kind,
     * labelContentScale for any other) by the element's scale, then clamps to 0.1..8. Example:
     * base 2 times scale 5 gives 10, returned as 8. A null cfg or element gives 1.
     */
    static float contentScale(ModConfig cfg, String kind, Object element) {
        if (cfg == null || element == null) return 1f;
        float base = "distance".equals(kind) ? cfg.distanceContentScale : cfg.labelContentScale;
        return Mth.clamp(base * scale(element), 0.1f, 8f);
    }

    static float scale(Object element) {
        if (element instanceof IconElement e) return e.scale;
        if (element instanceof TextElement e) return e.scale;
        if (element instanceof DistanceElement e) return e.scale;
        return element instanceof ShapeElement e ? e.scaleX : 1f;
    }

    /**
     * Vertical counterpart of scale. Only a shape has its own scaleY; other elements scale
     * uniformly.
     */
    static float scaleY(Object element) {
        if (element instanceof ShapeElement e) return e.scaleY;
        return scale(element);
    }

    /**
     * Clamps once and writes the same value to every scale field, so a shape loses any difference
     * between its X and Y scale.
     */
    static void setScale(Object element, float scale, float min, float max) {
        float clamped = Mth.clamp(scale, min, max);
        if (element instanceof IconElement e) e.scale = clamped;
        if (element instanceof TextElement e) e.scale = clamped;
        if (element instanceof DistanceElement e) e.scale = clamped;
        if (element instanceof ShapeElement e) {
            e.scaleX = clamped;
            e.scaleY = clamped;
        }
    }

    /**
     * Clamps each axis independently against the same bounds; shape must not be null.
     */
    static void setShapeScale(ShapeElement shape, float sx, float sy, float min, float max) {
        shape.scaleX = Mth.clamp(sx, min, max);
        shape.scaleY = Mth.clamp(sy, min, max);
    }

    static float offsetX(Object element) {
        if (element instanceof IconElement e) return e.offsetX;
        if (element instanceof TextElement e) return e.offsetX;
        if (element instanceof DistanceElement e) return e.offsetX;
        return element instanceof ShapeElement e ? e.offsetX : 0f;
    }

    static float offsetY(Object element) {
        if (element instanceof IconElement e) return e.offsetY;
        if (element instanceof TextElement e) return e.offsetY;
        if (element instanceof DistanceElement e) return e.offsetY;
        return element instanceof ShapeElement e ? e.offsetY : 0f;
    }

    static void setOffsets(Object element, float x, float y) {
        if (element instanceof IconElement e) {
            e.offsetX = x;
            e.offsetY = y;
        }
        if (element instanceof TextElement e) {
            e.offsetX = x;
            e.offsetY = y;
        }
        if (element instanceof DistanceElement e) {
            e.offsetX = x;
            e.offsetY = y;
        }
        if (element instanceof ShapeElement e) {
            e.offsetX = x;
            e.offsetY = y;
        }
    }

    /**
     * The fallback is a new ElementStyle on each call, so changes made to the style returned for
     * null or unknown input are kept nowhere.
     */
    static ElementStyle style(Object element) {
        if (element instanceof IconElement e) return e.style;
        if (element instanceof TextElement e) return e.style;
        if (element instanceof DistanceElement e) return e.style;
        return element instanceof ShapeElement e ? e.style : new ElementStyle();
    }

    /**
     * @return whether the icon, text or distance style, or the shape, uses
     *         the waypoint color via {@code coloredFill} or
     *         {@code coloredOutline}.
     */
    static boolean hasPreviewColorUsers(LabelComposition comp) {
        if (comp == null) return false;
        for (String kind : new String[]{"icon", "text", "distance"}) {
            Object el = comp.elementForKind(kind);
            ElementStyle st = el != null ? style(el) : null;
            if (st != null && (st.coloredFill || st.coloredOutline)) return true;
        }
        // The shape is tested on its own coloredFill and coloredOutline fields, not on the
        // ElementStyle that style() returns for it.
        ShapeElement shape = comp.shape;
        return shape != null && (shape.coloredFill || shape.coloredOutline);
    }

    /**
     * As with style(), unknown input gets a fresh default AngleVisibility that nothing keeps.
     */
    static AngleVisibility angleVisibility(Object element) {
        if (element instanceof IconElement e) return e.angleVisibility;
        if (element instanceof TextElement e) return e.angleVisibility;
        if (element instanceof DistanceElement e) return e.angleVisibility;
        return element instanceof ShapeElement e ? e.angleVisibility : new AngleVisibility();
    }

    static boolean hideWhenNear(Object element) {
        if (element instanceof IconElement e) return e.hideWhenNear;
        if (element instanceof TextElement e) return e.hideWhenNear;
        if (element instanceof DistanceElement e) return e.hideWhenNear;
        return element instanceof ShapeElement e && e.hideWhenNear;
    }

    static void setHideWhenNear(Object element, boolean value) {
        if (element instanceof IconElement e) e.hideWhenNear = value;
        if (element instanceof TextElement e) e.hideWhenNear = value;
        if (element instanceof DistanceElement e) e.hideWhenNear = value;
        if (element instanceof ShapeElement e) e.hideWhenNear = value;
    }

    static boolean showOnlyWhenFacing(Object element) {
        if (element instanceof IconElement e) return e.showOnlyWhenFacing;
        if (element instanceof TextElement e) return e.showOnlyWhenFacing;
        if (element instanceof DistanceElement e) return e.showOnlyWhenFacing;
        return element instanceof ShapeElement e && e.showOnlyWhenFacing;
    }

    static void setShowOnlyWhenFacing(Object element, boolean value) {
        if (element instanceof IconElement e) e.showOnlyWhenFacing = value;
        if (element instanceof TextElement e) e.showOnlyWhenFacing = value;
        if (element instanceof DistanceElement e) e.showOnlyWhenFacing = value;
        if (element instanceof ShapeElement e) e.showOnlyWhenFacing = value;
    }
}
