/*
 * Static edit actions behind the waypoint list screen's block/label panel. They cover display
 * mode, through-walls rendering, distance text, label fade range, outline thickness and icon
 * scale. Most setters pick one of three targets: the bulk selection when bulk editing is active,
 * the single `selected` waypoint, or the screen's draft `TypeDefaults` when nothing is selected.
 * The waypoint paths check the relevant lock, push an undo snapshot before mutating, then mark
 * dirty or save. The draft path does none of these. A value matching the global config (or the
 * type default, for fade ranges) clears the override rather than storing a copy. Getters resolve
 * the effective value in the order: waypoint override, draft value, global config.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

final class WaypointListBlockLabelEditActions {
    private WaypointListBlockLabelEditActions() {
    }

    /**
     * Normalizes the mode, then writes it to one target only. That is the bulk selection when it
     * is non-empty and a bulk collection exists, otherwise `selected`, otherwise the draft
     * defaults. Enabling a label on a target whose label type is NONE promotes the type to
     * INITIAL.
     */
    static void setEditDisplayMode(WaypointListScreen screen, Waypoint.DisplayMode mode) {
        Waypoint.DisplayMode next = WaypointListRules.normalizeDisplayMode(mode);

        java.util.List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
        EditCollection bulkCollection = screen.currentBulkEditCollection();
        // An empty bulk selection does not take this branch. The action then falls through to the
        // single or draft path.
        if (!bulkSelection.isEmpty() && bulkCollection != null) {
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }
            // A single snapshot covers the whole batch and is taken before any waypoint changes,
            // so one undo reverts every waypoint together.
            screen.pushUndoState();
            for (Waypoint waypoint : bulkSelection) {
                if (waypoint == null) {
                    continue;
                }
                waypoint.setDisplayMode(next);
                if (next.includesLabel() && waypoint.getLabelType() == Waypoint.LabelType.NONE) {
                    waypoint.setLabelType(Waypoint.LabelType.INITIAL);
                }
            }
            screen.markDirty();
        } else if (screen.selected != null) {
            if (screen.isSelectedLockedIncludingContainers()) {
                screen.updateActionButtons();
                return;
            }
            // The undo snapshot is pushed only when the mode actually changes. The set, the label
            // promotion and `markDirty` still run either way.
            if (screen.selected.getDisplayMode() != next) {
                screen.pushUndoState();
            }
            screen.selected.setDisplayMode(next);
            if (next.includesLabel() && screen.selected.getLabelType() == Waypoint.LabelType.NONE) {
                screen.selected.setLabelType(Waypoint.LabelType.INITIAL);
            }
            screen.markDirty();
        } else {
            // Editing a draft records no undo and marks nothing dirty; only the draft object's
            // fields change.
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.displayMode = next;
                if (next.includesLabel() && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
                    d.labelType = Waypoint.LabelType.INITIAL;
                }
            }
        }

        screen.updateActionButtons();
    }

    /**
     * Flips only the block part of the current mode and keeps the label part. For example, a mode
     * with both label and block yields `displayModeFromBooleans(true, false)`. The toggle is
     * refused while the dynamic-Y lock holds.
     */
    static void toggleBlockEnabled(WaypointListScreen screen) {
        if (isDynamicYLocked(screen)) {
            screen.updateActionButtons();
            return;
        }

        Waypoint.DisplayMode dm = screen.getCurrentEditDisplayMode();
        boolean labelEnabled = dm.includesLabel();
        boolean blockEnabled = dm.includesBlock();
        setEditDisplayMode(screen, WaypointListRules.displayModeFromBooleans(labelEnabled, !blockEnabled));
    }

    /**
     * Same as the block toggle but flips the label part. It has no dynamic-Y check.
     */
    static void toggleLabelEnabled(WaypointListScreen screen) {
        Waypoint.DisplayMode dm = screen.getCurrentEditDisplayMode();
        boolean labelEnabled = dm.includesLabel();
        boolean blockEnabled = dm.includesBlock();
        setEditDisplayMode(screen, WaypointListRules.displayModeFromBooleans(!labelEnabled, blockEnabled));
    }

    /**
     * Under the dynamic-Y lock this reports false, whatever block flag the stored mode has.
     */
    static boolean isBlockEnabled(WaypointListScreen screen) {
        if (isDynamicYLocked(screen)) {
            return false;
        }
        return screen.getCurrentEditDisplayMode().includesBlock();
    }

    static boolean isLabelEnabled(WaypointListScreen screen) {
        return screen.getCurrentEditDisplayMode().includesLabel();
    }

    /**
     * With an anchor waypoint, the lock holds only for a NORMAL waypoint with dynamic Y. Without
     * an anchor, the Y text field's content decides. A null screen is never locked.
     */
    static boolean isDynamicYLocked(WaypointListScreen screen) {
        if (screen == null) {
            return false;
        }

        Waypoint anchor = screen.currentEditAnchor();
        if (anchor != null) {
            return anchor.getType() == Waypoint.Type.NORMAL && anchor.isDynamicY();
        }
        return WaypointListCoordinateFields.isDynamicYValue(screen.yField);
    }

    /**
     * Resolves the effective value: the dynamic-Y lock forces false, then the anchor's override,
     * else the global setting. Without an anchor, the draft's `blockThroughWalls` is used, else
     * the global setting.
     */
    static boolean getCurrentEditRenderThroughWallsEffective(WaypointListScreen screen) {
        if (isDynamicYLocked(screen)) {
            return false;
        }

        boolean global = WaypointsClient.getConfig().renderThroughWalls;
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor != null) {
            return anchor.hasRenderThroughWallsOverride()
                    ? Boolean.TRUE.equals(anchor.getRenderThroughWallsOverride())
                    : global;
        }

        ModConfig.TypeDefaults d = screen.createDraftDefaults();
        return d != null ? d.blockThroughWalls : global;
    }

    /**
     * Same resolution order as the through-walls getter, but with no dynamic-Y check.
     */
    static boolean getCurrentEditShowDistanceEffective(WaypointListScreen screen) {
        boolean global = WaypointsClient.getConfig().showDistance;
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor != null) {
            return anchor.hasShowDistanceOverride()
                    ? Boolean.TRUE.equals(anchor.getShowDistanceOverride())
                    : global;
        }

        ModConfig.TypeDefaults d = screen.createDraftDefaults();
        return d != null ? d.showDistance : global;
    }

    /**
     * A missing config, a null, NaN or infinite value all give 0. Negative values are raised to 0.
     */
    static float globalLabelFadeStart() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null && cfg.labelFadeStartBlocks != null && Float.isFinite(cfg.labelFadeStartBlocks)) {
            return Math.max(0.0f, cfg.labelFadeStartBlocks);
        }
        return 0.0f;
    }

    static float globalLabelFadeEnd() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null && cfg.labelFadeEndBlocks != null && Float.isFinite(cfg.labelFadeEndBlocks)) {
            return Math.max(0.0f, cfg.labelFadeEndBlocks);
        }
        return 0.0f;
    }

    static float defaultLabelFadeStartForSelected(WaypointListScreen screen) {
        return defaultLabelFadeStart(screen.currentEditAnchor());
    }

    /**
     * Supply drops are checked before death waypoints, so a waypoint that is both gets 15. Every
     * other waypoint, or no anchor at all, uses the global start.
     */
    private static float defaultLabelFadeStart(Waypoint anchor) {
        if (anchor == null) {
            return globalLabelFadeStart();
        }
        if (anchor.isAutoSupplyDrop()) {
            return 15.0f;
        }
        if (anchor.isDeathWaypoint()) {
            return 7.5f;
        }
        return globalLabelFadeStart();
    }

    static float defaultLabelFadeEndForSelected(WaypointListScreen screen) {
        return defaultLabelFadeEnd(screen.currentEditAnchor());
    }

    /**
     * These end defaults (10 and 5) are below the matching start defaults (15 and 7.5). That
     * matches the setter, which always stores start ≥ end.
     */
    private static float defaultLabelFadeEnd(Waypoint anchor) {
        if (anchor == null) {
            return globalLabelFadeEnd();
        }
        if (anchor.isAutoSupplyDrop()) {
            return 10.0f;
        }
        if (anchor.isDeathWaypoint()) {
            return 5.0f;
        }
        return globalLabelFadeEnd();
    }

    /**
     * Without an anchor, a finite draft value (raised to 0 if negative) wins over the global
     * start. Groups always report 0. Otherwise the anchor's stored override is returned as is, and
     * only without one does the type default apply.
     */
    static Float getCurrentEditLabelFadeStartEffective(WaypointListScreen screen) {
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor == null) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null && d.labelFadeStartBlocks != null && Float.isFinite(d.labelFadeStartBlocks)) {
                return Math.max(0.0f, d.labelFadeStartBlocks);
            }
            return globalLabelFadeStart();
        }
        if (anchor.getType() == Waypoint.Type.GROUP) {
            return 0.0f;
        }
        if (anchor.hasLabelFadeRangeOverride()) {
            return anchor.getLabelFadeStartBlocksOverride();
        }
        return defaultLabelFadeStartForSelected(screen);
    }

    /**
     * Mirrors the start getter for the end distance, with the same draft, group, override and
     * default order.
     */
    static Float getCurrentEditLabelFadeEndEffective(WaypointListScreen screen) {
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor == null) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null && d.labelFadeEndBlocks != null && Float.isFinite(d.labelFadeEndBlocks)) {
                return Math.max(0.0f, d.labelFadeEndBlocks);
            }
            return globalLabelFadeEnd();
        }
        if (anchor.getType() == Waypoint.Type.GROUP) {
            return 0.0f;
        }
        if (anchor.hasLabelFadeRangeOverride()) {
            return anchor.getLabelFadeEndBlocksOverride();
        }
        return defaultLabelFadeEndForSelected(screen);
    }

    /**
     * Nulls become 0 and negatives become 0. The two values are swapped when needed so that start
     * ≥ end. For example, (5, 12) is stored as start 12 and end 5.
     */
    static void setCurrentEditLabelFadeRange(WaypointListScreen screen, Float startBlocks, Float endBlocks) {
        float start = startBlocks != null ? startBlocks : 0.0f;
        float end = endBlocks != null ? endBlocks : 0.0f;

        start = Math.max(0.0f, start);
        end = Math.max(0.0f, end);
        if (start < end) {
            float tmp = start;
            start = end;
            end = tmp;
        }

        // Within 0.05 blocks of the defaults (in bulk, each waypoint's own), the override is
        // cleared instead of stored, so the waypoint falls back to the defaults.
        float defStart = defaultLabelFadeStartForSelected(screen);
        float defEnd = defaultLabelFadeEndForSelected(screen);
        // This comparison uses the anchor's defaults and serves only the draft and single-waypoint
        // paths. The bulk loop repeats the test for each waypoint.
        boolean matchesDefault = Math.abs(start - defStart) < 0.05f && Math.abs(end - defEnd) < 0.05f;

        java.util.List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
        EditCollection bulkCollection = screen.currentBulkEditCollection();
        // Any non-null bulk collection takes this path, even with an empty selection. Collections
        // other than WAYPOINTS return here without changing anything or refreshing buttons.
        if (bulkCollection != null) {
            if (bulkCollection != EditCollection.WAYPOINTS || screen.isCurrentEditLocked()) {
                return;
            }
            screen.pushUndoStateForEditIfNeeded("label-fade");
            for (Waypoint waypoint : bulkSelection) {
                // Null entries, groups and folders are skipped and keep whatever fade range they
                // had.
                if (waypoint == null || waypoint.getType() == Waypoint.Type.GROUP || waypoint.getType() == Waypoint.Type.FOLDER) {
                    continue;
                }
                // For example, a death waypoint set to 7.52 → 5.0 is within 0.05 of its own 7.5 →
                // 5 default, so its override is cleared instead of stored.
                if (Math.abs(start - defaultLabelFadeStart(waypoint)) < 0.05f && Math.abs(end - defaultLabelFadeEnd(waypoint)) < 0.05f) {
                    waypoint.clearLabelFadeRangeOverride();
                } else {
                    waypoint.setLabelFadeRangeOverride(start, end);
                }
            }
            WaypointsClient.saveWaypoints();
            screen.updateActionButtons();
            return;
        }

        // For a draft, a matching range is stored as two nulls. The effective getters then fall
        // back to the global fade distances, which are the draft's defaults.
        if (screen.selected == null) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d == null) {
                return;
            }
            if (matchesDefault) {
                d.labelFadeStartBlocks = null;
                d.labelFadeEndBlocks = null;
            } else {
                d.labelFadeStartBlocks = start;
                d.labelFadeEndBlocks = end;
            }
            screen.updateActionButtons();
            return;
        }

        // Groups and folders return without saving or refreshing buttons.
        if (screen.selected.getType() == Waypoint.Type.GROUP || screen.selected.getType() == Waypoint.Type.FOLDER) {
            return;
        }

        // When locked, this returns without a change or a button refresh.
        if (screen.isSelectedLockedIncludingContainers()) {
            return;
        }

        screen.pushUndoStateForEditIfNeeded("label-fade");
        if (matchesDefault) {
            screen.selected.clearLabelFadeRangeOverride();
        } else {
            screen.selected.setLabelFadeRangeOverride(start, end);
        }
        WaypointsClient.saveWaypoints();
        screen.updateActionButtons();
    }

    /**
     * Builds the button text. Groups show N/A and a disabled label shows Disabled. When no
     * override is stored, the text shows the defaults, for example "Label Fade Range: Default (7.5
     * → 5.0)" for a death waypoint. `Locale.ROOT` keeps the decimal separator a dot whatever the
     * user's locale.
     */
    static net.minecraft.network.chat.Component labelFadeRangeLabel(WaypointListScreen screen) {
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor != null && anchor.getType() == Waypoint.Type.GROUP) {
            return net.minecraft.network.chat.Component.literal("Label Fade Range: N/A");
        }
        if (!isLabelEnabled(screen)) {
            return net.minecraft.network.chat.Component.literal("Label Fade Range: Disabled");
        }

        float start = getCurrentEditLabelFadeStartEffective(screen);
        float end = getCurrentEditLabelFadeEndEffective(screen);

        if (anchor == null) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            // A draft counts as overridden only when both its start and end are set.
            boolean overridden = d != null && d.labelFadeStartBlocks != null && d.labelFadeEndBlocks != null;
            if (!overridden) {
                float ds = defaultLabelFadeStartForSelected(screen);
                float de = defaultLabelFadeEndForSelected(screen);
                return net.minecraft.network.chat.Component.literal(String.format(java.util.Locale.ROOT, "Label Fade Range: Default (%.1f → %.1f)", ds, de));
            }
            return net.minecraft.network.chat.Component.literal(String.format(java.util.Locale.ROOT, "Label Fade Range: %.1f → %.1f", start, end));
        }

        boolean overridden = anchor.hasLabelFadeRangeOverride();
        if (!overridden) {
            float ds = defaultLabelFadeStartForSelected(screen);
            float de = defaultLabelFadeEndForSelected(screen);
            return net.minecraft.network.chat.Component.literal(String.format(java.util.Locale.ROOT, "Label Fade Range: Default (%.1f → %.1f)", ds, de));
        }

        return net.minecraft.network.chat.Component.literal(String.format(java.util.Locale.ROOT, "Label Fade Range: %.1f → %.1f", start, end));
    }

    /**
     * Reports whether the shown thickness is overridden: the anchor's own override when editing a
     * waypoint, else a non-null draft value. The formatting is left to `WaypointListDisplayText`.
     */
    static Component outlineThicknessLabel(WaypointListScreen screen, float value) {
        float global = WaypointsClient.getConfig().outlineThickness;
        ModConfig.TypeDefaults d = screen.createDraftDefaults();
        Waypoint anchor = screen.currentEditAnchor();
        boolean overridden = anchor != null
                ? anchor.hasOutlineThicknessOverride()
                : (d != null && d.outlineThickness != null);
        return WaypointListDisplayText.outlineThicknessLabel(global, value, overridden);
    }

    /**
     * Same override detection as the thickness label, applied to icon scale.
     */
    static Component labelScaleOverrideLabel(WaypointListScreen screen, float value) {
        float global = WaypointsClient.getConfig().iconScale;
        ModConfig.TypeDefaults d = screen.createDraftDefaults();
        Waypoint anchor = screen.currentEditAnchor();
        boolean overridden = anchor != null
                ? anchor.hasIconScaleOverride()
                : (d != null && d.iconScale != null);
        return WaypointListDisplayText.labelScaleOverrideLabel(global, value, overridden);
    }

    /**
     * Inverts the effective distance setting. In bulk, the current value counts as true only when
     * every selected waypoint resolves to true, and an empty selection counts as false. The new
     * value is stored as an override only when it differs from the global setting. For example,
     * with global true and a mixed selection, the current value is false and the new value is
     * true, which equals global, so every override is cleared and all waypoints show distance.
     */
    static void toggleShowDistance(WaypointListScreen screen) {
        ModConfig cfg = WaypointsClient.getConfig();
        boolean global = cfg != null && cfg.showDistance;

        boolean cur;
        if (screen.isBulkEditActive()) {
            java.util.List<Waypoint> selection = screen.currentBulkEditSelection();
            cur = !selection.isEmpty() && selection.stream()
                    .allMatch(waypoint -> waypoint.hasShowDistanceOverride()
                            ? Boolean.TRUE.equals(waypoint.getShowDistanceOverride())
                            : global);
        } else {
            cur = screen.selected != null
                    ? (screen.selected.hasShowDistanceOverride()
                        ? Boolean.TRUE.equals(screen.selected.getShowDistanceOverride())
                        : global)
                    : getCurrentEditShowDistanceEffective(screen);
        }
        boolean next = !cur;

        // A bulk lock refreshes the buttons and returns before any snapshot or change.
        if (screen.isBulkEditActive()) {
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }

            screen.pushUndoState();
            for (Waypoint waypoint : screen.currentBulkEditSelection()) {
                if (waypoint == null) {
                    continue;
                }
                if (next == global) {
                    waypoint.clearShowDistanceOverride();
                } else {
                    waypoint.setShowDistanceOverride(next);
                }
            }
            WaypointsClient.saveWaypoints();
        } else if (screen.selected != null) {
            if (screen.isSelectedLockedIncludingContainers()) {
                screen.updateActionButtons();
                return;
            }

            screen.pushUndoState();
            if (next == global) {
                screen.selected.clearShowDistanceOverride();
            } else {
                screen.selected.setShowDistanceOverride(next);
            }
            WaypointsClient.saveWaypoints();
        }

        // This runs whenever no single waypoint is selected, after the bulk path as well, so the
        // draft default takes the new value too.
        if (screen.selected == null) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.showDistance = next;
            }
        }
        screen.updateActionButtons();
    }

    /**
     * The through-walls counterpart of `toggleShowDistance`, with the same bulk all-match rule and
     * the same clear-when-global logic. Without a selection, the current value comes from the
     * effective getter, so under the dynamic-Y lock it reads false and the toggle sets true.
     */
    static void toggleRenderThroughBlocks(WaypointListScreen screen) {
        ModConfig cfg = WaypointsClient.getConfig();
        boolean global = cfg != null && cfg.renderThroughWalls;

        boolean cur;
        if (screen.isBulkEditActive()) {
            java.util.List<Waypoint> selection = screen.currentBulkEditSelection();
            cur = !selection.isEmpty() && selection.stream()
                    .allMatch(waypoint -> waypoint.hasRenderThroughWallsOverride()
                            ? Boolean.TRUE.equals(waypoint.getRenderThroughWallsOverride())
                            : global);
        } else {
            cur = screen.selected != null
                    ? (screen.selected.hasRenderThroughWallsOverride()
                        ? Boolean.TRUE.equals(screen.selected.getRenderThroughWallsOverride())
                        : global)
                    : getCurrentEditRenderThroughWallsEffective(screen);
        }
        boolean next = !cur;

        if (screen.isBulkEditActive()) {
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }

            screen.pushUndoState();
            for (Waypoint waypoint : screen.currentBulkEditSelection()) {
                if (waypoint == null) {
                    continue;
                }
                if (next == global) {
                    waypoint.clearRenderThroughWallsOverride();
                } else {
                    waypoint.setRenderThroughWallsOverride(next);
                }
            }
            WaypointsClient.saveWaypoints();
        } else if (screen.selected != null) {
            if (screen.isSelectedLockedIncludingContainers()) {
                screen.updateActionButtons();
                return;
            }

            screen.pushUndoState();
            if (next == global) {
                screen.selected.clearRenderThroughWallsOverride();
            } else {
                screen.selected.setRenderThroughWallsOverride(next);
            }
            WaypointsClient.saveWaypoints();
        }

        // The draft field written here is `blockThroughWalls`, the same field the effective getter
        // reads.
        if (screen.selected == null) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.blockThroughWalls = next;
            }
        }
        screen.updateActionButtons();
    }

    /**
     * Without an anchor, a finite draft thickness wins, else the global thickness. With an anchor,
     * its override wins, else the global thickness.
     */
    static float getSelectedOutlineThickness(WaypointListScreen screen) {
        float global = WaypointsClient.getConfig().outlineThickness;
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor == null) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            return (d != null && d.outlineThickness != null && Float.isFinite(d.outlineThickness))
                    ? d.outlineThickness
                    : global;
        }
        return anchor.hasOutlineThicknessOverride() ? anchor.getOutlineThicknessOverride() : global;
    }

    /**
     * Values within 0.0001 of the global thickness clear the override, or the draft field becomes
     * null. For example, with a global of 1.0, a value of 1.00005 clears the override while 1.5 is
     * stored. The draft path has no lock check or undo. The bulk and single paths save but do not
     * refresh buttons on success.
     */
    static void setSelectedOutlineThickness(WaypointListScreen screen, float value) {
        float global = WaypointsClient.getConfig().outlineThickness;
        // The draft is edited only when nothing is selected and bulk editing is off. A bulk edit
        // with no `selected` still goes to the bulk branch.
        if (screen.selected == null && !screen.isBulkEditActive()) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.outlineThickness = Math.abs(value - global) < 0.0001f ? null : value;
            }
            return;
        }

        if (screen.isBulkEditActive()) {
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }

            // The same "outline-thickness" key is passed on both the bulk and single paths.
            screen.pushUndoStateForEditIfNeeded("outline-thickness");
            for (Waypoint waypoint : screen.currentBulkEditSelection()) {
                if (waypoint == null) {
                    continue;
                }
                if (Math.abs(value - global) < 0.0001f) {
                    waypoint.clearOutlineThicknessOverride();
                } else {
                    waypoint.setOutlineThicknessOverride(value);
                }
            }
            WaypointsClient.saveWaypoints();
            return;
        }

        if (screen.isSelectedLockedIncludingContainers()) {
            screen.updateActionButtons();
            return;
        }

        screen.pushUndoStateForEditIfNeeded("outline-thickness");
        if (Math.abs(value - global) < 0.0001f) {
            screen.selected.clearOutlineThicknessOverride();
        } else {
            screen.selected.setOutlineThicknessOverride(value);
        }
        WaypointsClient.saveWaypoints();
    }

    /**
     * Same resolution as the thickness getter, using the icon scale fields and the global
     * `iconScale`.
     */
    static float getSelectedIconScale(WaypointListScreen screen) {
        float global = WaypointsClient.getConfig().iconScale;
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor == null) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            return (d != null && d.iconScale != null && Float.isFinite(d.iconScale))
                    ? d.iconScale
                    : global;
        }
        return anchor.hasIconScaleOverride() ? anchor.getIconScaleOverride() : global;
    }

    /**
     * Same structure as the thickness setter: a 0.0001 tolerance against the global `iconScale`,
     * with undo key "icon-scale" on both waypoint paths.
     */
    static void setSelectedIconScale(WaypointListScreen screen, float value) {
        float global = WaypointsClient.getConfig().iconScale;
        if (screen.selected == null && !screen.isBulkEditActive()) {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.iconScale = Math.abs(value - global) < 0.0001f ? null : value;
            }
            return;
        }

        if (screen.isBulkEditActive()) {
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }

            screen.pushUndoStateForEditIfNeeded("icon-scale");
            for (Waypoint waypoint : screen.currentBulkEditSelection()) {
                if (waypoint == null) {
                    continue;
                }
                if (Math.abs(value - global) < 0.0001f) {
                    waypoint.clearIconScaleOverride();
                } else {
                    waypoint.setIconScaleOverride(value);
                }
            }
            WaypointsClient.saveWaypoints();
            return;
        }

        // When locked, only the buttons refresh; the scale stays unchanged.
        if (screen.isSelectedLockedIncludingContainers()) {
            screen.updateActionButtons();
            return;
        }

        screen.pushUndoStateForEditIfNeeded("icon-scale");
        if (Math.abs(value - global) < 0.0001f) {
            screen.selected.clearIconScaleOverride();
        } else {
            screen.selected.setIconScaleOverride(value);
        }
        WaypointsClient.saveWaypoints();
    }

}
