package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.rennoTecClient;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    private final class_437 parent;
    private Page page = Page.GENERAL;
    /** Which sub-tab Import was on last time it was entered. */
    private int importSubTab = 0;
    /** Whether we default to centered or windowed popup. */
    private static boolean windowedMode = true;
    /** The page we came from, so going back returns to the right place. */
    private Page lastPage = Page.GENERAL;
    /** When non-null we're editing this waypoint via the detached stylist. */
    private Waypoint detachedStylistWaypoint;
    /** Optional callback fired after the detached waypoint's stylist changes are saved. */
    private Runnable detachedStylistOnSave;
    /** Which Hoplite appearance config block the currently-opened special stylist edits. */
    private HopliteAppearanceScreen.Kind specialStylistKind;
    /** True when a detached stylist page should use the composer stylist. */
    private boolean forceComposerStylist;

    private HopliteAppearanceScreen.Kind detachedSpecialWaypointKind() {
        // An active special stylist reports its own kind; otherwise detect it from the detached waypoint.
        if (specialStylistActive()) {
            return specialStylistKind;
        }
        Waypoint wp = detachedStylistWaypoint;
        // Only NORMAL waypoints map to a special kind, and the checks run death, then supply drop,
        // then auto-pick, so a waypoint with several flags gets the first kind that matches.
        if (wp == null || wp.getType() != Waypoint.Type.NORMAL) {
            return null;
        }
        if (wp.isDeathWaypoint()) {
            return HopliteAppearanceScreen.Kind.DEATH;
        }
        if (wp.isAutoSupplyDrop()) {
            return HopliteAppearanceScreen.Kind.SUPPLY_DROP;
        }
        if (wp.isAutoPickWaypoint() || rennoTecClient.isAutoPickWaypoint(wp)) {
            return HopliteAppearanceScreen.Kind.AUTO_PICK;
        }
        return null;
    }

    private WwConfig.HopliteAppearance specialAppearance(HopliteAppearanceScreen.Kind kind) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null || kind == null) return null;
        return switch (kind) {
            // The switch lists every kind, so adding a Kind constant will not compile until each
            // of these switches handles it.
            case AUTO_PICK -> cfg.hopliteAutoPickAppearance;
            case SUPPLY_DROP -> cfg.hopliteSupplyDropAppearance;
            case DEATH -> cfg.deathWaypointAppearance;
        };
    }

    private WwConfig.HopliteAppearance defaultSpecialAppearance(HopliteAppearanceScreen.Kind kind) {
        return switch (kind) {
            case AUTO_PICK -> WwConfig.defaultHopliteAutoPickAppearance();
            case SUPPLY_DROP -> WwConfig.defaultHopliteSupplyDropAppearance();
            case DEATH -> WwConfig.defaultDeathWaypointAppearance();
        };
    }

    private void copySpecialAppearanceInto(WwConfig.HopliteAppearance src, WwConfig.HopliteAppearance dst) {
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
        // Deep copies keep dst from sharing the mutable composition and globals with src; a null
        // source leaves dst null.
        dst.labelComposition = src.labelComposition != null ? LabelCompositions.deepCopy(src.labelComposition) : null;
        dst.labelGlobals = src.labelGlobals != null ? LabelGlobals.copy(src.labelGlobals) : null;
    }

    private Waypoint createSpecialStylistWaypoint(HopliteAppearanceScreen.Kind kind) {
        WwConfig.HopliteAppearance a = specialAppearance(kind);
        // Falls back to factory defaults when there is no config. The next call changes the
        // appearance in place, so an appearance taken from the config gets its colour rule,
        // display mode and label type forced.
        if (a == null) a = defaultSpecialAppearance(kind);
        ensureSpecialAppearanceStyle(kind, a);
        int color = a.fixedColorRgb & 0x00FFFFFF;
        String name = switch (kind) {
            case AUTO_PICK -> "AutoPick";
            case SUPPLY_DROP -> "Supply Drop 1";
            case DEATH -> "☠ Latest Death";
        };
        if (a.waypointName != null && !a.waypointName.isBlank()) name = a.waypointName;
        name = specialPreviewName(kind, name);
        Waypoint wp = new Waypoint("special_stylist_" + kind.name().toLowerCase(Locale.ROOT), class_2338.field_10980, name, color, "minecraft:grass_block", false, Waypoint.Type.NORMAL);
        wp.setDisplayMode(a.displayMode != null ? a.displayMode : Waypoint.DisplayMode.LABEL_ONLY);
        wp.setLabelType(Waypoint.LabelType.STYLIST);
        wp.setShowDistanceOverride(a.showDistance);
        // Deep copies keep edits on the preview waypoint from changing the stored appearance until
        // it is persisted.
        wp.setLabelComposition(LabelCompositions.deepCopy(a.labelComposition));
        wp.setLabelGlobals(LabelGlobals.copy(a.labelGlobals));
        if (kind == HopliteAppearanceScreen.Kind.DEATH) wp.setDeathWaypoint(true);
        else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) wp.setAutoSupplyDrop(true);
        else if (kind == HopliteAppearanceScreen.Kind.AUTO_PICK) wp.setAutoPickWaypoint(true);
        return wp;
    }
    private void ensureSpecialAppearanceStyle(HopliteAppearanceScreen.Kind kind, WwConfig.HopliteAppearance a) {
        if (a == null || kind == null) return;
        a.colorRule = WwConfig.DefaultColorRule.FIXED;
        a.displayMode = kind == HopliteAppearanceScreen.Kind.AUTO_PICK ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY;
        a.labelType = Waypoint.LabelType.STYLIST;
        // A blank name or the plain "Death" is replaced by the template with a status placeholder;
        // any other custom name is left alone.
        if (kind == HopliteAppearanceScreen.Kind.DEATH && (a.waypointName == null || a.waypointName.isBlank() || "Death".equals(a.waypointName))) {
            a.waypointName = "☠ <status> Death";
        }
        if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP && (a.waypointName == null || a.waypointName.isBlank() || "Supply Drop".equals(a.waypointName))) {
            a.waypointName = "Supply Drop <#>";
        }
        if (a.labelComposition == null) a.labelComposition = defaultSpecialComposition(kind);
        if (a.labelGlobals == null) a.labelGlobals = defaultSpecialGlobals(kind);
    }

    private LabelComposition defaultSpecialComposition(HopliteAppearanceScreen.Kind kind) {
        LabelComposition comp = BuiltInPresets.compositionFor("builtin.icon");
        if (comp == null) comp = LabelCompositions.defaultComposition();
        if (comp.icon != null) {
            // Every kind starts with a first-letter icon; auto-pick and supply drop then switch to
            // their custom icon files.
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

    private LabelComposition specialPresetComposition(HopliteAppearanceScreen.Kind kind) {
        // While the special stylist is active, start from the factory defaults; otherwise use
        // the persisted appearance, falling back to the default composition.
        if (specialStylistActive()) {
            // While the special stylist is active, presets start from the factory appearance; the
            // kind-specific default is used only when the factory has no composition.
            WwConfig.HopliteAppearance factory = defaultSpecialAppearance(kind);
            if (factory != null && factory.labelComposition != null)
                return LabelCompositions.deepCopy(factory.labelComposition);
        }
        WwConfig.HopliteAppearance a = specialAppearance(kind);
        if (a != null && a.labelComposition != null) return LabelCompositions.deepCopy(a.labelComposition);
        return defaultSpecialComposition(kind);
    }

    private LabelGlobals specialPresetGlobals(HopliteAppearanceScreen.Kind kind) {
        if (specialStylistActive()) {
            WwConfig.HopliteAppearance factory = defaultSpecialAppearance(kind);
            if (factory != null && factory.labelGlobals != null) return LabelGlobals.copy(factory.labelGlobals);
        }
        WwConfig.HopliteAppearance a = specialAppearance(kind);
        if (a != null && a.labelGlobals != null) return LabelGlobals.copy(a.labelGlobals);
        return defaultSpecialGlobals(kind);
    }

    private LabelGlobals defaultSpecialGlobals(HopliteAppearanceScreen.Kind kind) {
        LabelGlobals globals = BuiltInPresets.globalsFor("builtin.icon");
        // Without the built-in preset, globals come from the current config. The fade end is
        // always below the start, e.g. auto-pick labels fade between 3 and 1.5 blocks.
        if (globals == null) globals = LabelGlobals.fromConfig(rennoTecClient.getConfig());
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

    private void persistSpecialStylistWaypoint() {
        WwConfig.HopliteAppearance a = specialAppearance(specialStylistKind);
        Waypoint wp = detachedStylistWaypoint;
        if (a == null || wp == null) return;
        // Snapshot the stored composition and globals before they are overwritten, so waypoints
        // still holding copies equal to the old values can be found afterwards.
        LabelComposition oldComp = a.labelComposition != null ? LabelCompositions.deepCopy(a.labelComposition) : null;
        LabelGlobals oldGlobals = a.labelGlobals != null ? LabelGlobals.copy(a.labelGlobals) : null;
        a.colorRule = WwConfig.DefaultColorRule.FIXED;
        // The mask drops the alpha byte, e.g. 0xFF112233 is stored as 0x112233.
        a.fixedColorRgb = wp.getColor() & 0x00FFFFFF;
        // Outside the special stylist the waypoint's name replaces the stored one; while it is
        // active, the stored name is kept unless blank, so the preview waypoint's name does not
        // overwrite it.
        if (!specialStylistActive()) a.waypointName = wp.getName() != null ? wp.getName() : "";
        else if (a.waypointName == null || a.waypointName.isBlank()) a.waypointName = wp.getName() != null ? wp.getName() : "";
        a.displayMode = wp.getDisplayMode() != null ? wp.getDisplayMode() : Waypoint.DisplayMode.LABEL_ONLY;
        a.labelType = Waypoint.LabelType.STYLIST;
        // A null override counts as showing distance; only an explicit false hides it.
        a.showDistance = wp.getShowDistanceOverride() == null || wp.getShowDistanceOverride();
        a.labelComposition = wp.hasLabelComposition() ? LabelCompositions.deepCopy(wp.getLabelComposition()) : defaultSpecialComposition(specialStylistKind);
        a.labelGlobals = wp.hasLabelGlobals() ? LabelGlobals.copy(wp.getLabelGlobals()) : defaultSpecialGlobals(specialStylistKind);
        // The flat fade fields mirror the globals, so both hold the same start and end distances.
        if (a.labelGlobals != null) {
            a.labelFadeStartBlocks = a.labelGlobals.labelFadeStartBlocks;
            a.labelFadeEndBlocks = a.labelGlobals.labelFadeEndBlocks;
        }
        if (a.labelComposition != null && a.labelComposition.icon != null) {
            a.customIconFile = a.labelComposition.icon.customIconFile != null ? a.labelComposition.icon.customIconFile : "";
            a.iconId = a.labelComposition.icon.iconId != null ? a.labelComposition.icon.iconId : "";
        }
        clearStaleSpecialBakedCopies(specialStylistKind, oldComp, oldGlobals);
        rennoTecClient.saveConfig();
    }

    private void clearStaleSpecialBakedCopies(HopliteAppearanceScreen.Kind kind, LabelComposition oldComp, LabelGlobals oldGlobals) {
        if (kind == null || rennoTecClient.waypointManager == null) return;
        boolean changed = false;
        for (Waypoint wp : rennoTecClient.waypointManager.getInternal()) {
            if (wp == null || wp.getType() != Waypoint.Type.NORMAL) continue;
            if (!specialKindMatchesWaypoint(kind, wp)) continue;
            // A composition equal to the old appearance's counts as a baked copy and is cleared so
            // the waypoint follows the new appearance; waypoints whose composition differs keep
            // their own.
            if (oldComp != null && wp.hasLabelComposition() && LabelCompositions.equals(wp.getLabelComposition(), oldComp)) {
                wp.clearLabelComposition();
                wp.setLabelType(Waypoint.LabelType.STYLIST);
                changed = true;
            }
            // Globals get the same equality test as compositions, so a waypoint can lose one baked
            // copy and keep the other.
            if (oldGlobals != null && wp.hasLabelGlobals() && LabelGlobals.equals(wp.getLabelGlobals(), oldGlobals)) {
                wp.clearLabelGlobals();
                wp.setLabelType(Waypoint.LabelType.STYLIST);
                changed = true;
            }
        }
        // Waypoints are written only when at least one baked copy was cleared.
        if (changed) rennoTecClient.saveWaypoints();
    }

    private boolean specialKindMatchesWaypoint(HopliteAppearanceScreen.Kind kind, Waypoint wp) {
        if (kind == null || wp == null) return false;
        return switch (kind) {
            case AUTO_PICK -> wp.isAutoPickWaypoint() || rennoTecClient.isAutoPickWaypoint(wp);
            case SUPPLY_DROP -> wp.isAutoSupplyDrop();
            case DEATH -> wp.isDeathWaypoint();
        };
    }

    /** Whether the detached stylist waypoint can show per-waypoint delete-on-arrival controls. */
    private boolean detachedWaypointSupportsDeleteOnArrival() {
        Waypoint wp = detachedStylistWaypoint;
        return wp != null && (wp.isDeathWaypoint() || wp.isAutoSupplyDrop() || wp.isAutoPickWaypoint() || rennoTecClient.isAutoPickWaypoint(wp));
    }

    private boolean detachedWaypointDeleteOnArrival() {
        Waypoint wp = detachedStylistWaypoint;
        // With no detached waypoint the answer is true, matching the config defaults where null
        // also means true.
        if (wp == null) return true;
        // Death waypoints always use their own flag and ignore the config defaults.
        if (wp.isDeathWaypoint()) return wp.isDeleteOnArrival();
        if (wp.hasDeleteOnArrivalOverride()) return wp.isDeleteOnArrival();
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) return true;
        if (wp.isAutoSupplyDrop()) return cfg.hopliteSupplyDropDeleteOnArrivalDefault == null || cfg.hopliteSupplyDropDeleteOnArrivalDefault;
        // Any other supported waypoint without an override is treated as auto-pick here, since
        // support is limited to death, supply drop and auto-pick waypoints.
        return cfg.hopliteAutoPickDeleteOnArrivalDefault == null || cfg.hopliteAutoPickDeleteOnArrivalDefault;
    }

    private void setDetachedWaypointDeleteOnArrival(boolean value) {
        Waypoint wp = detachedStylistWaypoint;
        if (wp == null || !detachedWaypointSupportsDeleteOnArrival()) return;
        wp.setDeleteOnArrivalOverride(value);
        // A waypoint the client detects as auto-pick also gets the flag set, so later checks of
        // the flag alone will match it.
        if (!wp.isAutoPickWaypoint() && rennoTecClient.isAutoPickWaypoint(wp)) {
            wp.setAutoPickWaypoint(true);
        }
        // Saving is skipped while the special stylist is active; the callback still runs in both
        // cases.
        if (!specialStylistActive()) rennoTecClient.saveWaypoints();
        if (detachedStylistOnSave != null) detachedStylistOnSave.run();
    }

    /**
     * Builds a fresh WwSettingsScreen with the same parent + remembered state.
     */
    private WwSettingsScreen reopenCurrentPage() {
        // The copy carries page, sub-tab and detached stylist state. windowedMode is static, so
        // every instance shares it without copying.
        WwSettingsScreen s = new WwSettingsScreen(parent);
        s.page = this.page;
        s.lastPage = this.lastPage;
        s.importSubTab = this.importSubTab;
        this.windowedMode = this.windowedMode;
        s.forceComposerStylist = this.forceComposerStylist;
        s.detachedStylistWaypoint = this.detachedStylistWaypoint;
        s.detachedStylistOnSave = this.detachedStylistOnSave;
        s.specialStylistKind = this.specialStylistKind;
        return s;
    }

}
