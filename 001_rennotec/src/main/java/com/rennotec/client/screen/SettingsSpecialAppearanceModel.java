/*
 * Static helpers for the settings screen's editor of three special waypoint kinds: death, supply
 * drop and auto-pick. They map a kind to its appearance object in the config or to fresh defaults,
 * and ensureStyle normalises an appearance before createPreviewWaypoint builds a sample waypoint
 * from it. persistSpecialStylistWaypoint writes an edited waypoint back into the config; it
 * snapshots the old composition and globals first, so clearStaleBakedCopies can drop per-waypoint
 * copies equal to that old style before the config is saved. The remaining helpers classify
 * waypoints by kind and resolve delete-on-arrival, where a per-waypoint override beats the config
 * default.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelGlobals;

import java.util.Locale;

import net.minecraft.core.BlockPos;

final class SettingsSpecialAppearanceModel {
    private SettingsSpecialAppearanceModel() {
    }

    /**
     * Builds a new default appearance for the kind; a null kind makes the switch throw
     * NullPointerException.
     */
    static ModConfig.HopliteAppearance defaultAppearance(HopliteAppearanceScreen.Kind kind) {
        return switch (kind) {
            case DEATH -> ModConfig.defaultDeathWaypointAppearance();
            case SUPPLY_DROP -> ModConfig.defaultHopliteSupplyDropAppearance();
            case AUTO_PICK -> ModConfig.defaultHopliteAutoPickAppearance();
        };
    }

    /**
     * Returns the appearance object held by the config itself, so callers that edit it change the
     * live config; null when config or kind is missing.
     */
    static ModConfig.HopliteAppearance appearance(HopliteAppearanceScreen.Kind kind, ModConfig config) {
        if (config == null || kind == null) {
            return null;
        }
        return switch (kind) {
            case DEATH -> config.deathWaypointAppearance;
            case SUPPLY_DROP -> config.hopliteSupplyDropAppearance;
            case AUTO_PICK -> config.hopliteAutoPickAppearance;
        };
    }

    /**
     * Scalar fields are assigned directly, while composition and globals go through deepCopy and
     * copy rather than being shared by reference; null sources stay null, and a null src or dst
     * makes this a no-op.
     */
    static void copyInto(ModConfig.HopliteAppearance src, ModConfig.HopliteAppearance dst) {
        if (src == null || dst == null) return;

        dst.displayMode = src.displayMode;
        dst.labelType = src.labelType;
        dst.colorRule = src.colorRule;
        dst.fixedColorRgb = src.fixedColorRgb;
        dst.iconId = src.iconId;
        dst.customIconFile = src.customIconFile;

        dst.waypointName = src.waypointName;
        dst.showDistance = src.showDistance;
        dst.blockThroughWalls = src.blockThroughWalls;

        dst.labelFadeStartBlocks = src.labelFadeStartBlocks;
        dst.labelFadeEndBlocks = src.labelFadeEndBlocks;

        dst.outlineOpacityPercent = src.outlineOpacityPercent;
        dst.fillOpacityPercent = src.fillOpacityPercent;
        dst.outlineThickness = src.outlineThickness;

        dst.iconScale = src.iconScale;

        dst.labelComposition = (src.labelComposition != null) ? LabelCompositions.deepCopy(src.labelComposition) : null;
        dst.labelGlobals = (src.labelGlobals != null) ? LabelGlobals.copy(src.labelGlobals) : null;
    }

    /**
     * Falls back to kind defaults when no appearance is given; ensureStyle edits the resolved
     * object in place, so passing a config appearance also rewrites its colour rule, display mode
     * and label type.
     */
    static Waypoint createPreviewWaypoint(HopliteAppearanceScreen.Kind kind, ModConfig.HopliteAppearance appearance) {
        ModConfig.HopliteAppearance resolved = appearance != null ? appearance : defaultAppearance(kind);

        ensureStyle(kind, resolved, WaypointsClient.getConfig());

        // Drops the alpha byte, e.g. 0xFF112233 becomes 0x112233.
        int color = resolved.fixedColorRgb & 0x00FFFFFF;

        String defaultName = switch (kind) {
            case DEATH -> "☠ Latest Death";
            case SUPPLY_DROP -> "Supply Drop 1";
            case AUTO_PICK -> "AutoPick";
        };
        // A blank name takes the kind's default; previewName then fills placeholders, so "Supply
        // Drop <#>" shows as "Supply Drop 1".
        String name = (resolved.waypointName == null || resolved.waypointName.isBlank()) ? defaultName : resolved.waypointName;
        name = previewName(kind, name);
        String iconId = (resolved.iconId == null || resolved.iconId.isBlank()) ? "minecraft:grass_block" : resolved.iconId;

        // The id comes from the lowercased kind name, e.g. "special_stylist_supply_drop", and the
        // sample sits at the origin.
        Waypoint previewWp = new Waypoint(
            "special_stylist_" + kind.name().toLowerCase(Locale.ROOT),
            BlockPos.ZERO,
            name,
            color,
            iconId,
            false,
            Waypoint.Type.NORMAL
        );
        previewWp.setDisplayMode(resolved.displayMode != null ? resolved.displayMode : Waypoint.DisplayMode.LABEL_ONLY);
        previewWp.setLabelType(Waypoint.LabelType.STYLIST);
        previewWp.setShowDistanceOverride(resolved.showDistance);
        // The preview gets its own copies, so edits made on it do not reach the appearance until
        // persisted.
        previewWp.setLabelComposition(LabelCompositions.deepCopy(resolved.labelComposition));
        previewWp.setLabelGlobals(LabelGlobals.copy(resolved.labelGlobals));

        // Setting the kind flag lets matchesWaypoint and kindForWaypoint classify the preview as
        // this kind.
        if (kind == HopliteAppearanceScreen.Kind.DEATH) {
            previewWp.setDeathWaypoint(true);
        } else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
            previewWp.setAutoSupplyDrop(true);
        } else if (kind == HopliteAppearanceScreen.Kind.AUTO_PICK) {
            previewWp.setAutoPickWaypoint(true);
        }

        return previewWp;
    }

    /**
     * Forces a fixed colour rule, the stylist label type and a display mode (BOTH for auto-pick,
     * LABEL_ONLY otherwise); blank names and the bare names "Death" and "Supply Drop" become
     * placeholder templates. A missing composition or globals object is filled in, but existing
     * ones are kept. Nothing happens when appearance or kind is null.
     */
    static void ensureStyle(HopliteAppearanceScreen.Kind kind, ModConfig.HopliteAppearance appearance, ModConfig config) {
        if (appearance == null) return;
        if (kind == null) return;
        appearance.colorRule = ModConfig.DefaultColorRule.FIXED;

        appearance.displayMode = (kind == HopliteAppearanceScreen.Kind.AUTO_PICK)
            ? Waypoint.DisplayMode.BOTH
            : Waypoint.DisplayMode.LABEL_ONLY;
        appearance.labelType = Waypoint.LabelType.STYLIST;

        if (kind == HopliteAppearanceScreen.Kind.DEATH) {
            if (appearance.waypointName == null || appearance.waypointName.isBlank() || "Death".equals(appearance.waypointName)) {
                appearance.waypointName = "☠ <status> Death";
            }
        }
        if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
            if (appearance.waypointName == null || appearance.waypointName.isBlank() || "Supply Drop".equals(appearance.waypointName)) {
                appearance.waypointName = "Supply Drop <#>";
            }
        }

        if (appearance.labelComposition == null) {
            appearance.labelComposition = defaultComposition(kind);
        }
        if (appearance.labelGlobals == null) {
            appearance.labelGlobals = defaultGlobals(kind, config);
        }
    }

    /**
     * Starts from the "builtin.icon" preset or the general default, resets the icon to a
     * capitalised first letter of the name, then switches auto-pick and supply drop to their
     * custom image files; a composition without an icon element is returned as is.
     */
    static LabelComposition defaultComposition(HopliteAppearanceScreen.Kind kind) {
        LabelComposition comp = BuiltInPresets.compositionFor("builtin.icon");
        if (comp == null) {
            comp = LabelCompositions.defaultComposition();
        }

        if (comp.icon != null) {
            comp.icon.source = IconElement.Source.FIRST_LETTER;
            comp.icon.customIconFile = "";
            comp.icon.iconId = "minecraft:grass_block";
            comp.icon.capitalizeInitial = true;

            if (kind == HopliteAppearanceScreen.Kind.AUTO_PICK) {
                comp.icon.source = IconElement.Source.CUSTOM;
                comp.icon.customIconFile = "autopick.png";
            } else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
                comp.icon.source = IconElement.Source.CUSTOM;
                comp.icon.customIconFile = "supply_drop.png";
            }
        }

        return comp;
    }

    /**
     * Precedence: with the special stylist active, the kind's default composition wins; otherwise
     * the appearance's own composition; otherwise defaultComposition. The first two are returned
     * as copies.
     */
    static LabelComposition presetComposition(
        HopliteAppearanceScreen.Kind kind,
        boolean specialStylistActive,
        ModConfig.HopliteAppearance appearance,
        ModConfig config
    ) {
        if (specialStylistActive) {
            ModConfig.HopliteAppearance defaults = defaultAppearance(kind);
            if (defaults != null && defaults.labelComposition != null) {
                return LabelCompositions.deepCopy(defaults.labelComposition);
            }
        }
        if (appearance != null && appearance.labelComposition != null) {
            return LabelCompositions.deepCopy(appearance.labelComposition);
        }
        return defaultComposition(kind);
    }

    /**
     * Same precedence as presetComposition, applied to label globals.
     */
    static LabelGlobals presetGlobals(
        HopliteAppearanceScreen.Kind kind,
        boolean specialStylistActive,
        ModConfig.HopliteAppearance appearance,
        ModConfig config
    ) {
        if (specialStylistActive) {
            ModConfig.HopliteAppearance defaults = defaultAppearance(kind);
            if (defaults != null && defaults.labelGlobals != null) {
                return LabelGlobals.copy(defaults.labelGlobals);
            }
        }
        if (appearance != null && appearance.labelGlobals != null) {
            return LabelGlobals.copy(appearance.labelGlobals);
        }
        return defaultGlobals(kind, config);
    }

    /**
     * Takes the "builtin.icon" preset globals, or values read from the config when none exist,
     * then sets per-kind fade distances in blocks: auto-pick 3 to 1.5, supply drop 15 to 10, death
     * 7.5 to 5; each start value is larger than its end value.
     */
    static LabelGlobals defaultGlobals(HopliteAppearanceScreen.Kind kind, ModConfig config) {
        LabelGlobals globals = BuiltInPresets.globalsFor("builtin.icon");
        if (globals == null) {
            globals = LabelGlobals.fromConfig(config);
        }

        if (kind == HopliteAppearanceScreen.Kind.AUTO_PICK) {
            globals.labelFadeStartBlocks = 3.0f;
            globals.labelFadeEndBlocks = 1.5f;
        } else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
            globals.labelFadeStartBlocks = 15.0f;
            globals.labelFadeEndBlocks = 10.0f;
        } else if (kind == HopliteAppearanceScreen.Kind.DEATH) {
            globals.labelFadeStartBlocks = 7.5f;
            globals.labelFadeEndBlocks = 5.0f;
        }

        return globals;
    }

    /**
     * Copies the edited preview waypoint's style back into the kind's config appearance and saves
     * the config; it returns early without saving when the appearance or the waypoint is missing.
     */
    static void persistSpecialStylistWaypoint(
        HopliteAppearanceScreen.Kind kind,
        Waypoint wp,
        boolean specialStylistActive,
        ModConfig config
    ) {
        ModConfig.HopliteAppearance appearance = appearance(kind, config);
        if (appearance == null || wp == null) {
            return;
        }

        // Snapshots are taken before the fields below are replaced, because clearStaleBakedCopies
        // must compare waypoints against the style as it was.
        LabelComposition oldComp = (appearance.labelComposition != null)
            ? LabelCompositions.deepCopy(appearance.labelComposition)
            : null;
        LabelGlobals oldGlobals = (appearance.labelGlobals != null)
            ? LabelGlobals.copy(appearance.labelGlobals)
            : null;

        appearance.colorRule = ModConfig.DefaultColorRule.FIXED;
        appearance.fixedColorRgb = (wp.getColor() & 0x00FFFFFF);
        // When the special stylist is active, an existing template is kept, so the preview's
        // substituted text such as "Supply Drop 1" does not replace "Supply Drop <#>"; a blank
        // template is still filled.
        if (!specialStylistActive) {
            appearance.waypointName = wp.getName() != null ? wp.getName() : "";
        } else if (appearance.waypointName == null || appearance.waypointName.isBlank()) {
            appearance.waypointName = wp.getName() != null ? wp.getName() : "";
        }

        appearance.displayMode = wp.getDisplayMode() != null ? wp.getDisplayMode() : Waypoint.DisplayMode.LABEL_ONLY;
        appearance.labelType = Waypoint.LabelType.STYLIST;
        // No override is treated as showing the distance.
        appearance.showDistance = wp.getShowDistanceOverride() == null || wp.getShowDistanceOverride();

        // A waypoint without its own composition or globals stores the kind defaults instead of
        // null.
        appearance.labelComposition = wp.hasLabelComposition()
            ? LabelCompositions.deepCopy(wp.getLabelComposition())
            : defaultComposition(kind);
        appearance.labelGlobals = wp.hasLabelGlobals()
            ? LabelGlobals.copy(wp.getLabelGlobals())
            : defaultGlobals(kind, config);
        // Mirrors the fade distances into the appearance's own fields so they match the stored
        // globals.
        if (appearance.labelGlobals != null) {
            appearance.labelFadeStartBlocks = appearance.labelGlobals.labelFadeStartBlocks;
            appearance.labelFadeEndBlocks = appearance.labelGlobals.labelFadeEndBlocks;
        }

        // The icon file and id mirror the composition's icon element, with null stored as an empty
        // string.
        if (appearance.labelComposition != null && appearance.labelComposition.icon != null) {
            appearance.customIconFile = appearance.labelComposition.icon.customIconFile != null
                ? appearance.labelComposition.icon.customIconFile
                : "";
            appearance.iconId = appearance.labelComposition.icon.iconId != null
                ? appearance.labelComposition.icon.iconId
                : "";
        }

        // Runs after the new style is in place; it may save waypoints separately from the config
        // save below.
        clearStaleBakedCopies(kind, oldComp, oldGlobals);
        WaypointsClient.saveConfig();
    }

    /**
     * A blank template takes the kind default. Death replaces <status> with "Latest" and <#> with
     * "1", e.g. "☠ <status> Death" becomes "☠ Latest Death"; supply drop replaces only <#>;
     * auto-pick text is returned unchanged.
     */
    static String previewName(HopliteAppearanceScreen.Kind kind, String template) {
        String value = template;
        if (value == null || value.isBlank()) {
            value = switch (kind) {
                case AUTO_PICK -> "AutoPick";
                case DEATH -> "☠ <status> Death";
                case SUPPLY_DROP -> "Supply Drop <#>";
            };
        }
        if (kind == HopliteAppearanceScreen.Kind.DEATH) {
            value = value.replace("<status>", "Latest").replace("<#>", "1");
        } else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
            value = value.replace("<#>", "1");
        }
        return value;
    }

    static boolean matchesWaypoint(HopliteAppearanceScreen.Kind kind, Waypoint waypoint) {
        if (kind == null || waypoint == null) {
            return false;
        }
        return switch (kind) {
            case DEATH -> waypoint.isDeathWaypoint();
            case SUPPLY_DROP -> waypoint.isAutoSupplyDrop();
            // Auto-pick also matches waypoints that WaypointsClient detects as auto-pick even when
            // their flag is not set.
            case AUTO_PICK -> waypoint.isAutoPickWaypoint() || WaypointsClient.isAutoPickWaypoint(waypoint);
        };
    }

    /**
     * Only NORMAL waypoints qualify; when several flags are set, death wins over supply drop, and
     * supply drop wins over auto-pick.
     */
    static HopliteAppearanceScreen.Kind kindForWaypoint(Waypoint waypoint) {
        if (waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL) {
            return null;
        }
        if (waypoint.isDeathWaypoint()) {
            return HopliteAppearanceScreen.Kind.DEATH;
        }
        if (waypoint.isAutoSupplyDrop()) {
            return HopliteAppearanceScreen.Kind.SUPPLY_DROP;
        }
        if (waypoint.isAutoPickWaypoint() || WaypointsClient.isAutoPickWaypoint(waypoint)) {
            return HopliteAppearanceScreen.Kind.AUTO_PICK;
        }
        return null;
    }

    static boolean supportsDeleteOnArrival(Waypoint waypoint) {
        if (waypoint == null) {
            return false;
        }
        return waypoint.isDeathWaypoint()
            || waypoint.isAutoSupplyDrop()
            || waypoint.isAutoPickWaypoint()
            || WaypointsClient.isAutoPickWaypoint(waypoint);
    }

    /**
     * A null waypoint or a missing config counts as enabled. Death waypoints use their own flag
     * and never read the config. Any other waypoint uses its override when present, else a config
     * default where null means true; every waypoint that is not a supply drop falls through to the
     * auto-pick default.
     */
    static boolean deleteOnArrival(Waypoint waypoint, ModConfig config) {
        if (waypoint == null) {
            return true;
        }
        if (waypoint.isDeathWaypoint()) {
            return waypoint.isDeleteOnArrival();
        }
        if (waypoint.hasDeleteOnArrivalOverride()) {
            return waypoint.isDeleteOnArrival();
        }
        if (config == null) {
            return true;
        }
        if (waypoint.isAutoSupplyDrop()) {
            return config.hopliteSupplyDropDeleteOnArrivalDefault == null
                || config.hopliteSupplyDropDeleteOnArrivalDefault;
        }
        return config.hopliteAutoPickDeleteOnArrivalDefault == null
            || config.hopliteAutoPickDeleteOnArrivalDefault;
    }

    /**
     * Ignores waypoints of no special kind. The override is recorded first; a waypoint detected as
     * auto-pick only by WaypointsClient also gets its flag set, so later flag checks see it.
     * Waypoints are saved here only when the special stylist is inactive, while onSave runs in
     * both cases.
     */
    static void setDeleteOnArrival(Waypoint waypoint, boolean enabled, boolean specialStylistActive, Runnable onSave) {
        if (waypoint == null || !supportsDeleteOnArrival(waypoint)) {
            return;
        }
        waypoint.setDeleteOnArrivalOverride(enabled);
        if (!waypoint.isAutoPickWaypoint() && WaypointsClient.isAutoPickWaypoint(waypoint)) {
            waypoint.setAutoPickWaypoint(true);
        }
        if (!specialStylistActive) {
            WaypointsClient.saveWaypoints();
        }
        if (onSave != null) {
            onSave.run();
        }
    }

    // Drops per-waypoint label copies that still equal the previous shared style, so they follow the new one.
    static void clearStaleBakedCopies(HopliteAppearanceScreen.Kind kind, LabelComposition oldComp, LabelGlobals oldGlobals) {
        // Does nothing for a null kind or before the waypoint manager exists.
        if (kind == null || WaypointsClient.waypointManager == null) return;
        boolean changed = false;
        for (Waypoint wp : WaypointsClient.waypointManager.getInternal()) {
            if (wp == null || wp.getType() != Waypoint.Type.NORMAL) continue;
            if (!matchesWaypoint(kind, wp)) continue;
            // Composition and globals are checked separately, so a waypoint can lose one copy and
            // keep the other; either clear switches it to the stylist label type.
            if (oldComp != null && wp.hasLabelComposition() && LabelCompositions.equals(wp.getLabelComposition(), oldComp)) {
                wp.clearLabelComposition();
                wp.setLabelType(Waypoint.LabelType.STYLIST);
                changed = true;
            }
            if (oldGlobals != null && wp.hasLabelGlobals() && LabelGlobals.equals(wp.getLabelGlobals(), oldGlobals)) {
                wp.clearLabelGlobals();
                wp.setLabelType(Waypoint.LabelType.STYLIST);
                changed = true;
            }
        }
        // Waypoints are saved only when at least one copy was cleared.
        if (changed) {
            WaypointsClient.saveWaypoints();
        }
    }
}
