/*
 * Builds the widgets for each on-screen row of the My Presets tab: an inline rename box and six
 * action tiles for keybind, visibility, copy, share, edit and delete. Each tile is registered
 * against its preset, given a tooltip in myPresetTooltips and added as a library widget. Rows
 * outside the list area are skipped. The enabling rules stop the user from hiding the last visible
 * preset or deleting the only preset. After all rows, one callback widget draws the renderer's
 * reserved-zone covers.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/**
 * My Presets tab row widget construction.
 */
final class PresetLibraryMyPresetRows {

    private PresetLibraryMyPresetRows() {
    }

    static void init(PresetLibraryScreen screen) {
        // Keybindings are synced before any row looks up its preset's mapping.
        WaypointsClient.syncPresetCreateKeybindings();
        // totalPresets counts every row and decides whether Delete is allowed; the visible count
        // decides whether hiding is allowed.
        int totalPresets = screen.myRows.size();
        int visiblePresetCount = PresetDeletionService.visiblePresetCount(screen.myRows);
        int rowsTop = screen.myPresetRowsTop();
        int rowsBottom = screen.myPresetRowsBottom();
        MyPresetRowLayout layout = screen.myPresetRowLayout();
        // The rename box is at least 80 wide even when the name column is narrower.
        int renameW = Math.max(80, layout.nameRight() - layout.nameX());

        for (int i = 0; i < screen.myRows.size(); i++) {
            LabelPreset preset = screen.myRows.get(i);
            int rowY = screen.myPresetRowTop(i);
            // A row is built if any part of its 74-pixel band overlaps the list area. With
            // rowsTop=100, a row at y=30 reaches 104 and is built; one at y=20 reaches 94 and is
            // skipped.
            if (rowY + 74 < rowsTop || rowY > rowsBottom) {
                continue;
            }

        // Each iteration gets its own final reference for the tile lambdas to capture.
        LabelPreset capturedPreset = preset;
        boolean presetBlockOnly = LabelPresetStore.isBlockOnlyPreset(capturedPreset);
        screen.initInlineRenameBox(capturedPreset, layout, rowY, renameW);

        // The mapping is null when the preset has no id or no registered key; the tile is then
        // disabled and its tooltip asks for a restart.
        KeyMapping presetKeyMapping = capturedPreset != null && capturedPreset.id != null
                ? WaypointsClient.getPresetCreateWaypointKey(capturedPreset.id)
                : null;
        // Clicking the tile enters capture mode for this mapping and rebuilds the screen so the
        // tile shows the prompt.
        PresetActionButton keybindTile = new PresetActionButton(layout.keybindX(), rowY + 23, layout.keybindW(), 28,
                PresetLibraryKeybindController.label(screen, capturedPreset), PresetLibraryScreen.KEYBOARD_ICON, () -> {
                    if (presetKeyMapping != null) {
                        screen.editingPresetKeyMapping = presetKeyMapping;
                        screen.init();
                    }
                }, false);
        keybindTile.active = presetKeyMapping != null;
        screen.myPresetTooltips.put(
                keybindTile,
                presetKeyMapping != null
                        ? Component.literal("Keybind: ").append(PresetLibraryKeybindController.label(screen, capturedPreset))
                        : Component.literal("Restart Minecraft to register this preset keybind."));
        screen.registerMyPresetRowWidget(capturedPreset, keybindTile);
        screen.addLibraryWidget(keybindTile);

        // The icon and tint suppliers are read at render time, so they follow a toggle without a
        // rebuild, while the label text is fixed when the tile is built. The local flag changes
        // only when the store accepts the new visibility.
        UiTextureButton visibilityTile = new UiTextureButton(layout.visibilityX(), rowY + 23, layout.visibilityW(), 28,
                Component.literal(capturedPreset != null && capturedPreset.visibleInLists ? "Hide preset" : "Show preset"),
                () -> capturedPreset != null && capturedPreset.visibleInLists
                        ? PresetLibraryScreen.EYE_ICON : PresetLibraryScreen.EYE_CLOSED_ICON,
                14, 7, () -> {
                    if (capturedPreset == null || capturedPreset.id == null) {
                        return;
                    }
                    boolean visible = !capturedPreset.visibleInLists;
                    if (LabelPresetStore.setVisibleInLists(capturedPreset.id, visible)) {
                        capturedPreset.visibleInLists = visible;
                    }
                }).withIconTint(() -> presetBlockOnly ? 0xFF5E6772
                        : capturedPreset != null && capturedPreset.visibleInLists ? 0xFFFFFFFF : 0xFF7A8490);
        // Block-only presets cannot be toggled. Showing a hidden preset is always allowed; hiding
        // is allowed only while more than one preset is visible.
        visibilityTile.active = !presetBlockOnly
                && (capturedPreset == null || !capturedPreset.visibleInLists || visiblePresetCount > 1);
        screen.myPresetTooltips.put(visibilityTile, "Show in Waypoint menu");
        screen.registerMyPresetRowWidget(capturedPreset, visibilityTile);
        screen.addLibraryWidget(visibilityTile);

        PresetActionButton duplicateTile = new PresetActionButton(layout.copyX(), rowY + 23, layout.copyW(), 28,
                Component.literal("Copy"), PresetLibraryScreen.COPY_ICON, () -> screen.openDuplicateModal(capturedPreset), false, true);
        // Copy and share need a preset that has an id and is not block-only.
        duplicateTile.active = !presetBlockOnly && capturedPreset != null && capturedPreset.id != null;
        screen.myPresetTooltips.put(duplicateTile, "Copy Preset");
        screen.registerMyPresetRowWidget(capturedPreset, duplicateTile);
        screen.addLibraryWidget(duplicateTile);

        PresetActionButton shareTile = new PresetActionButton(layout.shareX(), rowY + 23, layout.shareW(), 28,
                Component.literal("Share"), PresetLibraryScreen.SHARE_ICON, () -> PresetLibraryImportExport.sharePreset(screen, capturedPreset), false, true);
        shareTile.active = !presetBlockOnly && capturedPreset != null && capturedPreset.id != null;
        screen.myPresetTooltips.put(shareTile, "Share Preset");
        screen.registerMyPresetRowWidget(capturedPreset, shareTile);
        screen.addLibraryWidget(shareTile);

        // Any pending inline rename is committed first. Block-only presets open the properties
        // modal. Other presets open for editing through the parent only when the parent is a
        // PresetLibraryParent; otherwise the click does nothing.
        PresetActionButton editTile = new PresetActionButton(layout.editX(), rowY + 23, layout.editW(), 28,
                Component.literal("Edit"), PresetLibraryScreen.EDIT_ICON, () -> {
                    screen.commitInlineRename();
                    if (LabelPresetStore.isBlockOnlyPreset(capturedPreset)) {
                        PresetLibraryBlockPropertiesModal.open(screen, capturedPreset);
                        return;
                    }
                    if (capturedPreset != null && capturedPreset.id != null
                            && screen.parent instanceof PresetLibraryScreen.PresetLibraryParent refreshable) {
                        refreshable.openPresetForEditing(capturedPreset.id);
                    }
                }, false, true);
        screen.myPresetTooltips.put(editTile, "Edit Preset");
        screen.registerMyPresetRowWidget(capturedPreset, editTile);
        screen.addLibraryWidget(editTile);

        PresetActionButton deleteTile = new PresetActionButton(layout.deleteX(), rowY + 23, layout.deleteW(), 28,
                Component.literal("Delete"), PresetLibraryScreen.DELETE_ICON, () -> screen.openDeleteConfirmation(capturedPreset), true, true);
        // Delete is disabled for block-only presets and when only one preset exists.
        deleteTile.active = !presetBlockOnly && totalPresets > 1;
        screen.myPresetTooltips.put(deleteTile, "Delete Preset");
        screen.registerMyPresetRowWidget(capturedPreset, deleteTile);
        screen.addLibraryWidget(deleteTile);
    }
        // Added once after the loop, this widget spans the panel below its top 24 pixels and draws
        // the renderer's reserved-zone covers.
        screen.addLibraryWidget(new RenderCallbackWidget(screen.panelX, screen.panelY + 24, screen.panelW, screen.panelH - 24,
                (graphics, mouseX, mouseY, delta) -> screen.renderer.renderMyPresetReservedZoneCovers(graphics)));
    }
}
