/*
 * Static helpers that apply label-style edits from the waypoint list screen to one of three
 * targets: the bulk selection, the single selected waypoint, or, when neither is active, the
 * create-mode draft (its defaults and draft composition). Most entry points check those targets in
 * that order, push an undo state before changing existing waypoints, and end with
 * updateActionButtons so the screen's controls match the new state. Stylist edits first give a
 * waypoint its own composition and globals via ensureWaypointCustomStyleSnapshot and
 * ensureWaypointCustomIconElement, then change the icon element and persist through
 * saveWaypointCustomStyleChange. The picker popups opened here feed their results back into the
 * same setters.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIconDropdownService;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Holds only static methods and is never instantiated.
 */
final class WaypointListLabelStyleActions {
    private WaypointListLabelStyleActions() {
    }

    /**
     * A locked bulk selection or locked selected waypoint only refreshes the buttons and changes
     * nothing. The bulk branch wins whenever the bulk selection is non-empty and a bulk collection
     * exists, even if a single waypoint is also selected.
     */
    static void setEditLabelType(WaypointListScreen screen, Waypoint.LabelType type) {
        // Null and NONE both become INITIAL, so some label type is always stored: null gives
        // INITIAL, NONE gives INITIAL, ICON stays ICON.
        Waypoint.LabelType next = type != null && type != Waypoint.LabelType.NONE ? type : Waypoint.LabelType.INITIAL;
        List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
        if (!bulkSelection.isEmpty() && screen.currentBulkEditCollection() != null) {
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }
            // The bulk path always pushes an undo state, even when every waypoint already has the
            // requested type.
            screen.pushUndoState();
            for (Waypoint waypoint : bulkSelection) {
                if (waypoint == null) {
                    continue;
                }
                waypoint.setLabelType(next);
                // Switching to ICON forces block icon mode, but an existing icon id is only
                // replaced when it is still the default id, so a chosen icon survives the switch.
                if (next == Waypoint.LabelType.ICON) {
                    waypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
                    String currentIconId = waypoint.getIconId();
                    if (waypoint.getType() == Waypoint.Type.CLUMP) {
                        // For a clump, the suggested icon is the most common block icon among its
                        // members, and it is applied only over a default icon id.
                        ClumpIconChoice choice = screen.mostCommonBlockIconForClump(waypoint.getId(), currentIconId);
                        if (choice != null
                                && WaypointListRules.isDefaultIconId(currentIconId)) {
                            waypoint.setIconId(choice.iconId);
                        }
                        // In the bulk path every clump's members are synced, even when the clump
                        // kept its icon; the single-selection path below syncs only when the
                        // suggested icon was applied.
                        WaypointsClient.waypointManager.syncClumpMembersAppearance(waypoint.getId(),
                                waypoint.getColor(), waypoint.getIconId());
                    } else if (WaypointListRules.isDefaultIconId(currentIconId)) {
                        // For a non-clump waypoint, the icon comes from the block at its position;
                        // a null or blank lookup leaves the default id in place.
                        String worldIconId = screen.iconIdForWorldBlock(waypoint.getPosition());
                        if (worldIconId != null && !worldIconId.isBlank()) {
                            waypoint.setIconId(worldIconId);
                        }
                    }
                }
            }
            screen.markDirty();
        } else if (screen.selected != null) {
            if (screen.isSelectedLockedIncludingContainers()) {
                screen.updateActionButtons();
                return;
            }
            // The undo entry is skipped when the type is unchanged, so picking the current type
            // again adds nothing to the undo history.
            if (screen.selected.getLabelType() != next) {
                screen.pushUndoState();
            }
            screen.selected.setLabelType(next);
            if (next == Waypoint.LabelType.ICON) {
                screen.selected.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
                String currentIconId = screen.selected.getIconId();
                if (screen.selected.getType() == Waypoint.Type.CLUMP) {
                    ClumpIconChoice choice = screen.mostCommonBlockIconForClump(screen.selected.getId(), currentIconId);
                    if (choice != null
                            && WaypointListRules.isDefaultIconId(currentIconId)) {
                        screen.selected.setIconId(choice.iconId);
                        WaypointsClient.waypointManager.syncClumpMembersAppearance(screen.selected.getId(),
                                screen.selected.getColor(), screen.selected.getIconId());
                    }
                } else if (WaypointListRules.isDefaultIconId(currentIconId)) {
                    String worldIconId = screen.iconIdForWorldBlock(screen.selected.getPosition());
                    if (worldIconId != null && !worldIconId.isBlank()) {
                        screen.selected.setIconId(worldIconId);
                    }
                }
            }
            screen.markDirty();
        } else {
            // With nothing selected, only the draft defaults used for creating a waypoint change;
            // if createDraftDefaults returns null, the chosen type is not stored anywhere.
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.labelType = next;
            }
            if (next == Waypoint.LabelType.ICON && WaypointListRules.isDefaultIconId(screen.getCurrentEditIconId())) {
                // The position comes from the coordinate fields first, then from the player's
                // standing position; if neither yields a block icon, the draft gets
                // "rennotec:default_block".
                BlockPos pos = screen.readPosFromFields();
                if (pos == null && screen.minecraftClient() != null && screen.minecraftClient().player != null) {
                    pos = WaypointsClient.standingWaypointPos(screen.minecraftClient().player);
                }
                if (d != null) {
                    String worldIconId = screen.iconIdForWorldBlock(pos);
                    d.iconId = worldIconId == null || worldIconId.isBlank() ? "rennotec:default_block" : worldIconId;
                }
            }
        }
        screen.updateActionButtons();
    }

    /**
     * The "multiple blocks" dropdown entry is a placeholder for a mixed selection, so choosing it
     * only refreshes the buttons.
     */
    static void setQuickBlockIconId(WaypointListScreen screen, String iconId) {
        if (WaypointListIconDropdownState.isMultipleBlocksDropdownId(iconId)) {
            screen.updateActionButtons();
            return;
        }
        // Null, blank and the default-block dropdown entry all normalize to
        // "rennotec:default_block"; any other id is used as given.
        String id = iconId == null || iconId.isBlank()
                || WaypointListIconDropdownState.isDefaultBlockDropdownId(iconId) ? "rennotec:default_block"
                : iconId;
        // In create mode the draft composition and draft defaults are edited and the label type
        // becomes STYLIST; if the draft composition is null, nothing changes and the buttons are
        // not refreshed.
        if (screen.selected == null && !screen.isBulkEditActive()) {
            LabelComposition draft = WaypointListStyleEditingController.createDraftComposition(screen);
            if (draft != null) {
                draft.icon.source = IconElement.Source.BLOCK;
                draft.icon.iconId = id;
                ModConfig.TypeDefaults d = screen.createDraftDefaults();
                if (d != null) {
                    d.iconId = id;
                    d.labelType = Waypoint.LabelType.STYLIST;
                }
                screen.createDraftLabelTouched = true;
                screen.createDraftTouched = true;
                screen.updateActionButtons();
            }
            return;
        }
        List<Waypoint> targets = WaypointListStyleEditingController.currentEditableStyleTargets(screen);
        // No editable targets means no undo entry, no save and no button refresh.
        if (targets.isEmpty()) {
            return;
        }
        // One undo state is pushed for the whole loop, tagged with the kind of edit.
        screen.pushUndoStateForEditIfNeeded("bulk-label-block-icon");
        for (Waypoint waypoint : targets) {
            // Each target is converted to its own STYLIST style before its icon element is
            // fetched, so the edit never lands on a shared effective composition.
            Waypoint target = ensureWaypointCustomStyleSnapshot(screen, waypoint);
            IconElement icon = ensureWaypointCustomIconElement(screen, target);
            if (icon == null) {
                continue;
            }
            icon.source = IconElement.Source.BLOCK;
            // Choosing the default keeps the default marker in the composition while the
            // waypoint's icon id is resolved from the world block at its position. Here target is
            // non-null because a non-null icon requires one.
            if (WaypointListRules.isDefaultIconId(id)) {
                String resolved = target == null ? null : screen.iconIdForWorldBlock(target.getPosition());
                icon.iconId = "rennotec:default_block";
                if (resolved != null && !resolved.isBlank()) {
                    target.setIconId(resolved);
                    target.clearPendingBlockIconResolution();
                } else {
                    // When the world block gives no icon, the waypoint is flagged for pending
                    // block-icon resolution; the flag is cleared whenever a concrete id is set.
                    target.setPendingBlockIconResolution(true);
                }
            } else {
                icon.iconId = id;
                target.setIconId(id);
                target.clearPendingBlockIconResolution();
            }
        }
        saveWaypointCustomStyleChange(screen);
    }

    /**
     * Mirrors setQuickBlockIconId for custom icon files, but only the composition's file name
     * changes; the waypoint's icon id and the draft's iconId are left alone.
     */
    static void setQuickCustomIconFile(WaypointListScreen screen, String filename) {
        if (WaypointListIconDropdownState.isMultipleCustomIconsDropdownId(filename)) {
            screen.updateActionButtons();
            return;
        }
        // A null filename is stored as an empty name, and surrounding spaces are trimmed.
        String name = filename == null ? "" : filename.trim();
        if (screen.selected == null && !screen.isBulkEditActive()) {
            LabelComposition draft = WaypointListStyleEditingController.createDraftComposition(screen);
            if (draft != null) {
                draft.icon.source = IconElement.Source.CUSTOM;
                draft.icon.customIconFile = name;
                ModConfig.TypeDefaults d = screen.createDraftDefaults();
                if (d != null) {
                    d.labelType = Waypoint.LabelType.STYLIST;
                }
                screen.createDraftLabelTouched = true;
                screen.createDraftTouched = true;
                screen.updateActionButtons();
            }
            return;
        }
        List<Waypoint> targets = WaypointListStyleEditingController.currentEditableStyleTargets(screen);
        if (targets.isEmpty()) {
            return;
        }
        screen.pushUndoStateForEditIfNeeded("bulk-label-custom-icon");
        for (Waypoint waypoint : targets) {
            Waypoint target = ensureWaypointCustomStyleSnapshot(screen, waypoint);
            IconElement icon = ensureWaypointCustomIconElement(screen, target);
            if (icon == null) {
                continue;
            }
            icon.source = IconElement.Source.CUSTOM;
            icon.customIconFile = name;
        }
        saveWaypointCustomStyleChange(screen);
    }

    /**
     * Works on the single editable style target, and returns null when there is none.
     */
    static Waypoint ensureWaypointCustomStyleSnapshot(WaypointListScreen screen) {
        Waypoint waypoint = WaypointListStyleEditingController.singleEditableStyleTarget(screen);
        return ensureWaypointCustomStyleSnapshot(screen, waypoint);
    }

    /**
     * The effective composition and globals are copied onto the waypoint only when it lacks its
     * own, so earlier customizations are kept. The label type is set to STYLIST on every call with
     * a non-null waypoint.
     */
    static Waypoint ensureWaypointCustomStyleSnapshot(WaypointListScreen screen, Waypoint waypoint) {
        if (waypoint == null) {
            return null;
        }
        ensureWaypointSourcePresetId(screen, waypoint);
        if (!waypoint.hasLabelComposition()) {
            waypoint.setLabelComposition(LabelCompositions.deepCopy(WaypointListStyleEditingController.effectiveStyleComposition(waypoint)));
        }
        if (!waypoint.hasLabelGlobals()) {
            waypoint.setLabelGlobals(LabelGlobals.copy(WaypointListStyleEditingController.effectiveStyleGlobals(waypoint)));
        }
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        return waypoint;
    }

    /**
     * The source preset id is recorded at most once. Folders, death waypoints, automatic supply
     * drops and auto-pick waypoints never get one, and a null effective id leaves it unset.
     */
    static void ensureWaypointSourcePresetId(WaypointListScreen screen, Waypoint waypoint) {
        if (waypoint == null || waypoint.hasSourcePresetId()) {
            return;
        }
        if (waypoint.getType() == Waypoint.Type.FOLDER
                || waypoint.isDeathWaypoint()
                || waypoint.isAutoSupplyDrop()
                || waypoint.isAutoPickWaypoint()
                || WaypointsClient.isAutoPickWaypoint(waypoint)) {
            return;
        }
        String id = WaypointListStyleEditingController.effectiveSourcePresetId(screen, waypoint);
        if (id != null) {
            waypoint.setSourcePresetId(id);
        }
    }

    /**
     * Returns the waypoint's own icon element and builds whatever is missing: the composition from
     * the effective style, then an empty IconElement. It returns null only for a null waypoint or
     * when the copied composition is still absent.
     */
    static IconElement ensureWaypointCustomIconElement(WaypointListScreen screen, Waypoint waypoint) {
        if (waypoint == null) {
            return null;
        }
        ensureWaypointSourcePresetId(screen, waypoint);
        LabelComposition comp = waypoint.getLabelComposition();
        if (comp == null) {
            waypoint.setLabelComposition(LabelCompositions.deepCopy(WaypointListStyleEditingController.effectiveStyleComposition(waypoint)));
            comp = waypoint.getLabelComposition();
        }
        if (comp == null) {
            return null;
        }
        if (comp.icon == null) {
            comp.icon = new IconElement();
        }
        // The icon is made visible so that the value just chosen is actually drawn.
        comp.icon.visible = true;
        return comp.icon;
    }

    /**
     * Marks the list dirty, saves all waypoints, and clears the overlay sprite cache so labels are
     * redrawn with the changed icon before the buttons are refreshed.
     */
    static void saveWaypointCustomStyleChange(WaypointListScreen screen) {
        screen.markDirty();
        WaypointsClient.saveWaypoints();
        WaypointOverlayLabelRenderer.clearSpriteCache();
        screen.updateActionButtons();
    }

    static void setQuickIconSource(WaypointListScreen screen, IconElement.Source source) {
        // A null source becomes FIRST_LETTER; a stored null source is also read as FIRST_LETTER
        // when working out the icon id after the change.
        IconElement.Source next = source != null ? source : IconElement.Source.FIRST_LETTER;
        if (screen.selected == null && !screen.isBulkEditActive()) {
            LabelComposition draft = WaypointListStyleEditingController.createDraftComposition(screen);
            if (draft == null) {
                return;
            }
            IconElement.Source previous = draft.icon.source != null ? draft.icon.source : IconElement.Source.FIRST_LETTER;
            draft.icon.source = next;
            draft.icon.iconId = WaypointIconDropdownService.iconIdAfterSourceChange(previous, next, draft.icon.iconId,
                    "rennotec:default_block", WaypointListRules::isDefaultIconId);
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.labelType = Waypoint.LabelType.STYLIST;
                // The draft defaults always receive an icon id, falling back to
                // "minecraft:grass_block" when the draft icon id is blank.
                d.iconId = draft.icon.iconId != null && !draft.icon.iconId.isBlank() ? draft.icon.iconId : "minecraft:grass_block";
            }
            screen.createDraftLabelTouched = true;
            screen.createDraftTouched = true;
            screen.updateActionButtons();
            return;
        }
        List<Waypoint> targets = WaypointListStyleEditingController.currentEditableStyleTargets(screen);
        if (targets.isEmpty()) {
            return;
        }
        screen.pushUndoStateForEditIfNeeded("bulk-label-icon-source");
        for (Waypoint waypoint : targets) {
            Waypoint target = ensureWaypointCustomStyleSnapshot(screen, waypoint);
            IconElement icon = ensureWaypointCustomIconElement(screen, target);
            if (icon == null) {
                continue;
            }
            IconElement.Source previous = icon.source != null ? icon.source : IconElement.Source.FIRST_LETTER;
            icon.source = next;
            icon.iconId = WaypointIconDropdownService.iconIdAfterSourceChange(previous, next, icon.iconId,
                    "rennotec:default_block", WaypointListRules::isDefaultIconId);
        }
        saveWaypointCustomStyleChange(screen);
    }

    /**
     * Opens the picker that matches the current icon source; any other source opens nothing.
     */
    static void openQuickIconValuePicker(WaypointListScreen screen) {
        if (screen.minecraftClient() == null) {
            return;
        }
        if (screen.selected == null && !screen.isBulkEditActive()) {
            LabelComposition draft = WaypointListStyleEditingController.createDraftComposition(screen);
            IconElement icon = draft == null ? null : draft.icon;
            if (icon == null) {
                return;
            }
            if (icon.source == IconElement.Source.BLOCK) {
                // In create mode a blank draft icon id falls back to the dropdown's current block
                // id, then to "rennotec:default_block".
                String current = icon.iconId != null && !icon.iconId.isBlank() ? icon.iconId : WaypointListIconDropdownState.currentBlockIconId(screen);
                if (current == null || current.isBlank()) {
                    current = "rennotec:default_block";
                }
                screen.resumeCreateMode = true;
                ScreenPopupHost.open(screen, new IconPickerScreen(screen, id -> setQuickBlockIconId(screen, id), true, current, null));
            } else if (icon.source == IconElement.Source.CUSTOM) {
                String current = icon.customIconFile != null ? icon.customIconFile : "";
                screen.resumeCreateMode = true;
                // This callback fetches the draft composition again when it runs instead of
                // keeping the earlier one, and writes the chosen file straight into it.
                ScreenPopupHost.open(screen, new CustomIconPickerScreen(screen, name -> {
                    LabelComposition nextDraft = WaypointListStyleEditingController.createDraftComposition(screen);
                    if (nextDraft == null || nextDraft.icon == null) {
                        return;
                    }
                    nextDraft.icon.source = IconElement.Source.CUSTOM;
                    nextDraft.icon.customIconFile = name == null ? "" : name;
                    screen.createDraftLabelTouched = true;
                    screen.createDraftTouched = true;
                    screen.updateActionButtons();
                }, current));
            }
            return;
        }
        // Outside create mode the target is converted to a STYLIST snapshot before any picker
        // opens, even if the user then cancels.
        Waypoint waypoint = ensureWaypointCustomStyleSnapshot(screen);
        IconElement icon = ensureWaypointCustomIconElement(screen, waypoint);
        if (waypoint == null || icon == null) {
            return;
        }
        // resumeSelectedId is set both before opening and again in each callback, so it holds this
        // waypoint's id whenever the setter runs.
        String returnId = waypoint.getId();
        if (icon.source == IconElement.Source.BLOCK) {
            // A blank stored id falls back to the block at the waypoint's position, which may
            // itself be null.
            String current = icon.iconId != null && !icon.iconId.isBlank() ? icon.iconId : screen.iconIdForWorldBlock(waypoint.getPosition());
            screen.resumeSelectedId = returnId;
            ScreenPopupHost.open(screen, new IconPickerScreen(screen, id -> {
                screen.resumeSelectedId = returnId;
                setQuickBlockIconId(screen, id);
            }, false, current, returnId));
        } else if (icon.source == IconElement.Source.CUSTOM) {
            String current = WaypointListIconDropdownState.currentCustomIconPreviewFile(screen);
            screen.resumeSelectedId = returnId;
            ScreenPopupHost.open(screen, new CustomIconPickerScreen(screen, name -> {
                screen.resumeSelectedId = returnId;
                setQuickCustomIconFile(screen, name);
            }, current));
        }
    }

    /**
     * The icon is taken from the first available source: the displayed waypoint's effective icon,
     * then the draft composition (only when nothing is selected), then the current source preset's
     * composition.
     */
    static Component quickIconValueLabel(WaypointListScreen screen) {
        Waypoint waypoint = WaypointListStyleEditingController.singleDisplayedStyleTarget(screen);
        IconElement icon = waypoint == null ? null : WaypointListStyleEditingController.effectiveIconElement(waypoint);
        if (icon == null && screen.selected == null) {
            LabelComposition draft = WaypointListStyleEditingController.createDraftComposition(screen);
            icon = draft == null ? null : draft.icon;
        }
        if (icon == null) {
            LabelPreset preset = WaypointListStyleEditingController.currentSourcePreset(screen);
            icon = preset == null || preset.composition == null ? null : preset.composition.icon;
        }
        // "W" is the initial shown when no single waypoint is displayed.
        String initial = waypoint == null ? "W" : WaypointListRules.initialFor(waypoint);
        return WaypointListDisplayText.quickIconValueLabel(icon, initial, "minecraft:grass_block");
    }

    /**
     * In create mode the stylist edits a temporary draft waypoint, and its result is copied back
     * into the draft when the popup's callback runs.
     */
    static void openWaypointLabelCustomize(WaypointListScreen screen) {
        if (screen.minecraftClient() == null) {
            return;
        }
        if (screen.selected == null && !screen.isBulkEditActive()) {
            Waypoint draftWaypoint = WaypointListStylistPresetActions.createDraftStylistWaypoint(screen);
            ScreenPopupHost.open(screen, SettingsScreen.waypointLabelStylist(screen, draftWaypoint, () -> {
                WaypointListStylistPresetActions.copyDraftStylistWaypoint(screen, draftWaypoint);
                screen.updateActionButtons();
                screen.rebuildList();
            }));
            return;
        }
        // An existing waypoint is converted to a snapshot and saved before the stylist opens, so
        // the stylist starts from a stored custom style.
        Waypoint waypoint = ensureWaypointCustomStyleSnapshot(screen);
        if (waypoint == null) {
            return;
        }
        saveWaypointCustomStyleChange(screen);
        ScreenPopupHost.open(screen, SettingsScreen.waypointLabelStylist(screen, waypoint, () -> {
            screen.markDirty();
            screen.updateActionButtons();
            screen.rebuildList();
        }));
    }

    /**
     * Does nothing unless the current edit's label type is ICON.
     */
    static void toggleIcon(WaypointListScreen screen) {
        if (screen.getCurrentEditLabelType() != Waypoint.LabelType.ICON) {
            return;
        }
        if (screen.minecraftClient() == null) {
            return;
        }
        Waypoint anchor = screen.currentEditAnchor();
        // The picker is given the anchor's id, or null with the flag set when no anchor exists.
        ScreenPopupHost.open(screen, new IconPickerScreen(
                screen,
                iconId -> setEditIconId(screen, iconId),
                anchor == null,
                screen.getCurrentEditIconId(),
                anchor == null ? null : anchor.getId()
        ));
    }

    /**
     * Blank ids are ignored. Unlike setEditLabelType, the locked cases return without refreshing
     * the buttons.
     */
    private static void setEditIconId(WaypointListScreen screen, String iconId) {
        if (iconId == null || iconId.isBlank()) {
            return;
        }
        List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
        if (!bulkSelection.isEmpty() && screen.currentBulkEditCollection() != null) {
            if (screen.isCurrentEditLocked()) {
                return;
            }
            screen.pushUndoStateForEditIfNeeded("icon");
            for (Waypoint waypoint : bulkSelection) {
                if (waypoint == null) {
                    continue;
                }
                waypoint.setIconId(iconId);
                // Clumps pass their new icon on to their members so the whole group looks the
                // same.
                if (waypoint.getType() == Waypoint.Type.CLUMP) {
                    WaypointsClient.waypointManager.syncClumpMembersAppearance(waypoint.getId(),
                            waypoint.getColor(), waypoint.getIconId());
                }
            }
            screen.markDirty();
        } else if (screen.selected != null) {
            if (screen.isSelectedLockedIncludingContainers()) {
                return;
            }
            screen.pushUndoStateForEditIfNeeded("icon");
            screen.selected.setIconId(iconId);
            if (screen.selected.getType() == Waypoint.Type.CLUMP) {
                WaypointsClient.waypointManager.syncClumpMembersAppearance(screen.selected.getId(),
                        screen.selected.getColor(), screen.selected.getIconId());
            }
            screen.markDirty();
        } else {
            // In create mode only the draft defaults change; no undo entry is pushed and nothing
            // is marked dirty.
            ModConfig.TypeDefaults defaults = screen.createDraftDefaults();
            if (defaults != null) {
                defaults.iconId = iconId;
            }
        }
        screen.updateActionButtons();
    }
}
