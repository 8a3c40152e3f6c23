/*
 * Cleans up and upgrades a shared, mutable list of label presets in place. Each pass returns
 * whether it changed anything. The origin methods fill or reset the snapshot (built-in id,
 * composition, globals) that a preset is compared against. The list passes replace legacy default
 * layouts, drop retired or fallback copies, refresh untouched copies of built-ins from their
 * factories, and move default-installed presets to the front. Untouched copies are detected by
 * comparing composition and globals with freshly built factory output; a copy whose display name
 * matches a built-in can be adopted this way.
 */
package com.rennotec.client.label.preset;

import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.compose.TextElement;

import java.util.List;
import java.util.regex.Pattern;

final class LabelPresetMigration {
    /**
     * Held by reference, not copied, so removals and reorders below act directly on the caller's
     * list.
     */
    private final List<LabelPreset> presets;

    LabelPresetMigration(List<LabelPreset> presets) {
        this.presets = presets;
    }

    private List<LabelPreset> presets() {
        return presets;
    }

    /**
     * Fills only origin fields that are missing and never overwrites present ones.
     * `originBuiltInId` falls back to `builtInId`, and the origin composition and globals fall
     * back to the built-in's values or else the preset's own. Returns true if any field was
     * filled.
     */
    boolean ensureOrigin(LabelPreset p) {
        if (p == null) {
            return false;
        }
        boolean changed = false;
        if ((p.originBuiltInId == null || p.originBuiltInId.isBlank())
                && p.builtInId != null && !p.builtInId.isBlank()) {
            p.originBuiltInId = p.builtInId;
            changed = true;
        }
        if (p.originComposition != null) {
            // Migrating an existing origin composition in place does not count as a change for the
            // return value.
            LabelCompositions.migrate(p.originComposition);
        }
        if (p.originComposition == null) {
            LabelComposition origin = null;
            if (p.originBuiltInId != null && !p.originBuiltInId.isBlank()) {
                origin = BuiltInPresets.compositionFor(p.originBuiltInId);
            }
            if (origin == null && p.composition != null) {
                origin = p.composition;
            }
            // Stores a `deepCopy` rather than the source reference. When no source exists the
            // field stays null and `changed` is not set.
            p.originComposition = origin != null ? LabelCompositions.deepCopy(origin) : null;
            changed |= origin != null;
        }
        if (p.originGlobals == null) {
            LabelGlobals origin = null;
            if (p.originBuiltInId != null && !p.originBuiltInId.isBlank()) {
                origin = BuiltInPresets.globalsFor(p.originBuiltInId);
            }
            if (origin == null && p.globals != null) {
                origin = p.globals;
            }
            // Unlike the composition, the origin globals are always non-null afterwards, with an
            // empty `LabelGlobals` as the last fallback. This branch therefore always reports a
            // change.
            p.originGlobals = LabelGlobals.copy(origin != null ? origin : new LabelGlobals());
            changed = true;
        }
        return changed;
    }

    /**
     * Overwrites every origin field from the definition and clears `originPresetId`. The factories
     * are called fresh, so each preset gets its own objects.
     */
    void setBuiltInOrigin(LabelPreset p, BuiltInPresets.Definition def) {
        if (p == null || def == null) {
            return;
        }
        p.originBuiltInId = def.builtInId();
        p.originPresetId = null;
        p.originComposition = LabelCompositions.deepCopy(def.factory().get());
        p.originGlobals = LabelGlobals.copy(def.globalsFactory().get());
    }

    /**
     * Makes the preset its own baseline: its current composition and globals become the origin,
     * and both origin ids are cleared.
     */
    void setSelfOrigin(LabelPreset p) {
        if (p == null) {
            return;
        }
        p.originBuiltInId = null;
        p.originPresetId = null;
        p.originComposition = p.composition != null ? LabelCompositions.deepCopy(p.composition) : null;
        p.originGlobals = LabelGlobals.copy(p.globals != null ? p.globals : new LabelGlobals());
    }

