/*
 * Builds, migrates, compares and deep-copies label compositions, each made of optional icon, text,
 * distance and shape elements plus a group offset and a layer order. fromLegacy and
 * defaultComposition create fresh compositions, and migrate fills gaps in a parsed one in place.
 * The public equality methods differ only in which per-element helper they call and how they treat
 * layer order, so a field added to an element must be added to its equals helper, any ignoring
 * variant and its copy helper together. copyWithSourcedFieldsFrom chains deepCopy and
 * preserveSourcedFields to take styling from one composition and content sources from another.
 */
package com.rennotec.client.label.compose;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;

/**
 * Helpers for {@link LabelComposition}: building from legacy config, structural
 * equality, schema migration and deep copies.
 */
@Environment(EnvType.CLIENT)
public final class LabelCompositions {

    /**
     * Immutable list of the four layer kinds. migrate uses it as the fallback layer order, and
     * visibleLayerOrder appends it after a composition's own order so that visible kinds missing
     * from that order still appear.
     */
    private static final List<String> STANDARD_LAYER_ORDER = List.of("icon", "text", "distance", "shape");

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private LabelCompositions() {}

    /**
     * Build a composition from the legacy {@link ModConfig} fields.
     */
    public static LabelComposition fromLegacy(ModConfig cfg) {
        // The icon and distance elements are always created, the text element only in TEXT mode,
        // and the shape field is left untouched. Legacy colour and size settings are copied into
        // each element's style with the same opacity, padding and shadow values.
        LabelComposition c = new LabelComposition();

        IconElement icon = new IconElement();
        icon.visible = true;
        // Only the ICON label type gives a block icon; every other type, TEXT included, gets the
        // first-letter source.
        if (cfg.defaultLabelType == Waypoint.LabelType.ICON) {
            icon.source = IconElement.Source.BLOCK;
            // A null fallback id is replaced by the grass block id, so a BLOCK source never
            // carries a null iconId from here.
            icon.iconId = cfg.labelIconFallbackId != null ? cfg.labelIconFallbackId : "minecraft:grass_block";
        } else {
            icon.source = IconElement.Source.FIRST_LETTER;
        }
        icon.capitalizeInitial = cfg.initialAlwaysCapitalize;
        icon.squareBackground = cfg.initialSquareBackground;
        // Icon and text share labelContentScale, while the distance element is fixed at 1.0 below.
        icon.scale = cfg.labelContentScale;
        icon.style.opacityPercent = cfg.labelOpacityPercent;
        icon.style.paddingPercent = legacyPaddingPercent(cfg);
        icon.style.backgroundEnabled = true;
        icon.style.backgroundColorMode = 0;
        // labelTextShadow can be null; null is treated as shadow on, and the same rule is repeated
        // for text and distance.
        icon.style.shadowEnabled = cfg.labelTextShadow != null ? cfg.labelTextShadow : true;
        icon.style.shadowOpacityPercent = cfg.labelTextShadowOpacityPercent;
        c.icon = icon;

        // The icon built above is kept but made invisible, so equality checks still compare its
        // fields even though it is not shown.
        if (cfg.defaultLabelType == Waypoint.LabelType.TEXT) {
            TextElement text = new TextElement();
            text.visible = true;
            text.source = TextElement.Source.WAYPOINT_NAME;
            text.scale = cfg.labelContentScale;
            text.style.opacityPercent = cfg.labelOpacityPercent;
            text.style.paddingPercent = legacyPaddingPercent(cfg);
            text.style.backgroundEnabled = true;
            text.style.backgroundColorMode = 0;
            text.style.shadowEnabled = cfg.labelTextShadow != null ? cfg.labelTextShadow : true;
            text.style.shadowOpacityPercent = cfg.labelTextShadowOpacityPercent;
            c.text = text;
            // In TEXT mode the icon element is hidden.
            c.icon.visible = false;
        }

        DistanceElement dist = new DistanceElement();
        // The distance element is created even when showDistance is false; only its visible flag
        // changes.
        dist.visible = cfg.showDistance;
        dist.alwaysShow = cfg.alwaysShowDistance;
        dist.scale = 1.0f;
        dist.style.opacityPercent = cfg.labelOpacityPercent;
        dist.style.paddingPercent = legacyPaddingPercent(cfg);
        dist.style.backgroundEnabled = true;
        dist.style.backgroundColorMode = 0;
        dist.style.shadowEnabled = cfg.labelTextShadow != null ? cfg.labelTextShadow : true;
        dist.style.shadowOpacityPercent = cfg.labelTextShadowOpacityPercent;
        c.distance = dist;

        // Clearing discards whatever order the constructor supplied, so the result has exactly two
        // entries, for example [text, distance] in TEXT mode and [icon, distance] otherwise.
        c.layerOrder.clear();
        if (cfg.defaultLabelType == Waypoint.LabelType.TEXT) {
            c.layerOrder.add("text");
        } else {
            c.layerOrder.add("icon");
        }
        c.layerOrder.add("distance");
        return c;
    }

