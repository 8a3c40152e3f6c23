/*
 * Makes a new Group and copies a source group's appearance fields into it one by one, so editing
 * the copy leaves the source group's own fields as they were.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;

/**
 * Copies of a template group's appearance, for editing and previews that must not touch the
 * stored group.
 */
final class TemplateGroupAppearance {
    private TemplateGroupAppearance() {
    }

    /**
     * Any Group field not assigned here keeps the value new Group() gives it, so a field added to
     * Group must also be added here for copies to carry it.
     */
    static WaypointTemplates.Group copy(WaypointTemplates.Group g) {
        WaypointTemplates.Group out = new WaypointTemplates.Group();
        // A null source gives a fresh default Group rather than null, so callers need no null
        // check.
        if (g == null) return out;
        out.colorRgb = g.colorRgb;
        out.hueDeg = g.hueDeg;
        out.saturation = g.saturation;
        out.value = g.value;
        out.iconId = g.iconId;
        out.collapsedIconId = g.collapsedIconId;
        out.collapsed = g.collapsed;
        out.displayMode = g.displayMode;
        out.labelType = g.labelType;
        out.iconLabelMode = g.iconLabelMode;
        out.locked = g.locked;
        out.renderThroughWallsOverride = g.renderThroughWallsOverride;
        out.outlineOpacityPercentOverride = g.outlineOpacityPercentOverride;
        out.fillOpacityPercentOverride = g.fillOpacityPercentOverride;
        out.outlineThicknessOverride = g.outlineThicknessOverride;
        out.iconScaleOverride = g.iconScaleOverride;
        out.showDistanceOverride = g.showDistanceOverride;
        out.labelFadeStartBlocksOverride = g.labelFadeStartBlocksOverride;
        out.labelFadeEndBlocksOverride = g.labelFadeEndBlocksOverride;
        out.sourcePresetId = g.sourcePresetId;
        // The composition and globals go through their own copy methods instead of sharing the
        // source's reference; a null field stays null.
        out.labelComposition = g.labelComposition != null ? LabelCompositions.deepCopy(g.labelComposition) : null;
        out.labelGlobals = g.labelGlobals != null ? LabelGlobals.copy(g.labelGlobals) : null;
        out.pendingBlockIconResolution = g.pendingBlockIconResolution;
        return out;
    }
}
