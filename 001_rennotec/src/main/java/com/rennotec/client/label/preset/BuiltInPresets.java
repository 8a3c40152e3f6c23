/*
 * Defines the five label presets that ship with the mod and looks them up by built-in id. Each
 * definition holds two suppliers, so every lookup builds a new LabelComposition and a new
 * LabelGlobals that the caller can change freely. Every composition starts from fullComposition,
 * which installs hidden default icon, text, distance and shape elements with a caller-chosen layer
 * order. Each preset builder then makes its chosen elements visible and adjusts them. The globals
 * come from buildGlobals, whose only varying inputs are the eye offset and the centre-when-done
 * flag.
 */
package com.rennotec.client.label.preset;

import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** 程序内置的 5 个预设定义。 */
@Environment(EnvType.CLIENT)
public final class BuiltInPresets {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private BuiltInPresets() {
    }

    /**
     * The factories are suppliers rather than stored objects, so compositionFor and globalsFor
     * return a new instance on every call and edits to one preset never leak into another.
     */
    public record Definition(String builtInId, String displayName, Supplier<LabelComposition> factory,
                             Supplier<LabelGlobals> globalsFactory) {
    }

    /**
     * 各锚点距离对应的默认贴图尺寸。
     */
    private static final int[] DEFAULT_ANCHOR_SIZES = {26, 18, 11, 7, 5, 4, 4};

    /**
     * List.of gives an unmodifiable list, and this order is the order seen by all and byId. The
     * four icon and text variants use an eye offset of 2.5 with centerWhenDone on; Simple uses 1.5
     * with it off.
     */
    private static final List<Definition> DEFINITIONS = List.of(
            new Definition("builtin.icon", "Icon",
                    BuiltInPresets::buildIconComposition, () -> buildGlobals(2.5f, true)),
            new Definition("builtin.text", "Text",
                    BuiltInPresets::buildTextComposition, () -> buildGlobals(2.5f, true)),
            new Definition("builtin.icon_colored", "Icon (Colored)",
                    BuiltInPresets::buildIconColoredComposition, () -> buildGlobals(2.5f, true)),
            new Definition("builtin.text_colored", "Text (Colored)",
                    BuiltInPresets::buildTextColoredComposition, () -> buildGlobals(2.5f, true)),
            new Definition("builtin.simple", "Simple",
                    BuiltInPresets::buildSimpleComposition, () -> buildGlobals(1.5f, false)));

    /**
     * Returns the shared unmodifiable list itself; callers cannot add or remove definitions
     * through it.
     */
    public static List<Definition> all() {
        return DEFINITIONS;
    }

    /**
     * Builds a new mutable map on each call, keyed by builtInId, in the same order as DEFINITIONS;
     * a repeated id would keep the later definition.
     */
    public static Map<String, Definition> byId() {
        Map<String, Definition> m = new LinkedHashMap<>();
        for (Definition d : DEFINITIONS) {
            m.put(d.builtInId(), d);
        }
        return m;
    }

    /** 默认随模组安装的预设 id 列表。 */
    public static final List<String> DEFAULT_INSTALLED = List.of(
            "builtin.icon",
            "builtin.text",
            "builtin.icon_colored",
            "builtin.text_colored",
            "builtin.simple");

    /** 已下架的 builtin id。 */
    public static final List<String> RETIRED_BUILTIN_IDS = List.of(
            "default.small",
            "default.medium",
            "default.big",
            "default.text",
            "default.icon",
            "default.xaero");