    /**
     * Converts the legacy pad value to a percent by multiplying by 10 and rounding, then clamping
     * to 0–100: 2.5 gives 25, 12.0 gives 120 clamped to 100, and -1.0 gives 0.
     */
    private static int legacyPaddingPercent(ModConfig cfg) {
        return Mth.clamp(Math.round(cfg.labelBgPad * 10.0f), 0, 100);
    }

    /** Default composition for a brand-new waypoint (icon + distance). */
    public static LabelComposition defaultComposition() {
        // Reads no config; every field not set here keeps its constructor default, and the layer
        // order ends up as [icon, distance].
        LabelComposition c = new LabelComposition();
        IconElement icon = new IconElement();
        icon.visible = true;
        icon.source = IconElement.Source.FIRST_LETTER;
        icon.capitalizeInitial = true;
        icon.squareBackground = true;
        c.icon = icon;
        DistanceElement dist = new DistanceElement();
        dist.visible = true;
        dist.alwaysShow = true;
        c.distance = dist;
        c.layerOrder.clear();
        c.layerOrder.add("icon");
        c.layerOrder.add("distance");
        return c;
    }

    /**
     * Migrate a parsed composition to the current schema. Fills in a missing
     * layer order and missing {@link ElementStyle} / {@link AngleVisibility}
     * sub-objects of present elements, then sets {@code schemaVersion} to 1.
     */
    public static LabelComposition migrate(LabelComposition c) {
        // Works on the given instance and returns it, so callers may use either the argument or
        // the result; null passes straight through.
        if (c == null) return null;
        if (c.layerOrder == null) {
            // A missing order becomes all four standard kinds, even if some of those elements are
            // null.
            c.layerOrder = new ArrayList<>(STANDARD_LAYER_ORDER);
        }
        // Only elements that exist get default sub-objects; null elements stay null, so migration
        // never adds an element.
        if (c.icon != null && c.icon.style == null) c.icon.style = new ElementStyle();
        if (c.text != null && c.text.style == null) c.text.style = new ElementStyle();
        if (c.distance != null && c.distance.style == null) c.distance.style = new ElementStyle();
        if (c.shape != null && c.shape.style == null) c.shape.style = new ElementStyle();
        if (c.icon != null && c.icon.angleVisibility == null) c.icon.angleVisibility = new AngleVisibility();
        if (c.text != null && c.text.angleVisibility == null) c.text.angleVisibility = new AngleVisibility();
        if (c.distance != null && c.distance.angleVisibility == null) c.distance.angleVisibility = new AngleVisibility();
        if (c.shape != null && c.shape.angleVisibility == null) c.shape.angleVisibility = new AngleVisibility();
        // Set regardless of the previous value, including one already higher than 1.
        c.schemaVersion = 1;
        return c;
    }

    /**
     * Structural equality against a preset origin. Like {@link #equals}, but the
     * layer order is compared only over kinds visible on either side.
     */
    public static boolean equalsPresetOrigin(LabelComposition current, LabelComposition origin) {
        // Unlike equals, hidden layers cannot change the layer-order result, though the element
        // comparisons below still compare hidden elements field by field.
        if (current == origin) return true;
        if (current == null || origin == null) return false;
        if (Float.compare(current.groupOffsetX, origin.groupOffsetX) != 0) return false;
        if (Float.compare(current.groupOffsetY, origin.groupOffsetY) != 0) return false;
        // Both sides are filtered against the same pair, so for the four standard kinds they hold
        // the same set and differ only in order. Example: current [icon, text, distance] with text
        // hidden on both sides, and origin [text, icon, distance], both reduce to [icon, distance]
        // and match.
        if (!Objects.equals(visibleLayerOrder(current, origin), visibleLayerOrder(origin, current))) return false;
        if (!equalsIcon(current.icon, origin.icon)) return false;
        if (!equalsText(current.text, origin.text)) return false;
        if (!equalsDist(current.distance, origin.distance)) return false;
        if (!equalsShape(current.shape, origin.shape)) return false;
        return true;
    }

