/*
 * Static helpers behind the waypoint list screen's create actions: plain and shared folders,
 * groups, and normal waypoints made from the form or from the player's position, plus the
 * create-mode form state they read. Most creation paths first check permission, push an undo state
 * before changing the manager, save waypoints, and then either refresh the screen (search filter,
 * list rebuild, selection) or close it. enterCreateMode resets the draft state (defaults,
 * composition, globals, colour, coordinate fields) that createWaypoint later consumes, so the form
 * must be entered before it is submitted. Type defaults become per-waypoint overrides only where
 * they differ from the global settings.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.LabelPresetColorService;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.sharing.PartyNewWaypointPlacement;
import com.rennotec.client.sharing.SharedFolderDraftService;
import com.rennotec.client.sharing.SharingAuthService;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

final class WaypointListCreateActions {
    /**
     * Palette index passed to WaypointColors.presetRgb, with its first argument true, to pick the
     * colour of new plain folders.
     */
    private static final int DEFAULT_FOLDER_PALETTE_INDEX = 4;
    private WaypointListCreateActions() {}

    /**
     * Creates a folder under parentId, or at the top level when parentId is null; a missing parent
     * is looked up as null and passed as such to the permission check. A denied check shows its
     * reason as a toast and changes nothing.
     */
    static void createFolderFromContext(WaypointManager manager, String name, String parentId,
                                        Consumer<String> showStatusToast,
                                        Runnable pushUndoState,
                                        Runnable applySearchFilter,
                                        Runnable rebuildList,
                                        Consumer<Waypoint> selectWaypoint) {
        Waypoint parent = parentId != null ? manager.getById(parentId) : null;
        WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canCreateIn(parent);
        if (!permission.allowed()) {
            showStatusToast.accept(permission.reason());
            return;
        }

        // The undo state is pushed before the folder exists, so one undo removes it.
        pushUndoState.run();

        // The colour is stored both as RGB and as HSV so later colour editing starts from the same
        // colour the folder was created with.
        int rgb = com.rennotec.client.WaypointColors.presetRgb(true, DEFAULT_FOLDER_PALETTE_INDEX);
        float[] hsv = com.rennotec.client.ColorUtil.rgbToHsv(rgb);
        // A null, empty or blank name becomes "New Folder"; otherwise it is trimmed, so " Base "
        // becomes "Base".
        String finalName = (name != null && !name.isBlank()) ? name.trim() : "New Folder";
        Waypoint folder = manager.createEmptyFolder(finalName, rgb);
        folder.setColorHsv(hsv[0], hsv[1], hsv[2]);
        // When a parent id was given but no folder was found for it, or the manager refuses to add
        // the member, the new folder is removed again and nothing is saved or refreshed.
        if (parentId != null && (parent == null || !manager.addMemberToFolder(parent, folder))) {
            manager.removeWaypoint(folder);
            return;
        }
        // The filter runs before the rebuild so the new folder is among the visible rows by the
        // time it is selected.
        WaypointsClient.saveWaypoints();
        applySearchFilter.run();
        rebuildList.run();
        selectWaypoint.accept(folder);
    }

    /**
     * Creates a grey (0xAAAAAA) group at the player's standing position, or at BlockPos.ZERO when
     * there is no client or player, after the active scope is checked for editing.
     */
    static void createEmptyGroup(WaypointListScreen screen) {
        if (screen == null) {
            return;
        }
        if (!requireEditableCreationScope(screen)) {
            return;
        }
        Minecraft mc = screen.minecraftClient();
        net.minecraft.core.BlockPos pos = (mc != null && mc.player != null)
            ? WaypointsClient.standingWaypointPos(mc.player)
            : net.minecraft.core.BlockPos.ZERO;
        screen.pushUndoState();
        Waypoint group = WaypointsClient.waypointManager.createEmptyGroup("New Group", pos, 0xAAAAAA);
        // Group defaults come from the current config, with the screen's label preset step passed
        // in as a callback.
        WaypointMultiActionService.applyGroupDefaults(group, WaypointsClient.getConfig(), screen::applyDefaultLabelPreset);
        screen.maybeAddWaypointToActiveScope(group);
        WaypointsClient.saveWaypoints();

        screen.applySearchFilter();
        screen.rebuildList();
        screen.selectWaypoint(group);
    }

    /**
     * Unlike the other creators, this one does not check the active scope; it checks only whether
     * the signed-in account may create shared folders, and otherwise opens the membership offer
     * screen for live folders.
     */
    static void createEmptySharedFolder(WaypointListScreen screen) {
        if (screen == null) {
            return;
        }
        SharingAuthService.Snapshot account = SharingAuthService.get().snapshot();
        if (!SharedFolderDraftService.canCreate(account)) {
            MembershipOfferScreen.open(screen, MembershipOffer.LIVE_FOLDER, "", "");
            return;
        }
        screen.pushUndoState();

        int rgb = SharedFolderDraftService.defaultColor();
        float[] hsv = com.rennotec.client.ColorUtil.rgbToHsv(rgb);
        Waypoint folder = WaypointsClient.waypointManager.createEmptyFolder("Shared Folder", rgb);
        folder.setColorHsv(hsv[0], hsv[1], hsv[2]);
        // The folder is marked as a shared draft before saving, so the saved data already carries
        // the mark.
        SharedFolderDraftService.mark(folder);
        WaypointsClient.saveWaypoints();

        screen.applySearchFilter();
        screen.rebuildList();
        screen.selectWaypoint(folder);
    }

    /**
     * Copies type defaults onto a waypoint as overrides only where they are set. Negative opacity
     * percents mean unset: -1 leaves the waypoint alone, while 40 sets a 40 percent override. A
     * null, NaN or infinite thickness is ignored.
     */
    static void applyCommonTypeDefaultOverrides(Waypoint waypoint, ModConfig.TypeDefaults defaults, ModConfig config) {
        if (waypoint == null || defaults == null) {
            return;
        }
        if (defaults.outlineOpacityPercent >= 0) {
            waypoint.setOutlineOpacityPercentOverride(defaults.outlineOpacityPercent);
        }
        if (defaults.fillOpacityPercent >= 0) {
            waypoint.setFillOpacityPercentOverride(defaults.fillOpacityPercent);
        }
        if (defaults.outlineThickness != null && Float.isFinite(defaults.outlineThickness)) {
            waypoint.setOutlineThicknessOverride(defaults.outlineThickness);
        }
        // Through-walls rendering is overridden only when the type default disagrees with the
        // global setting; with no config, no override is made.
        if (config != null && defaults.blockThroughWalls != config.renderThroughWalls) {
            waypoint.setRenderThroughWallsOverride(defaults.blockThroughWalls);
        }
    }

    /**
     * Sets a label fade range override from the type defaults when both ends are present and
     * finite and the range differs from the global one.
     */
    static void applyLabelFadeRangeDefaultOverride(Waypoint waypoint, ModConfig.TypeDefaults defaults,
                                                   float defaultStart, float defaultEnd) {
        if (waypoint == null || defaults == null || defaults.labelFadeStartBlocks == null || defaults.labelFadeEndBlocks == null) {
            return;
        }
        if (!Float.isFinite(defaults.labelFadeStartBlocks) || !Float.isFinite(defaults.labelFadeEndBlocks)) {
            return;
        }
        // Negative values are clamped to 0, and the ends are swapped when needed so start is never
        // below end: start 10 and end 30 become start 30 and end 10.
        float start = Math.max(0.0f, defaults.labelFadeStartBlocks);
        float end = Math.max(0.0f, defaults.labelFadeEndBlocks);
        if (start < end) {
            float tmp = start;
            start = end;
            end = tmp;
        }
        // Differences under 0.05 blocks count as equal: with globals 32 and 16, values 32.02 and
        // 16 add no override, while 33 and 16 do.
        boolean matchesDefault = Math.abs(start - defaultStart) < 0.05f
            && Math.abs(end - defaultEnd) < 0.05f;
        if (!matchesDefault) {
            waypoint.setLabelFadeRangeOverride(start, end);
        }
    }

    /**
     * Builds a normal waypoint from the create form. It uses the draft defaults when
     * enterCreateMode set them, or else a copy of the quick defaults for NORMAL, and it returns
     * silently when the coordinate fields give no position.
     */
    static void createWaypoint(WaypointListScreen screen) {
        if (!requireEditableCreationScope(screen)) {
            return;
        }
        ModConfig cfg = WaypointsClient.getConfig();
        boolean usingDraft = screen.createDraftDefaults != null;
        ModConfig.TypeDefaults d = usingDraft
            ? screen.createDraftDefaults
            : WaypointTypeDefaultsUtil.copyDefaults(screen.quickDefaultsForType(Waypoint.Type.NORMAL));
        net.minecraft.core.BlockPos pos = screen.readPosFromFields();
        if (pos == null) {
            return;
        }
        // A dynamic Y value in the Y field stores its offset instead of a fixed height; without
        // one, the offset is 0.0.
        boolean dynamicY = WaypointListCoordinateFields.isDynamicYValue(screen.yField);
        double dynamicYOffset = dynamicY ? WaypointListCoordinateFields.dynamicYOffset(screen.yField) : 0.0;

        // An existing waypoint at the same position is selected instead of creating a duplicate.
        // This happens before the undo push, so no undo entry is left behind.
        Waypoint existing = WaypointsClient.waypointManager.getWaypointAt(pos);
        if (existing != null) {
            screen.selectWaypoint(existing);
            return;
        }

        screen.pushUndoState();

        // Unless Y is dynamic, the manager may merge the position into an adjacent open clump;
        // when it does, that merge is saved, no new waypoint is made, and the screen closes.
        Waypoint absorbed = dynamicY ? null : WaypointsClient.waypointManager.tryAbsorbIntoAdjacentOpenClump(
            pos, screen.nameField.getValue() != null ? screen.nameField.getValue().trim() : ""
        );
        if (absorbed != null) {
            WaypointsClient.saveWaypoints();
            screen.closeAfterCreate();
            return;
        }

        String name = screen.nameField.getValue() != null ? screen.nameField.getValue().trim() : "";
        Waypoint.DisplayMode dm = d != null && d.displayMode != null ? d.displayMode : Waypoint.DisplayMode.BOTH;
        boolean overrideLabelStylist = d != null && d.overrideLabelStylist;
        boolean applyStylistOverrides = usingDraft || overrideLabelStylist;
        // The draft path uses the draft's label type. Otherwise the config's default label type is
        // used unless the defaults override the stylist, in which case the defaults' type is used.
        // INITIAL is the fallback when there are no defaults.
        Waypoint.LabelType lt = usingDraft
            ? (d != null ? WaypointListRules.normalizeLabelType(d.labelType) : Waypoint.LabelType.INITIAL)
            : (!overrideLabelStylist && cfg != null
            ? WaypointListRules.normalizeLabelType(cfg.defaultLabelType)
            : (d != null ? WaypointListRules.normalizeLabelType(d.labelType) : Waypoint.LabelType.INITIAL));
        String iconId = d != null ? d.iconId : "minecraft:grass_block";
        // An ICON label with the default icon takes the icon of the block at the position, falling
        // back to "rennotec:default_block" when none is found.
        if (lt == Waypoint.LabelType.ICON && WaypointListRules.isDefaultIconId(iconId)) {
            String worldIconId = screen.iconIdForWorldBlock(pos);
            iconId = worldIconId != null && !worldIconId.isBlank() ? worldIconId : "rennotec:default_block";
        }
        Waypoint created = WaypointsClient.waypointManager.createWaypoint(
            pos, name, screen.currentColorRgb, iconId, false, Waypoint.Type.NORMAL
        );
        // The form's colour HSV is applied after creation so the waypoint keeps the exact hue,
        // saturation and value shown in the picker.
        created.setDynamicY(dynamicY);
        created.setDynamicYOffset(dynamicYOffset);
        created.setColorHsv(screen.currentHueDeg, screen.currentSaturation, screen.currentValue);
        created.setDisplayMode(dm);
        created.setLabelType(lt);
        // Icon labels created here show their icon in BLOCK mode.
        if (lt == Waypoint.LabelType.ICON) {
            created.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
        }
        // The preset to compare against is the one the waypoint now records as its source, or else
        // the screen's current source preset.
        if (d != null) {
            screen.applyDefaultLabelPreset(created, d);
            LabelPreset preset = created.hasSourcePresetId()
                ? LabelPresetStore.findById(created.getSourcePresetId())
                : WaypointListStyleEditingController.currentSourcePreset(screen);
            // When the draft label was edited away from that preset, the waypoint takes a deep
            // copy of the draft composition and a copy of its globals. Later draft edits therefore
            // do not reach it. Its label type also becomes STYLIST.
            if (WaypointListStyleEditingController.createDraftLabelDiffersFromPreset(screen, preset)) {
                if (screen.createDraftComposition != null) {
                    created.setLabelComposition(LabelCompositions.deepCopy(screen.createDraftComposition));
                }
                created.setLabelGlobals(screen.createDraftGlobals != null ? LabelGlobals.copy(screen.createDraftGlobals) : null);
                created.setLabelType(Waypoint.LabelType.STYLIST);
                IconElement icon = screen.createDraftComposition != null ? screen.createDraftComposition.icon : null;
                // Only a non-blank, non-default icon from the draft composition replaces the
                // waypoint's icon.
                if (icon != null && icon.iconId != null && !icon.iconId.isBlank() && !WaypointListRules.isDefaultIconId(icon.iconId)) {
                    created.setIconId(icon.iconId);
                }
            }
            applyCommonTypeDefaultOverrides(created, d, cfg);
            applyLabelFadeRangeDefaultOverride(created, d,
                WaypointListBlockLabelEditActions.globalLabelFadeStart(),
                WaypointListBlockLabelEditActions.globalLabelFadeEnd());
            // The display mode is set again after the preset and override steps, so the chosen
            // mode is the final one whatever those steps did.
            created.setDisplayMode(dm);
        }

        // Scope membership, party placement and folder navigation run before the save so that all
        // of their changes are persisted together.
        screen.maybeAddWaypointToActiveScope(created);
        PartyNewWaypointPlacement.placeCurrent(WaypointsClient.waypointManager, cfg, created);
        screen.maybeExitDeathsFolderAfterWaypointCreated(created);
        screen.maybeNavigateToContainerAfterWaypointCreated(created);

        WaypointsClient.saveWaypoints();

        screen.closeAfterCreate();
    }

    /**
     * Resets the screen to an empty create form: selection, dirty and undo flags, name,
     * coordinates, and the draft defaults, composition and globals that createWaypoint reads.
     */
    static void enterCreateMode(WaypointListScreen screen, boolean fillFromPlayer) {
        screen.clearMultiSelection();
        WaypointListSelectionController.setPassiveSelectedId(screen, null);
        screen.selected = null;
        screen.selectedSnapshot = null;
        screen.dirty = false;
        screen.createDraftTouched = false;
        screen.editUndoCaptured = false;
        screen.nameField.setValue("");
        screen.createDraftDefaults = WaypointTypeDefaultsUtil.copyDefaults(screen.quickDefaultsForType(Waypoint.Type.NORMAL));
        screen.createDraftComposition = null;
        screen.createDraftLabelTouched = false;
        screen.createDraftGlobals = null;
        ModConfig cfg = WaypointsClient.getConfig();
        // Unless the defaults override the stylist, the draft follows the config: a null or NONE
        // default label type becomes INITIAL, the distance setting is copied from the config, and
        // the icon scale is cleared.
        if (cfg != null && screen.createDraftDefaults != null && !screen.createDraftDefaults.overrideLabelStylist) {
            Waypoint.LabelType labelType = cfg.defaultLabelType != null && cfg.defaultLabelType != Waypoint.LabelType.NONE
                ? cfg.defaultLabelType
                : Waypoint.LabelType.INITIAL;
            screen.createDraftDefaults.labelType = labelType;
            screen.createDraftDefaults.showDistance = cfg.showDistance;
            screen.createDraftDefaults.iconScale = null;
        }
        ModConfig.TypeDefaults d = screen.createDraftDefaults;
        LabelPreset preset = d != null && d.defaultLabelPresetId != null
            ? LabelPresetStore.findById(d.defaultLabelPresetId)
            : null;
        // The form colour comes from the default preset's colour assignment. Only when that does
        // not settle it is the supplier called to pick a fresh waypoint colour.
        int rgb = LabelPresetColorService.assignmentRgb(preset, () -> WaypointsClient.pickNewWaypointColor(Waypoint.Type.NORMAL));
        float[] hsv = com.rennotec.client.ColorUtil.rgbToHsv(rgb);
        WaypointListColorPickerController.setCurrentHsv(screen, hsv[0], hsv[1], hsv[2], false);
        screen.clearCreateCoordHints();
        // The flag stays raised only while the coordinate fields are written from code, and is
        // lowered right after.
        screen.suppressFieldUpdates = true;
        screen.xField.setValue("");
        screen.yField.setValue("");
        screen.zField.setValue("");
        screen.suppressFieldUpdates = false;
        // The player's position is offered as hints, not written into the fields, so a form that
        // is left alone stays blank.
        if (fillFromPlayer && screen.minecraftClient() != null && screen.minecraftClient().player != null) {
            net.minecraft.core.BlockPos pos = WaypointsClient.standingWaypointPos(screen.minecraftClient().player);
            screen.applyCreateCoordHints(pos);
        }
        screen.updateActionButtons();
    }

    /**
     * Opens an empty create form with hints for pos; a null pos leaves the form without hints.
     */
    static void enterCreateModeAt(WaypointListScreen screen, net.minecraft.core.BlockPos pos) {
        screen.enterCreateMode(false);
        if (pos == null) {
            return;
        }
        screen.applyCreateCoordHints(pos);
    }

    /**
     * Fills the create form from a preset. X and Z are written as values, while Y becomes a real
     * value or only a hint.
     */
    static void enterCreateModeFromPreset(WaypointListScreen screen, WaypointCreatePreset preset) {
        screen.enterCreateMode(false);
        if (preset == null) {
            return;
        }
        screen.suppressFieldUpdates = true;
        screen.nameField.setValue(preset.name != null ? preset.name : "");
        screen.xField.setValue(Integer.toString(preset.x));
        screen.zField.setValue(Integer.toString(preset.z));
        // When Y is only a hint, the hints come from the player's position, or from (x, 64, z)
        // without a player.
        if (preset.yAsHint) {
            screen.yField.setValue("");
            if (screen.minecraftClient() != null && screen.minecraftClient().player != null) {
                screen.applyCreateCoordHints(WaypointsClient.standingWaypointPos(screen.minecraftClient().player));
            } else {
                screen.applyCreateCoordHints(new net.minecraft.core.BlockPos(preset.x, 64, preset.z));
            }
        } else {
            screen.clearCreateCoordHints();
            // A missing preset Y falls back to 64, so x=100, z=-20 with no Y fills "100", "64",
            // "-20".
            int yy = preset.y != null ? preset.y : 64;
            screen.yField.setValue(Integer.toString(yy));
        }
        screen.suppressFieldUpdates = false;
        screen.updateActionButtons();
    }

    /**
     * Clears the hint display on the three coordinate fields and stores the resulting hint state
     * on the screen.
     */
    static void clearCreateCoordHints(WaypointListScreen screen) {
        WaypointListCoordinateFields.Hints hints = WaypointListCoordinateFields.clearHints(
            screen.xField, screen.yField, screen.zField
        );
        screen.createHintsActive = hints.active();
        screen.createHintX = hints.x();
        screen.createHintY = hints.y();
        screen.createHintZ = hints.z();
    }

    /**
     * Stores hints for pos on the screen. It does nothing when pos or any coordinate field is
     * null.
     */
    static void applyCreateCoordHints(WaypointListScreen screen, net.minecraft.core.BlockPos pos) {
        if (pos == null || screen.xField == null || screen.yField == null || screen.zField == null) {
            return;
        }
        WaypointListCoordinateFields.Hints hints = WaypointListCoordinateFields.hintsFor(pos);
        screen.createHintsActive = hints.active();
        screen.createHintX = hints.x();
        screen.createHintY = hints.y();
        screen.createHintZ = hints.z();
    }

    /**
     * A draft counts as in progress only when nothing is selected, the draft was touched, and at
     * least one of the name or coordinate fields holds non-blank text.
     */
    static boolean isCreateDraftInProgress(WaypointListScreen screen) {
        if (screen.selected != null || !screen.createDraftTouched) {
            return false;
        }
        if (screen.nameField != null && !screen.nameField.getValue().isBlank()) {
            return true;
        }
        if (screen.xField != null && !screen.xField.getValue().isBlank()) {
            return true;
        }
        if (screen.yField != null && !screen.yField.getValue().isBlank()) {
            return true;
        }
        return (screen.zField != null && !screen.zField.getValue().isBlank());
    }

    /**
     * With no selection the button creates a waypoint from the form; with one, it switches to a
     * fresh create form with the player's position as hints.
     */
    static void primaryAction(WaypointListScreen screen) {
        if (screen.selected == null) {
            screen.createWaypoint();
            return;
        }
        screen.enterCreateMode(true);
        screen.updateActionButtons();
    }

    /**
     * Creates a waypoint at the player's standing position straight from the quick NORMAL
     * defaults. It uses no draft, dynamic Y, clump merging or stylist draft, and it keeps the
     * screen open with the new waypoint selected.
     */
    static void createQuickWaypointFromContext(WaypointListScreen screen, Minecraft mc) {
        if (mc == null || mc.player == null) {
            return;
        }
        if (!requireEditableCreationScope(screen)) {
            return;
        }
        ModConfig cfg = WaypointsClient.getConfig();
        ModConfig.TypeDefaults d = screen.quickDefaultsForType(Waypoint.Type.NORMAL);
        net.minecraft.core.BlockPos pos = WaypointsClient.standingWaypointPos(mc.player);

        // As in createWaypoint, a waypoint already at that spot is selected, and no undo entry is
        // recorded.
        Waypoint existing = WaypointsClient.waypointManager.getWaypointAt(pos);
        if (existing != null) {
            screen.selectWaypoint(existing);
            return;
        }

        screen.pushUndoState();

        // The name is taken from whatever is in the name field, trimmed; with no field, it is
        // empty.
        String name = screen.nameField != null ? screen.nameField.getValue().trim() : "";
        Waypoint.DisplayMode dm = d != null && d.displayMode != null ? d.displayMode : Waypoint.DisplayMode.BOTH;
        Waypoint.LabelType lt = d != null ? WaypointListRules.normalizeLabelType(d.labelType) : Waypoint.LabelType.INITIAL;
        String iconId = d != null ? d.iconId : "minecraft:grass_block";
        if (lt == Waypoint.LabelType.ICON && WaypointListRules.isDefaultIconId(iconId)) {
            String worldIconId = screen.iconIdForWorldBlock(pos);
            iconId = worldIconId != null && !worldIconId.isBlank() ? worldIconId : "rennotec:default_block";
        }
        Waypoint created = WaypointsClient.waypointManager.createWaypoint(
            pos, name, screen.currentColorRgb, iconId, false, Waypoint.Type.NORMAL
        );
        created.setColorHsv(screen.currentHueDeg, screen.currentSaturation, screen.currentValue);
        created.setDisplayMode(dm);
        created.setLabelType(lt);
        if (lt == Waypoint.LabelType.ICON) {
            created.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
        }
        if (d != null) {
            screen.applyDefaultLabelPreset(created, d);
            applyCommonTypeDefaultOverrides(created, d, cfg);
            applyLabelFadeRangeDefaultOverride(created, d,
                WaypointListBlockLabelEditActions.globalLabelFadeStart(),
                WaypointListBlockLabelEditActions.globalLabelFadeEnd());
            created.setDisplayMode(dm);
        }

        Waypoint toSelect = created;

        screen.maybeAddWaypointToActiveScope(created);
        PartyNewWaypointPlacement.placeCurrent(WaypointsClient.waypointManager, cfg, created);
        // Both navigation results are kept because either change needs the fuller
        // onNavigationChanged refresh; otherwise re-running the search filter is enough.
        boolean exitedDeaths = screen.maybeExitDeathsFolderAfterWaypointCreated(created);
        boolean navChanged = screen.maybeNavigateToContainerAfterWaypointCreated(created);

        WaypointsClient.saveWaypoints();

        if (exitedDeaths || navChanged) {
            screen.onNavigationChanged();
        } else {
            screen.applySearchFilter();
        }
        screen.selectWaypoint(toSelect);
    }

    /**
     * Returns whether the active scope allows creating; when it does not, the policy's reason is
     * shown as a toast.
     */
    private static boolean requireEditableCreationScope(WaypointListScreen screen) {
        WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canCreateInActiveScope(screen);
        if (permission.allowed()) {
            return true;
        }
        screen.showStatusToast(permission.reason());
        return false;
    }
}