    /**
     * Linear scan over the five definitions. A null id, or any id not among them, such as an entry
     * in RETIRED_BUILTIN_IDS, returns null.
     */
    public static Definition find(String builtInId) {
        if (builtInId == null) {
            return null;
        }
        for (Definition d : DEFINITIONS) {
            if (builtInId.equals(d.builtInId())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Returns null for unknown ids; otherwise a composition built just now by the definition's
     * factory.
     */
    public static LabelComposition compositionFor(String builtInId) {
        Definition d = find(builtInId);
        return d != null ? d.factory().get() : null;
    }

    /**
     * Returns null for unknown ids; otherwise globals built just now by the definition's globals
     * factory.
     */
    public static LabelGlobals globalsFor(String builtInId) {
        Definition d = find(builtInId);
        return d != null ? d.globalsFactory().get() : null;
    }

    /**
     * Fixed values are shared by every built-in preset; fade starts at 2.0 blocks and ends at 1.0.
     * Both anchor tables are cloned so each returned object owns its arrays. formatVersion,
     * labelContentScale, distanceContentScale and textShadowDarkenMul keep the LabelGlobals field
     * defaults.
     */
    private static LabelGlobals buildGlobals(float labelEyeOffset, boolean centerWhenDone) {
        LabelGlobals g = new LabelGlobals();
        g.totalScale = 1.0f;
        g.labelEyeOffset = labelEyeOffset;
        g.showDistance = true;
        g.alwaysShowDistance = true;
        g.labelFadeStartBlocks = 2.0f;
        g.labelFadeEndBlocks = 1.0f;
        g.colorLabels = false;
        g.textShadow = true;
        g.textShadowOpacityPercent = 70;
        g.previewColorRgb = 0x4CAEFF;
        g.alwaysCenterHorizontally = true;
        g.centerWhenDone = centerWhenDone;
        g.scaleExp = 0.3;
        g.scaleRefDistance = 5.0;
        g.scaleMaxPx = 32;
        g.scaleMinPx = 4;
        g.scaleSizeAdaptStrength = 0.0;
        g.scaleNearClamp = false;
        g.scaleAnchorDistances = LabelGlobals.DEFAULT_ANCHOR_DISTANCES.clone();
        g.scaleAnchorSizes = DEFAULT_ANCHOR_SIZES.clone();
        return g;
    }

    // ========== builtin.icon ==========

    private static LabelComposition buildIconComposition() {
        // Layers icon then distance; the icon shows the first letter, and the distance shows only
        // when facing, at 0.75 scale.
        LabelComposition c = fullComposition(List.of("icon", "distance"), 0f, 0f);
        c.icon.visible = true;
        c.icon.source = IconElement.Source.FIRST_LETTER;
        c.text.visible = false;
        c.distance.visible = true;
        c.distance.showOnlyWhenFacing = true;
        c.distance.hideWhenNear = false;
        c.distance.scale = 0.75f;
        c.shape.visible = false;
        return c;
    }

    // ========== builtin.text ==========

    private static LabelComposition buildTextComposition() {
        // Same layout as the icon preset, but the text element is shown in place of the icon.
        LabelComposition c = fullComposition(List.of("text", "distance"), 0f, 0f);
        c.icon.visible = false;
        c.text.visible = true;
        c.distance.visible = true;
        c.distance.showOnlyWhenFacing = true;
        c.distance.hideWhenNear = false;
        c.distance.scale = 0.75f;
        c.shape.visible = false;
        return c;
    }

    // ========== builtin.icon_colored ==========

    private static LabelComposition buildIconColoredComposition() {
        // Icon preset plus a coloured fill and a coloured outline at 50 percent thickness on the
        // icon's style.
        LabelComposition c = fullComposition(List.of("icon", "distance"), 0f, 0f);
        c.icon.visible = true;
        c.icon.source = IconElement.Source.FIRST_LETTER;
        c.icon.style.coloredFill = true;
        c.icon.style.outlineEnabled = true;
        c.icon.style.outlineThicknessPercent = 50;
        c.icon.style.coloredOutline = true;
        c.text.visible = false;
        c.distance.visible = true;
        c.distance.showOnlyWhenFacing = true;
        c.distance.hideWhenNear = false;
        c.distance.scale = 0.75f;
        c.shape.visible = false;
        return c;
    }

    // ========== builtin.text_colored ==========

    private static LabelComposition buildTextColoredComposition() {
        // Text preset with a coloured fill, a coloured outline at 35 percent thickness and padding
        // raised from the default 10 percent to 15.
        LabelComposition c = fullComposition(List.of("text", "distance"), 0f, 0f);
        c.icon.visible = false;
        c.text.visible = true;
        c.text.style.paddingPercent = 15;
        c.text.style.coloredFill = true;
        c.text.style.outlineEnabled = true;
        c.text.style.outlineThicknessPercent = 35;
        c.text.style.coloredOutline = true;
        c.distance.visible = true;
        c.distance.showOnlyWhenFacing = true;
        c.distance.hideWhenNear = false;
        c.distance.scale = 0.75f;
        c.shape.visible = false;
        return c;
    }

    // ========== builtin.simple ==========

    private static LabelComposition buildSimpleComposition() {
        // Four layers with a group offset of (6.528247, 89.52191). The text and shape x offsets
        // are its exact negatives, and the icon x offset is within one float step. Text is hidden
        // and the icon and the shape, scaled to 0.65, are shown. The distance element is hidden
        // but still has hideWhenNear set.
        LabelComposition c = fullComposition(
                List.of("text", "distance", "shape", "icon"),
                6.528247f, 89.52191f);
        c.icon.visible = true;
        c.icon.offsetX = -6.528246f;
        c.icon.offsetY = -111.31004f;
        c.icon.source = IconElement.Source.FIRST_LETTER;
        c.text.visible = false;
        c.text.offsetX = -6.528247f;
        c.text.offsetY = -89.52191f;
        c.distance.visible = false;
        c.distance.hideWhenNear = true;
        c.shape.visible = true;
        c.shape.offsetX = -6.528247f;
        c.shape.offsetY = -85.88693f;
        c.shape.scaleX = 0.65000004f;
        c.shape.scaleY = 0.65000004f;
        return c;
    }

    // ========== 构建辅助 ==========

    private static LabelComposition fullComposition(List<String> order, float groupOffsetX, float groupOffsetY) {
        // Clears layerOrder before adding so no entries from the LabelComposition constructor stay
        // in front of the given order. All four elements are replaced with hidden defaults, so
        // callers must switch on what they need.
        LabelComposition c = new LabelComposition();
        c.layerOrder.clear();
        c.layerOrder.addAll(order);
        c.icon = defaultIcon();
        c.text = defaultText();
        c.distance = defaultDistance();
        c.shape = defaultShape();
        c.groupOffsetX = groupOffsetX;
        c.groupOffsetY = groupOffsetY;
        return c;
    }

    /**
     * Hidden by default, showing the first letter, capitalised, on a square background. iconId is
     * set even though the source is FIRST_LETTER.
     */
    private static IconElement defaultIcon() {
        IconElement icon = new IconElement();
        icon.visible = false;
        icon.source = IconElement.Source.FIRST_LETTER;
        icon.iconId = "minecraft:grass_block";
        icon.customIconFile = "";
        icon.capitalizeInitial = true;
        icon.squareBackground = true;
        icon.style = defaultStyle();
        return icon;
    }

    /**
     * Hidden by default and sourced from the waypoint name; literalText is empty.
     */
    private static TextElement defaultText() {
        TextElement text = new TextElement();
        text.visible = false;
        text.source = TextElement.Source.WAYPOINT_NAME;
        text.literalText = "";
        text.style = defaultStyle();
        return text;
    }

    /**
     * Hidden by default, always shown once visible, with a near-fade distance of 20.
     */
    private static DistanceElement defaultDistance() {
        DistanceElement distance = new DistanceElement();
        distance.visible = false;
        distance.hideWhenNear = false;
        distance.showOnlyWhenFacing = false;
        distance.alwaysShow = true;
        distance.nearFadeBlocks = 20;
        distance.style = defaultStyle();
        return distance;
    }

    /**
     * The shape carries its own fill and outline fields besides its style. Its style then has the
     * background turned off and the outline settings set again to the same 16 percent and no
     * colour.
     */
    private static ShapeElement defaultShape() {
        ShapeElement shape = new ShapeElement();
        shape.visible = false;
        shape.type = ShapeElement.Type.TRIANGLE;
        shape.rotationDeg = 180;
        shape.fillRgb = 0x000000;
        shape.coloredFill = false;
        shape.fillOpacityPercent = 50;
        shape.outlineEnabled = false;
        shape.outlineRgb = 0xFFFFFF;
        shape.coloredOutline = false;
        shape.outlineOpacityPercent = 100;
        shape.outlineThicknessPercent = 16;
        shape.style = defaultStyle();
        shape.style.backgroundEnabled = false;
        shape.style.outlineThicknessPercent = 16;
        shape.style.coloredOutline = false;
        return shape;
    }

    /**
     * Returns a new style on each call, so every element owns a separate style object; changing
     * one element's style does not affect the others.
     */
    private static ElementStyle defaultStyle() {
        ElementStyle style = new ElementStyle();
        style.opacityPercent = 50;
        style.paddingPercent = 10;
        style.backgroundEnabled = true;
        style.backgroundColorMode = 0;
        style.backgroundColorRgb = 0x000000;
        style.coloredFill = false;
        style.outlineEnabled = false;
        style.outlineThicknessPixels = 2;
        style.outlineThicknessPercent = 16;
        style.coloredOutline = false;
        style.shadowEnabled = true;
        style.shadowOpacityPercent = 70;
        return style;
    }
}