    /**
     * Layer order is compared as a list, so order, duplicates and unknown kinds all count.
     * Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    public static boolean equals(LabelComposition a, LabelComposition b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (Float.compare(a.groupOffsetX, b.groupOffsetX) != 0) return false;
        if (Float.compare(a.groupOffsetY, b.groupOffsetY) != 0) return false;
        if (!Objects.equals(a.layerOrder, b.layerOrder)) return false;
        if (!equalsIcon(a.icon, b.icon)) return false;
        if (!equalsText(a.text, b.text)) return false;
        if (!equalsDist(a.distance, b.distance)) return false;
        if (!equalsShape(a.shape, b.shape)) return false;
        return true;
    }

    /**
     * Like {@link #equals}, but ignores the icon's source, icon id and custom
     * icon file.
     */
    public static boolean equalsIgnoringIconSource(LabelComposition a, LabelComposition b) {
        // Only the icon's source fields are skipped; the text element's source and literal text
        // still take part.
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (Float.compare(a.groupOffsetX, b.groupOffsetX) != 0) return false;
        if (Float.compare(a.groupOffsetY, b.groupOffsetY) != 0) return false;
        if (!Objects.equals(a.layerOrder, b.layerOrder)) return false;
        if (!equalsIconIgnoringSource(a.icon, b.icon)) return false;
        if (!equalsText(a.text, b.text)) return false;
        if (!equalsDist(a.distance, b.distance)) return false;
        if (!equalsShape(a.shape, b.shape)) return false;
        return true;
    }

    /**
     * Skips exactly the fields that preserveSourcedFields copies: icon source, iconId and
     * customIconFile, and text source and literalText.
     */
    public static boolean equalsIgnoringSourcedFields(LabelComposition a, LabelComposition b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (Float.compare(a.groupOffsetX, b.groupOffsetX) != 0) return false;
        if (Float.compare(a.groupOffsetY, b.groupOffsetY) != 0) return false;
        if (!Objects.equals(a.layerOrder, b.layerOrder)) return false;
        if (!equalsIconIgnoringSource(a.icon, b.icon)) return false;
        if (!equalsTextIgnoringSource(a.text, b.text)) return false;
        if (!equalsDist(a.distance, b.distance)) return false;
        if (!equalsShape(a.shape, b.shape)) return false;
        return true;
    }

    /**
     * Returns null when styleSource is null, and a plain deep copy when sourcedFieldSource is
     * null. Neither argument is modified.
     */
    public static LabelComposition copyWithSourcedFieldsFrom(LabelComposition styleSource,
            LabelComposition sourcedFieldSource) {
        // Copying first means preserveSourcedFields writes into the new object rather than into
        // styleSource's elements.
        LabelComposition out = deepCopy(styleSource);
        if (out != null && sourcedFieldSource != null) {
            preserveSourcedFields(out, sourcedFieldSource);
        }
        return out;
    }

    /**
     * Mutates target. A source field is copied only when the element exists on both sides, so a
     * missing icon or text on either side leaves target's element as it was.
     */
    public static void preserveSourcedFields(LabelComposition target,
            LabelComposition source) {
        if (target == null || source == null) return;
        if (target.icon != null && source.icon != null) {
            target.icon.source = source.icon.source;
            target.icon.iconId = source.icon.iconId;
            target.icon.customIconFile = source.icon.customIconFile;
        }
        if (target.text != null && source.text != null) {
            target.text.source = source.text.source;
            target.text.literalText = source.text.literalText;
        }
    }

    /**
     * Compares all twelve style fields with ==. copyStyle copies the same twelve, so the two lists
     * must stay in step.
     */
    private static boolean equalsStyle(ElementStyle a, ElementStyle b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.opacityPercent == b.opacityPercent
                && a.paddingPercent == b.paddingPercent
                && a.backgroundEnabled == b.backgroundEnabled
                && a.backgroundColorMode == b.backgroundColorMode
                && a.backgroundColorRgb == b.backgroundColorRgb
                && a.coloredFill == b.coloredFill
                && a.outlineEnabled == b.outlineEnabled
                && a.outlineThicknessPixels == b.outlineThicknessPixels
                && a.outlineThicknessPercent == b.outlineThicknessPercent
                && a.coloredOutline == b.coloredOutline
                && a.shadowEnabled == b.shadowEnabled
                && a.shadowOpacityPercent == b.shadowOpacityPercent;
    }