    /**
     * Visits every preset rather than stopping at the first upgrade, so all legacy copies are
     * handled in one pass.
     */
    boolean normalizeLegacyDefaultPresetCopies() {
        boolean changed = false;
        for (LabelPreset p : presets()) {
            if (upgradeOldModernDefault(p)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Upgrades a legacy default only while its composition exactly equals the old layout, which
     * leaves user-edited copies alone. Example: `builtInId` "default.text" with a composition
     * equal to `buildOldModernText()` becomes "builtin.text", gets fresh composition, globals and
     * origin, and gets a new `lastModifiedMs`.
     */
    boolean upgradeOldModernDefault(LabelPreset p) {
        if (p == null) {
            return false;
        }
        String targetBuiltInId = modernBuiltInIdForLegacyDefault(p);
        if (targetBuiltInId == null) {
            return false;
        }
        LabelComposition oldComp = oldModernCompositionFor(p.builtInId);
        if (oldComp == null) {
            return false;
        }
        if (!LabelCompositions.equals(p.composition, oldComp)) {
            return false;
        }
        BuiltInPresets.Definition def = BuiltInPresets.find(targetBuiltInId);
        if (def == null) {
            return false;
        }
        p.builtInId = def.builtInId();
        p.composition = def.factory().get();
        p.globals = def.globalsFactory().get();
        setBuiltInOrigin(p, def);
        p.lastModifiedMs = System.currentTimeMillis();
        return true;
    }

    String modernBuiltInIdForLegacyDefault(LabelPreset p) {
        if (p == null) {
            return null;
        }
        // A null id becomes "", which matches no branch below, so the method returns null.
        String builtInId = p.builtInId != null ? p.builtInId.trim() : "";
        if ("default.icon".equals(builtInId)
                || "builtin.icon".equals(builtInId)) {
            return "builtin.icon";
        }
        if ("default.text".equals(builtInId)
                || "builtin.text".equals(builtInId)) {
            return "builtin.text";
        }
        return null;
    }

    /**
     * The legacy id and the current id both map to the same old layout, so a builtin.* copy still
     * holding that layout is refreshed too.
     */
    LabelComposition oldModernCompositionFor(String builtInId) {
        if ("default.text".equals(builtInId)
                || "builtin.text".equals(builtInId)) {
            return buildOldModernText();
        }
        if ("default.icon".equals(builtInId)
                || "builtin.icon".equals(builtInId)) {
            return buildOldModernIcon();
        }
        return null;
    }

    /**
     * Every value here matters, because `upgradeOldModernDefault` compares stored compositions
     * against this object with `LabelCompositions.equals`. Changing any field stops stored copies
     * from matching.
     */
    LabelComposition buildOldModernText() {
        LabelComposition c = new LabelComposition();

        TextElement text = new TextElement();
        text.visible = true;
        text.source = TextElement.Source.WAYPOINT_NAME;
        text.scale = 1.0f;
        text.style.opacityPercent = 90;
        text.style.paddingPercent = 8;
        text.style.backgroundEnabled = false;
        text.style.shadowEnabled = true;
        text.style.shadowOpacityPercent = 70;
        c.text = text;

        DistanceElement dist = new DistanceElement();
        dist.visible = true;
        dist.alwaysShow = true;
        dist.scale = 0.7f;
        dist.style.opacityPercent = 80;
        dist.style.paddingPercent = 6;
        dist.style.backgroundEnabled = false;
        dist.style.shadowEnabled = true;
        dist.style.shadowOpacityPercent = 70;
        c.distance = dist;

        // Clearing first removes any layer entries the constructor may add, so the comparison sees
        // exactly text then distance.
        c.layerOrder.clear();
        c.layerOrder.add("text");
        c.layerOrder.add("distance");
        return c;
    }

    /**
     * The icon counterpart of the old text layout, with a grass block icon and a distance scale of
     * 0.65 instead of 0.7. It must also match stored copies field for field.
     */
    LabelComposition buildOldModernIcon() {
        LabelComposition c = new LabelComposition();

        IconElement icon = new IconElement();
        icon.visible = true;
        icon.source = IconElement.Source.BLOCK;
        icon.iconId = "minecraft:grass_block";
        icon.scale = 1.0f;
        icon.squareBackground = true;
        icon.style.opacityPercent = 90;
        icon.style.paddingPercent = 10;
        icon.style.backgroundEnabled = false;
        icon.style.shadowEnabled = true;
        icon.style.shadowOpacityPercent = 70;
        c.icon = icon;

        DistanceElement dist = new DistanceElement();
        dist.visible = true;
        dist.alwaysShow = true;
        dist.scale = 0.65f;
        dist.style.opacityPercent = 80;
        dist.style.paddingPercent = 6;
        dist.style.backgroundEnabled = false;
        dist.style.shadowEnabled = true;
        dist.style.shadowOpacityPercent = 70;
        c.distance = dist;

        c.layerOrder.clear();
        c.layerOrder.add("icon");
        c.layerOrder.add("distance");
        return c;
    }

    /**
     * Walks backwards so that `remove(i)` does not shift entries not yet visited. It removes null
     * entries, presets whose trimmed `builtInId` is retired, and any preset named Small, Medium or
     * Big in any case, whatever its `builtInId`.
     */
    boolean removeRetiredDevPresetCopies() {
        boolean changed = false;
        for (int i = presets().size() - 1; i >= 0; i--) {
            LabelPreset p = presets().get(i);
            if (p == null) {
                presets().remove(i);
                changed = true;
                continue;
            }
            String name = p.name != null ? p.name.trim() : "";
            String bid = p.builtInId != null ? p.builtInId.trim() : "";
            if (BuiltInPresets.RETIRED_BUILTIN_IDS.contains(bid)
                    || name.equalsIgnoreCase("Small")
                    || name.equalsIgnoreCase("Medium")
                    || name.equalsIgnoreCase("Big")) {
                presets().remove(i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Iterates from the end for the same index-safety reason as the removal loop above.
     */
    boolean removeOldFallbackPresetCopies() {
        boolean changed = false;
        for (int i = presets().size() - 1; i >= 0; i--) {
            LabelPreset p = presets().get(i);
            if (isOldFallbackPresetCopy(p)) {
                presets().remove(i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Matches only unedited copies of `builtin.icon` or `builtin.text` named like "Icon" or "Text
     * (2)", case-insensitively. Composition and globals must both equal the built-in's current
     * values. For example, "text (12)" with `builtin.text` qualifies, while "Text copy" or "Icon
     * (a)" do not.
     */
    boolean isOldFallbackPresetCopy(LabelPreset p) {
        if (p == null || p.builtInId == null || p.name == null) {
            return false;
        }
        String bid = p.builtInId.trim();
        String name = p.name.trim();
        if (!("builtin.icon".equals(bid) && name.matches("(?i)Icon( \\([0-9]+\\))?")
                || "builtin.text".equals(bid) && name.matches("(?i)Text( \\([0-9]+\\))?"))) {
            return false;
        }
        LabelComposition builtInComposition = BuiltInPresets.compositionFor(bid);
        LabelGlobals builtInGlobals = BuiltInPresets.globalsFor(bid);
        return LabelCompositions.equals(p.composition, builtInComposition)
                && LabelGlobals.equals(p.globals, builtInGlobals);
    }

    /**
     * `isUntouchedBuiltInCopy` has already compared contents against the same factories. The
     * visible sources of change are therefore a `builtInId` taken from a display-name match, and
     * null globals, which that check treats as matching. `lastModifiedMs` is bumped only when
     * something was actually assigned.
     */
    boolean normalizeBuiltInPresetCopies() {
        boolean changed = false;
        for (LabelPreset p : presets()) {
            // Called before the null test, which is fine because `builtInDefinitionForPreset`
            // itself returns null for a null preset.
            BuiltInPresets.Definition def = builtInDefinitionForPreset(p);
            if (p == null || def == null || !isUntouchedBuiltInCopy(p, def)) {
                continue;
            }
            LabelComposition freshComposition = def.factory().get();
            LabelGlobals freshGlobals = def.globalsFactory().get();
            boolean presetChanged = false;
            if (!def.builtInId().equals(p.builtInId)) {
                p.builtInId = def.builtInId();
                presetChanged = true;
            }
            if (!LabelCompositions.equals(p.composition, freshComposition)) {
                p.composition = freshComposition;
                presetChanged = true;
            }
            if (!LabelGlobals.equals(p.globals, freshGlobals)) {
                p.globals = freshGlobals;
                presetChanged = true;
            }
            if (presetChanged) {
                p.lastModifiedMs = System.currentTimeMillis();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Prefers the stored `builtInId`. Otherwise it infers a definition from the display name, but
     * only for copies whose contents are still untouched, so a user preset that happens to share a
     * built-in's name is not adopted.
     */
    BuiltInPresets.Definition builtInDefinitionForPreset(LabelPreset p) {
        if (p == null) {
            return null;
        }
        BuiltInPresets.Definition def = p.builtInId != null ? BuiltInPresets.find(p.builtInId) : null;
        if (def != null) {
            return def;
        }
        return builtInDefinitionForUntouchedNameCopy(p);
    }

    BuiltInPresets.Definition builtInDefinitionForUntouchedNameCopy(LabelPreset p) {
        String builtInId = p != null ? builtInIdForDisplayName(p.name) : null;
        BuiltInPresets.Definition def = builtInId != null ? BuiltInPresets.find(builtInId) : null;
        return isUntouchedBuiltInCopy(p, def) ? def : null;
    }

    /**
     * Builds fresh factory output on every call. Null globals are replaced by the fresh globals
     * before comparing, so a preset without globals matches on composition alone.
     */
    boolean isUntouchedBuiltInCopy(LabelPreset p, BuiltInPresets.Definition def) {
        if (p == null || def == null) {
            return false;
        }
        LabelComposition freshComposition = def.factory().get();
        LabelGlobals freshGlobals = def.globalsFactory().get();
        LabelGlobals globals = p.globals != null ? p.globals : freshGlobals;
        return LabelCompositions.equals(p.composition, freshComposition)
                && LabelGlobals.equals(globals, freshGlobals);
    }

    /**
     * Moves the first preset for each `DEFAULT_INSTALLED` id to the front, in that list's order;
     * ids with no preset are skipped and take no slot. Example with ids [A, B] and list [x, B, A]:
     * A moves to 0 giving [A, x, B], then B moves to 1 giving [A, B, x].
     */
    boolean orderDefaultInstalledFirst() {
        boolean changed = false;
        int insertAt = 0;
        for (String builtInId : BuiltInPresets.DEFAULT_INSTALLED) {
            LabelPreset preset = findByBuiltInIdNoLoad(builtInId);
            if (preset == null) {
                continue;
            }
            int current = presets().indexOf(preset);
            if (current >= 0 && current != insertAt) {
                presets().remove(current);
                presets().add(insertAt, preset);
                changed = true;
            }
            insertAt++;
        }
        return changed;
    }

    /**
     * Accepts a display name exactly, or followed by a numeric suffix such as " (3)", ignoring
     * case. `Pattern.quote` makes any regex characters in a display name match literally. The
     * first matching definition from `all()` wins.
     */
    private String builtInIdForDisplayName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String trimmed = name.trim();
        for (BuiltInPresets.Definition definition : BuiltInPresets.all()) {
            String displayName = definition.displayName();
            if (displayName == null) {
                continue;
            }
            if (displayName.equalsIgnoreCase(trimmed)
                    || trimmed.matches("(?i)" + Pattern.quote(displayName) + " \\([0-9]+\\)")) {
                return definition.builtInId();
            }
        }
        return null;
    }

    private LabelPreset findByIdNoLoad(String id) {
        if (id == null) {
            return null;
        }
        for (LabelPreset preset : presets) {
            if (preset != null && id.equals(preset.id)) {
                return preset;
            }
        }
        return null;
    }

    /**
     * Uses an exact, untrimmed comparison and returns the first match, so a later preset with the
     * same id is not moved by `orderDefaultInstalledFirst`.
     */
    private LabelPreset findByBuiltInIdNoLoad(String builtInId) {
        if (builtInId == null || builtInId.isBlank()) {
            return null;
        }
        for (LabelPreset preset : presets) {
            if (preset != null && builtInId.equals(preset.builtInId)) {
                return preset;
            }
        }
        return null;
    }
}
