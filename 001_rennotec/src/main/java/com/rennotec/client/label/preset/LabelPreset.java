/*
 * Holds one label preset: identity and name, a LabelComposition and LabelGlobals, an origin
 * snapshot recording what it was created or copied from, timestamps, list visibility and
 * block-rendering settings. A non-blank builtInId marks it as derived from a built-in definition.
 */
package com.rennotec.client.label.preset;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 统一预设：元数据 + {@link LabelComposition} + {@link LabelGlobals} + 渲染参数。
 */
@Environment(EnvType.CLIENT)
public final class LabelPreset {

    /**
     * Preset identity; LabelPresetFactory assigns a random UUID string.
     */
    public String id;
    public String name;
    /** 非空表示来自某内置预设；null 表示纯用户自定义。 */
    public String builtInId;
    /** 复制来源：内置 id 或用户 preset id。 */
    public String originBuiltInId;
    /**
     * Id of the preset this one was copied from; duplicate sets it to the source's own id.
     */
    public String originPresetId;

    /**
     * Current layout as edited; origin fields keep the starting point alongside it.
     */
    public LabelComposition composition;
    public LabelGlobals globals;
    /** origin 布局/全局参数（内置来源快照或复制来源快照）。 */
    public LabelComposition originComposition;
    /**
     * May be null until the migration's ensureOrigin runs.
     */
    public LabelGlobals originGlobals;

    public int formatVersion = 1;
    public long createdAtMs;
    public long lastModifiedMs;

    /** 可见性：false 表示从预设列表中隐藏。 */
    public boolean visibleInLists = true;

    // ====== 方块渲染参数 ======
    public boolean blockRender = true;
    /** 仅方块模式。 */
    public boolean blockOnly = false;
    public boolean blockThroughWalls = false;
    /**
     * Defaults to -1; duplicate and imported copy the value as is.
     */
    public int outlineOpacityPercent = -1;
    public int fillOpacityPercent = -1;
    public Float outlineThickness = null;
    public ModConfig.DefaultColorRule colorRule = ModConfig.DefaultColorRule.RANDOM;
    public int fixedColorRgb = 0xFFFFFF;

    public LabelPreset() {
    }

    public LabelPreset(String id, String name, String builtInId, LabelComposition composition) {
        this(id, name, builtInId, composition, new LabelGlobals());
    }

    /**
     * A null globals is replaced by defaults. Created and modified times get the same clock
     * reading.
     */
    public LabelPreset(String id, String name, String builtInId, LabelComposition composition, LabelGlobals globals) {
        this.id = id;
        this.name = name;
        this.builtInId = builtInId;
        this.composition = composition;
        this.globals = globals != null ? globals : new LabelGlobals();
        long now = System.currentTimeMillis();
        this.createdAtMs = now;
        this.lastModifiedMs = now;
    }

    /**
     * A null or blank builtInId both count as a user-defined preset.
     */
    public boolean isBuiltIn() {
        return builtInId != null && !builtInId.isBlank();
    }
}