    /**
     * Layer kinds visible in this composition or its peer, in this composition's
     * layer order followed by any remaining kinds in the standard order.
     */
    private static List<String> visibleLayerOrder(LabelComposition self, LabelComposition peer) {
        // Example: self order [distance, icon] with shape visible only in peer gives [distance,
        // icon, shape], where shape comes from the standard-order pass.
        ArrayList<String> out = new ArrayList<>();
        appendVisibleLayerOrder(out, self.layerOrder, self, peer);
        appendVisibleLayerOrder(out, STANDARD_LAYER_ORDER, self, peer);
        return out;
    }

    private static void appendVisibleLayerOrder(List<String> out, List<String> order,
                                                LabelComposition self, LabelComposition peer) {
        // A null order adds nothing, and null or already-added kinds are skipped, so the result
        // never holds duplicates.
        if (order == null) return;
        for (String kind : order) {
            if (kind == null || out.contains(kind)) continue;
            // A kind counts if either side shows it, so hiding an element on only one side still
            // keeps it in both filtered orders.
            if (elementVisible(self, kind) || elementVisible(peer, kind)) {
                out.add(kind);
            }
        }
    }

    /**
     * False for a null composition, a null element and any kind that does not resolve to one of
     * the four element types.
     */
    private static boolean elementVisible(LabelComposition c, String kind) {
        if (c == null) return false;
        Object element = c.elementForKind(kind);
        if (element instanceof IconElement icon) return icon.visible;
        if (element instanceof TextElement text) return text.visible;
        if (element instanceof DistanceElement dist) return dist.visible;
        if (element instanceof ShapeElement shape) return shape.visible;
        return false;
    }

    /**
     * Float.compare is used for the angles so that NaN values compare equal to each other.
     */
    private static boolean equalsAngle(AngleVisibility a, AngleVisibility b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.enabled == b.enabled
                && Float.compare(a.hideAngleDeg, b.hideAngleDeg) == 0
                && Float.compare(a.fadeAngleDeg, b.fadeAngleDeg) == 0;
    }

    /**
     * Covers every field copyIcon copies, including the three source fields.
     */
    private static boolean equalsIcon(IconElement a, IconElement b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.visible == b.visible
                && a.hideWhenNear == b.hideWhenNear
                && a.showOnlyWhenFacing == b.showOnlyWhenFacing
                && a.source == b.source
                && Objects.equals(a.iconId, b.iconId)
                && Objects.equals(a.customIconFile, b.customIconFile)
                && a.capitalizeInitial == b.capitalizeInitial
                && a.squareBackground == b.squareBackground
                && Float.compare(a.offsetX, b.offsetX) == 0
                && Float.compare(a.offsetY, b.offsetY) == 0
                && Float.compare(a.scale, b.scale) == 0
                && equalsStyle(a.style, b.style)
                && equalsAngle(a.angleVisibility, b.angleVisibility);
    }

    /**
     * Same as equalsIcon without source, iconId and customIconFile.
     */
    private static boolean equalsIconIgnoringSource(IconElement a, IconElement b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.visible == b.visible
                && a.hideWhenNear == b.hideWhenNear
                && a.showOnlyWhenFacing == b.showOnlyWhenFacing
                && a.capitalizeInitial == b.capitalizeInitial
                && a.squareBackground == b.squareBackground
                && Float.compare(a.offsetX, b.offsetX) == 0
                && Float.compare(a.offsetY, b.offsetY) == 0
                && Float.compare(a.scale, b.scale) == 0
                && equalsStyle(a.style, b.style)
                && equalsAngle(a.angleVisibility, b.angleVisibility);
    }

    /**
     * Same as equalsText without source and literalText.
     */
    private static boolean equalsTextIgnoringSource(TextElement a, TextElement b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.visible == b.visible
                && a.hideWhenNear == b.hideWhenNear
                && a.showOnlyWhenFacing == b.showOnlyWhenFacing
                && Float.compare(a.offsetX, b.offsetX) == 0
                && Float.compare(a.offsetY, b.offsetY) == 0
                && Float.compare(a.scale, b.scale) == 0
                && equalsStyle(a.style, b.style)
                && equalsAngle(a.angleVisibility, b.angleVisibility);
    }

