/*
 * Builds LabelPreset objects along three paths: from a built-in definition, by duplicating an
 * existing preset, or from imported values. Each path assigns a new random UUID id and gives the
 * new preset its own composition and globals objects. Compositions are deep-copied and globals are
 * copied, so the new preset never aliases the source. Origin fields are filled differently per
 * path, and each path ends by handing the preset to LabelPresetMigration. duplicate and imported
 * end with ensureOrigin, after every other field is set.
 */
package com.rennotec.client.label.preset;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;

import java.util.UUID;

/**
 * 统一构造 {@link LabelPreset} 的工厂；内置/复制/导入路径都会填充 origin 字段。
 */
final class LabelPresetFactory {

    private LabelPresetFactory() {
    }

    /** 从内置定义创建用户预设：origin = 本次起点内置预设。 */
    static LabelPreset fromBuiltIn(BuiltInPresets.Definition definition,
                                   String name,
                                   LabelPresetMigration migration) {
        // A null definition returns null without touching the migration; the suppliers give a new
        // composition and globals.
        if (definition == null) return null;
        LabelPreset preset = new LabelPreset(
                UUID.randomUUID().toString(),
                name,
                definition.builtInId(),
                definition.factory().get(),
                definition.globalsFactory().get());
        // Origin fields are left to the migration, which receives both the preset and its
        // definition.
        migration.setBuiltInOrigin(preset, definition);
        return preset;
    }

    /**
     * 复制已有预设：
     * <ul>
     *   <li>新预设继承当前 composition/globals/外框/颜色等参数。</li>
     *   <li>origin 取自源预设：源若已有 origin，直接沿用；
     *       否则用源的当前配置。</li>
     * </ul>
     */
    static LabelPreset duplicate(LabelPreset source, String name, LabelPresetMigration migration) {
        // A null source yields null. A null composition or globals in the source becomes a fresh
        // default, not a shared reference.
        if (source == null) return null;
        // Keeping source.builtInId means a copy of a built-in-derived preset still reports
        // isBuiltIn.
        LabelPreset copy = new LabelPreset(
                UUID.randomUUID().toString(),
                name,
                source.builtInId,
                source.composition != null ? LabelCompositions.deepCopy(source.composition) : new LabelComposition(),
                LabelGlobals.copy(source.globals != null ? source.globals : new LabelGlobals()));
        copy.visibleInLists = source.visibleInLists;
        copy.blockRender = source.blockRender;
        copy.blockThroughWalls = source.blockThroughWalls;
        copy.outlineOpacityPercent = source.outlineOpacityPercent;
        copy.fillOpacityPercent = source.fillOpacityPercent;
        copy.outlineThickness = source.outlineThickness;
        // A null colour rule falls back to RANDOM.
        copy.colorRule = source.colorRule != null ? source.colorRule : ModConfig.DefaultColorRule.RANDOM;
        copy.fixedColorRgb = source.fixedColorRgb;
        copy.originBuiltInId = source.originBuiltInId;
        // Points at the source preset itself, not at the source's own origin preset.
        copy.originPresetId = source.id;
        // Fallback chain: the source's origin composition, then its current composition, then
        // null, each deep-copied.
        copy.originComposition = source.originComposition != null
                ? LabelCompositions.deepCopy(source.originComposition)
                : (source.composition != null ? LabelCompositions.deepCopy(source.composition) : null);
        // Fallback chain: origin globals, then current globals, then defaults; the result is never
        // null.
        copy.originGlobals = LabelGlobals.copy(source.originGlobals != null
                ? source.originGlobals
                : (source.globals != null ? source.globals : new LabelGlobals()));
        migration.ensureOrigin(copy);
        return copy;
    }

    /**
     * 导入预设：origin 字段由调用方提供。
     */
    static LabelPreset imported(String name,
                                String sourceBuiltInId,
                                LabelComposition composition,
                                LabelGlobals globals,
                                boolean blockRender,
                                boolean visibleInLists,
                                boolean blockThroughWalls,
                                int outlineOpacityPercent,
                                int fillOpacityPercent,
                                Float outlineThickness,
                                ModConfig.DefaultColorRule colorRule,
                                int fixedColorRgb,
                                String originBuiltInId,
                                String originPresetId,
                                LabelComposition originComposition,
                                LabelGlobals originGlobals,
                                LabelPresetMigration migration) {
        // The caller's composition is deep-copied before migrate, so migration never changes the
        // caller's object.
        LabelComposition importedComposition = composition != null ? LabelCompositions.deepCopy(composition) : new LabelComposition();
        LabelCompositions.migrate(importedComposition);
        // A blank source id is turned into null, so the preset counts as user-defined.
        LabelPreset preset = new LabelPreset(
                UUID.randomUUID().toString(),
                name,
                sourceBuiltInId != null && !sourceBuiltInId.isBlank() ? sourceBuiltInId : null,
                importedComposition,
                globals != null ? LabelGlobals.copy(globals) : new LabelGlobals());
        preset.blockRender = blockRender;
        preset.visibleInLists = visibleInLists;
        preset.blockThroughWalls = blockThroughWalls;
        preset.outlineOpacityPercent = outlineOpacityPercent;
        preset.fillOpacityPercent = fillOpacityPercent;
        // A NaN or infinite thickness is discarded as null.
        preset.outlineThickness = outlineThickness != null && Float.isFinite(outlineThickness) ? outlineThickness : null;
        // Both null and INHERIT become RANDOM, so an imported preset never keeps INHERIT.
        preset.colorRule = colorRule != null && colorRule != ModConfig.DefaultColorRule.INHERIT
                ? colorRule : ModConfig.DefaultColorRule.RANDOM;
        // Keeps only the low 24 bits; for example 0xFF123456 becomes 0x123456.
        preset.fixedColorRgb = fixedColorRgb & 0xFFFFFF;
        // Blank origin ids are normalised to null, like the source id above.
        preset.originBuiltInId = originBuiltInId != null && !originBuiltInId.isBlank() ? originBuiltInId : null;
        preset.originPresetId = originPresetId != null && !originPresetId.isBlank() ? originPresetId : null;
        // An origin composition is copied and migrated only when one was supplied.
        preset.originComposition = originComposition != null ? LabelCompositions.deepCopy(originComposition) : null;
        if (preset.originComposition != null) {
            LabelCompositions.migrate(preset.originComposition);
        }
        // originGlobals may still be null here; ensureOrigin runs last and sees every field
        // already set.
        preset.originGlobals = originGlobals != null ? LabelGlobals.copy(originGlobals) : null;
        migration.ensureOrigin(preset);
        return preset;
    }
}
