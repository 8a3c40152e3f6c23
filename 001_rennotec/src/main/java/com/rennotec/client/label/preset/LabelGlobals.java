/*
 * Holds one preset's global label settings: display scale, eye offset, distance visibility, fade,
 * shadow, centring and size scaling by distance. fromConfig and applyToConfig move the same 21
 * fields between this object and ModConfig in opposite directions. formatVersion and the two
 * anchor arrays are not part of that exchange. copy makes an independent duplicate that includes
 * the arrays. The static equals compares every setting except formatVersion and previewColorRgb.
 */
package com.rennotec.client.label.preset;

import com.rennotec.client.ModConfig;

import java.util.Arrays;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 预设级全局参数。
 *
 * <p>可通过 {@link #fromConfig(ModConfig)} 从 {@link ModConfig} 读入，
 * 通过 {@link #applyToConfig(ModConfig)} 写回。
 */
@Environment(EnvType.CLIENT)
public final class LabelGlobals {

    // ========== 标签显示 ==========
    public int formatVersion = 1;
    /**
     * Maps to ModConfig.iconScale in both fromConfig and applyToConfig.
     */
    public float totalScale = 1.0f;
    public float labelContentScale = 1.0f;
    public float distanceContentScale = 1.0f;
    public float labelEyeOffset = 2.5f;
    public boolean showDistance = true;
    /**
     * Boxed fade bounds follow; null is a legal value that copy and equals handle through
     * Objects.equals.
     */
    public boolean alwaysShowDistance = true;

    /**
     * 标签自身深度淡化起始距离。
     */
    public Float labelFadeStartBlocks = null;
    /**
     * 标签自身深度淡化结束距离。
     */
    public Float labelFadeEndBlocks = null;
    public boolean colorLabels = false;
    /**
     * Boxed, so it can hold null; equals compares it with Objects.equals.
     */
    public Boolean textShadow = true;
    public int textShadowOpacityPercent = 70;
    /**
     * Not set by BuiltInPresets.buildGlobals, so built-in presets keep 0.3.
     */
    public float textShadowDarkenMul = 0.3f;
    /**
     * Copied and written to config, but left out of equals, so two globals differing only here
     * compare equal.
     */
    public int previewColorRgb = 0x4CA2FF;
    public boolean alwaysCenterHorizontally = true;
    public boolean centerWhenDone = true;

    // ========== 缩放 ==========
    public double scaleExp = 0.3;
    public double scaleRefDistance = 5.0;
    public int scaleMaxPx = 32;
    public int scaleMinPx = 4;
    /** 贴图尺寸自适应强度。 */
    public double scaleSizeAdaptStrength = 0.0;
    /** 是否启用标签近距缩放限制。 */
    public boolean scaleNearClamp = false;

    // ========== anchor 分档 ==========
    public static final int[] DEFAULT_ANCHOR_DISTANCES = new int[]{1, 5, 20, 100, 1_000, 10_000, 100_000};
    /**
     * Cloned so no instance shares, or can overwrite, the static default table.
     */
    public int[] scaleAnchorDistances = DEFAULT_ANCHOR_DISTANCES.clone();
    /**
     * Seven sizes, one for each of the seven default anchor distances.
     */
    public int[] scaleAnchorSizes = new int[]{26, 18, 11, 7, 5, 4, 4};

    /**
     * The field initialisers above are the defaults used whenever a config or source is null.
     */
    public LabelGlobals() {
    }

    /**
     * A null config yields all defaults. Otherwise the 21 mapped fields are read; formatVersion
     * and both anchor arrays keep their defaults.
     */
    public static LabelGlobals fromConfig(ModConfig cfg) {
        LabelGlobals g = new LabelGlobals();
        if (cfg == null) {
            return g;
        }
        g.totalScale = cfg.iconScale;
        g.labelContentScale = cfg.labelContentScale;
        g.distanceContentScale = cfg.distanceContentScale;
        g.labelEyeOffset = cfg.labelEyeOffset;
        g.showDistance = cfg.showDistance;
        g.alwaysShowDistance = cfg.alwaysShowDistance;
        g.labelFadeStartBlocks = cfg.labelFadeStartBlocks;
        g.labelFadeEndBlocks = cfg.labelFadeEndBlocks;
        g.colorLabels = cfg.colorLabels;
        g.textShadow = cfg.labelTextShadow;
        g.textShadowOpacityPercent = cfg.labelTextShadowOpacityPercent;
        g.textShadowDarkenMul = cfg.labelTextShadowDarkenMul;
        g.previewColorRgb = cfg.labelStylistPreviewColorRgb;
        g.alwaysCenterHorizontally = cfg.labelStylistAlwaysCenterHorizontally;
        g.centerWhenDone = cfg.labelStylistCenterWhenDone;
        g.scaleExp = cfg.waypointScaleExponent;
        g.scaleRefDistance = cfg.labelScaleRefDistance;
        g.scaleMaxPx = cfg.labelIconMaxPx;
        g.scaleMinPx = cfg.labelIconMinPx;
        g.scaleSizeAdaptStrength = cfg.labelSizeAdaptStrength;
        g.scaleNearClamp = cfg.labelScaleNearClamp;
        return g;
    }

    /**
     * Writes the same 21 fields that fromConfig reads; the anchor arrays and formatVersion are not
     * stored in the config. A null config is a no-op.
     */
    public void applyToConfig(ModConfig cfg) {
        if (cfg == null) {
            return;
        }
        cfg.iconScale = totalScale;
        cfg.labelContentScale = labelContentScale;
        cfg.distanceContentScale = distanceContentScale;
        cfg.labelEyeOffset = labelEyeOffset;
        cfg.showDistance = showDistance;
        cfg.alwaysShowDistance = alwaysShowDistance;
        cfg.labelFadeStartBlocks = labelFadeStartBlocks;
        cfg.labelFadeEndBlocks = labelFadeEndBlocks;
        cfg.colorLabels = colorLabels;
        cfg.labelTextShadow = textShadow;
        cfg.labelTextShadowOpacityPercent = textShadowOpacityPercent;
        cfg.labelTextShadowDarkenMul = textShadowDarkenMul;
        cfg.labelStylistPreviewColorRgb = previewColorRgb;
        cfg.labelStylistAlwaysCenterHorizontally = alwaysCenterHorizontally;
        cfg.labelStylistCenterWhenDone = centerWhenDone;
        cfg.waypointScaleExponent = scaleExp;
        cfg.labelScaleRefDistance = scaleRefDistance;
        cfg.labelIconMaxPx = scaleMaxPx;
        cfg.labelIconMinPx = scaleMinPx;
        cfg.labelSizeAdaptStrength = scaleSizeAdaptStrength;
        cfg.labelScaleNearClamp = scaleNearClamp;
    }

    /**
     * Null in gives null out. Arrays are cloned so the copy can be edited on its own, and a null
     * source array becomes a fresh default table.
     */
    public static LabelGlobals copy(LabelGlobals src) {
        if (src == null) {
            return null;
        }
        LabelGlobals g = new LabelGlobals();
        g.formatVersion = src.formatVersion;
        g.totalScale = src.totalScale;
        g.labelContentScale = src.labelContentScale;
        g.distanceContentScale = src.distanceContentScale;
        g.labelEyeOffset = src.labelEyeOffset;
        g.showDistance = src.showDistance;
        g.alwaysShowDistance = src.alwaysShowDistance;
        g.labelFadeStartBlocks = src.labelFadeStartBlocks;
        g.labelFadeEndBlocks = src.labelFadeEndBlocks;
        g.colorLabels = src.colorLabels;
        g.textShadow = src.textShadow;
        g.textShadowOpacityPercent = src.textShadowOpacityPercent;
        g.textShadowDarkenMul = src.textShadowDarkenMul;
        g.previewColorRgb = src.previewColorRgb;
        g.alwaysCenterHorizontally = src.alwaysCenterHorizontally;
        g.centerWhenDone = src.centerWhenDone;
        g.scaleExp = src.scaleExp;
        g.scaleRefDistance = src.scaleRefDistance;
        g.scaleMaxPx = src.scaleMaxPx;
        g.scaleMinPx = src.scaleMinPx;
        g.scaleSizeAdaptStrength = src.scaleSizeAdaptStrength;
        g.scaleNearClamp = src.scaleNearClamp;
        g.scaleAnchorDistances = src.scaleAnchorDistances != null
                ? src.scaleAnchorDistances.clone()
                : DEFAULT_ANCHOR_DISTANCES.clone();
        g.scaleAnchorSizes = src.scaleAnchorSizes != null
                ? src.scaleAnchorSizes.clone()
                : new int[]{26, 18, 11, 7, 5, 4, 4};
        return g;
    }

    /**
     * A static two-argument helper, not an override of Object.equals. Float.compare and
     * Double.compare treat NaN as equal to NaN but tell 0.0 from -0.0, and Arrays.equals compares
     * the anchor tables element by element.
     */
    public static boolean equals(LabelGlobals a, LabelGlobals b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return Float.compare(a.totalScale, b.totalScale) == 0
                && Float.compare(a.labelContentScale, b.labelContentScale) == 0
                && Float.compare(a.distanceContentScale, b.distanceContentScale) == 0
                && Float.compare(a.labelEyeOffset, b.labelEyeOffset) == 0
                && a.showDistance == b.showDistance
                && a.alwaysShowDistance == b.alwaysShowDistance
                && Objects.equals(a.labelFadeStartBlocks, b.labelFadeStartBlocks)
                && Objects.equals(a.labelFadeEndBlocks, b.labelFadeEndBlocks)
                && a.colorLabels == b.colorLabels
                && Objects.equals(a.textShadow, b.textShadow)
                && a.textShadowOpacityPercent == b.textShadowOpacityPercent
                && Float.compare(a.textShadowDarkenMul, b.textShadowDarkenMul) == 0
                && a.alwaysCenterHorizontally == b.alwaysCenterHorizontally
                && a.centerWhenDone == b.centerWhenDone
                && Double.compare(a.scaleExp, b.scaleExp) == 0
                && Double.compare(a.scaleRefDistance, b.scaleRefDistance) == 0
                && a.scaleMaxPx == b.scaleMaxPx
                && a.scaleMinPx == b.scaleMinPx
                && Double.compare(a.scaleSizeAdaptStrength, b.scaleSizeAdaptStrength) == 0
                && a.scaleNearClamp == b.scaleNearClamp
                && Arrays.equals(a.scaleAnchorDistances, b.scaleAnchorDistances)
                && Arrays.equals(a.scaleAnchorSizes, b.scaleAnchorSizes);
    }
}