    /**
     * Field-by-field text comparison; literalText is compared even when the source is
     * WAYPOINT_NAME.
     */
    private static boolean equalsText(TextElement a, TextElement b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.visible == b.visible
                && a.hideWhenNear == b.hideWhenNear
                && a.showOnlyWhenFacing == b.showOnlyWhenFacing
                && a.source == b.source
                && Objects.equals(a.literalText, b.literalText)
                && Float.compare(a.offsetX, b.offsetX) == 0
                && Float.compare(a.offsetY, b.offsetY) == 0
                && Float.compare(a.scale, b.scale) == 0
                && equalsStyle(a.style, b.style)
                && equalsAngle(a.angleVisibility, b.angleVisibility);
    }

    /**
     * Compares distance-only settings (alwaysShow, shortenDistance, nearFadeBlocks) on top of the
     * shared element fields.
     */
    private static boolean equalsDist(DistanceElement a, DistanceElement b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.visible == b.visible
                && a.hideWhenNear == b.hideWhenNear
                && a.showOnlyWhenFacing == b.showOnlyWhenFacing
                && a.alwaysShow == b.alwaysShow
                && a.shortenDistance == b.shortenDistance
                && a.nearFadeBlocks == b.nearFadeBlocks
                && Float.compare(a.offsetX, b.offsetX) == 0
                && Float.compare(a.offsetY, b.offsetY) == 0
                && Float.compare(a.scale, b.scale) == 0
                && equalsStyle(a.style, b.style)
                && equalsAngle(a.angleVisibility, b.angleVisibility);
    }

    /**
     * Shape fill and outline have their own fields here in addition to the shared ElementStyle,
     * and both sets are compared.
     */
    private static boolean equalsShape(ShapeElement a, ShapeElement b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.visible == b.visible
                && a.hideWhenNear == b.hideWhenNear
                && a.showOnlyWhenFacing == b.showOnlyWhenFacing
                && a.type == b.type
                && Float.compare(a.offsetX, b.offsetX) == 0
                && Float.compare(a.offsetY, b.offsetY) == 0
                && Float.compare(a.scaleX, b.scaleX) == 0
                && Float.compare(a.scaleY, b.scaleY) == 0
                && a.rotationDeg == b.rotationDeg
                && a.fillRgb == b.fillRgb
                && a.coloredFill == b.coloredFill
                && a.fillOpacityPercent == b.fillOpacityPercent
                && a.outlineEnabled == b.outlineEnabled
                && a.outlineRgb == b.outlineRgb
                && a.coloredOutline == b.coloredOutline
                && a.outlineOpacityPercent == b.outlineOpacityPercent
                && a.outlineThicknessPercent == b.outlineThicknessPercent
                && equalsStyle(a.style, b.style)
                && equalsAngle(a.angleVisibility, b.angleVisibility);
    }

    /** Deep-copy a composition. */
    public static LabelComposition deepCopy(LabelComposition src) {
        // Returns null for null. layerOrder must be non-null, since the ArrayList copy constructor
        // throws NullPointerException on a null collection; migrate guarantees this for parsed
        // compositions.
        if (src == null) return null;
        LabelComposition out = new LabelComposition();
        out.schemaVersion = src.schemaVersion;
        out.groupOffsetX = src.groupOffsetX;
        out.groupOffsetY = src.groupOffsetY;
        // A new list, so edits to the copy's order leave the source untouched; the kind strings
        // themselves are shared.
        out.layerOrder = new ArrayList<>(src.layerOrder);
        out.icon = copyIcon(src.icon);
        out.text = copyText(src.text);
        out.distance = copyDist(src.distance);
        out.shape = copyShape(src.shape);
        return out;
    }

    private static ElementStyle copyStyle(ElementStyle s) {
        // A null style becomes a default one, so a copy always has a style even when the source
        // had none. Such a copy then compares unequal to its source under equalsStyle.
        if (s == null) return new ElementStyle();
        ElementStyle out = new ElementStyle();
        out.opacityPercent = s.opacityPercent;
        out.paddingPercent = s.paddingPercent;
        out.backgroundEnabled = s.backgroundEnabled;
        out.backgroundColorMode = s.backgroundColorMode;
        out.backgroundColorRgb = s.backgroundColorRgb;
        out.coloredFill = s.coloredFill;
        out.outlineEnabled = s.outlineEnabled;
        out.outlineThicknessPixels = s.outlineThicknessPixels;
        out.outlineThicknessPercent = s.outlineThicknessPercent;
        out.coloredOutline = s.coloredOutline;
        out.shadowEnabled = s.shadowEnabled;
        out.shadowOpacityPercent = s.shadowOpacityPercent;
        return out;
    }

    private static AngleVisibility copyAngle(AngleVisibility a) {
        // Same rule as copyStyle: a null input yields a default AngleVisibility rather than null.
        if (a == null) return new AngleVisibility();
        AngleVisibility out = new AngleVisibility();
        out.enabled = a.enabled;
        out.hideAngleDeg = a.hideAngleDeg;
        out.fadeAngleDeg = a.fadeAngleDeg;
        return out;
    }

    /**
     * Null stays null, so an absent element stays absent in the copy. The string fields are
     * shared, which is harmless because strings are immutable.
     */
    private static IconElement copyIcon(IconElement src) {
        if (src == null) return null;
        IconElement s = new IconElement();
        s.visible = src.visible;
        s.hideWhenNear = src.hideWhenNear;
        s.showOnlyWhenFacing = src.showOnlyWhenFacing;
        s.source = src.source;
        s.iconId = src.iconId;
        s.customIconFile = src.customIconFile;
        s.capitalizeInitial = src.capitalizeInitial;
        s.squareBackground = src.squareBackground;
        s.offsetX = src.offsetX;
        s.offsetY = src.offsetY;
        s.scale = src.scale;
        s.style = copyStyle(src.style);
        s.angleVisibility = copyAngle(src.angleVisibility);
        return s;
    }

    /**
     * Copies the same fields that equalsText compares, with style and angle copied deeply.
     */
    private static TextElement copyText(TextElement src) {
        if (src == null) return null;
        TextElement s = new TextElement();
        s.visible = src.visible;
        s.hideWhenNear = src.hideWhenNear;
        s.showOnlyWhenFacing = src.showOnlyWhenFacing;
        s.source = src.source;
        s.literalText = src.literalText;
        s.offsetX = src.offsetX;
        s.offsetY = src.offsetY;
        s.scale = src.scale;
        s.style = copyStyle(src.style);
        s.angleVisibility = copyAngle(src.angleVisibility);
        return s;
    }

    /**
     * Copies the distance-only fields along with the shared ones.
     */
    private static DistanceElement copyDist(DistanceElement src) {
        if (src == null) return null;
        DistanceElement s = new DistanceElement();
        s.visible = src.visible;
        s.hideWhenNear = src.hideWhenNear;
        s.showOnlyWhenFacing = src.showOnlyWhenFacing;
        s.alwaysShow = src.alwaysShow;
        s.shortenDistance = src.shortenDistance;
        s.nearFadeBlocks = src.nearFadeBlocks;
        s.offsetX = src.offsetX;
        s.offsetY = src.offsetY;
        s.scale = src.scale;
        s.style = copyStyle(src.style);
        s.angleVisibility = copyAngle(src.angleVisibility);
        return s;
    }

    /**
     * Copies every field that equalsShape compares, so a copy of a shape with non-null sub-objects
     * compares equal to its source.
     */
    private static ShapeElement copyShape(ShapeElement src) {
        if (src == null) return null;
        ShapeElement s = new ShapeElement();
        s.visible = src.visible;
        s.hideWhenNear = src.hideWhenNear;
        s.showOnlyWhenFacing = src.showOnlyWhenFacing;
        s.type = src.type;
        s.offsetX = src.offsetX;
        s.offsetY = src.offsetY;
        s.scaleX = src.scaleX;
        s.scaleY = src.scaleY;
        s.rotationDeg = src.rotationDeg;
        s.fillRgb = src.fillRgb;
        s.coloredFill = src.coloredFill;
        s.fillOpacityPercent = src.fillOpacityPercent;
        s.outlineEnabled = src.outlineEnabled;
        s.outlineRgb = src.outlineRgb;
        s.coloredOutline = src.coloredOutline;
        s.outlineOpacityPercent = src.outlineOpacityPercent;
        s.outlineThicknessPercent = src.outlineThicknessPercent;
        s.style = copyStyle(src.style);
        s.angleVisibility = copyAngle(src.angleVisibility);
        return s;
    }
}
