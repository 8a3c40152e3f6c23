/*
 * Holds the appearance options for a Xaero waypoint import and adds the matching rows to the
 * owning screen's form. build lays out the block marker, label preset and label height rows, then
 * icon rows that depend on the chosen preset and icon mode, and it returns the next free y.
 * Changing the preset, icon mode, block mode or a picked image calls owner.rebuildForm, so the
 * form is rebuilt from these fields and the dependent rows appear or vanish. The widgets read and
 * write these package-visible fields directly.
 */
package com.rennotec.importers.xaero;

import com.rennotec.client.WaypointIcons;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.screen.CustomIconPickerScreen;
import com.rennotec.client.screen.IconPickerScreen;
import com.rennotec.client.screen.ScreenPopupHost;
import com.rennotec.client.screen.UiButton;
import com.rennotec.client.screen.UiDropdown;
import com.rennotec.client.screen.UiIconButton;
import com.rennotec.client.screen.UiToggle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class XaeroImportAppearance {
    private static final int ROW_H = 20;
    private static final int GAP = 6;

    private final XaeroImportScreen owner;
    boolean addBlockDisplays;
    String selectedLabelPresetId = "";
    XaeroWaypointImporter.IconMode iconMode = XaeroWaypointImporter.IconMode.INITIAL;
    XaeroWaypointImporter.BlockIconMode blockIconMode = XaeroWaypointImporter.BlockIconMode.WAYPOINT_BLOCK;
    String fixedBlockIconId = "minecraft:grass_block";
    String customIconFile = "";
    XaeroWaypointImporter.LabelHeightSource labelHeightSource = XaeroWaypointImporter.LabelHeightSource.PRESET;

    XaeroImportAppearance(XaeroImportScreen owner) {
        this.owner = owner;
    }

    String summary() {
        // Looks the id up again on each call instead of keeping the preset object.
        LabelPreset preselected = LabelPresetStore.findById(selectedLabelPresetId);
        return LabelPresetStore.displayName(preselected);
    }

    /**
     * Each row is ROW_H tall with GAP below it, so y advances by 26 per row; from y 40 the first
     * three rows sit at 40, 66 and 92, and the icon rows start at 118.
     */
    int build(int left, int y, int cw, int controlX, int w) {
        // Toggle is right-aligned within the control column
        UiToggle blockDisplays = new UiToggle(controlX + w - 28, y + (ROW_H - 12) / 2, 28, 12,
                () -> addBlockDisplays, v -> addBlockDisplays = v != null && v);
        // Passes the full row's y and height along with the toggle, which is only 12 high and is
        // centred (20 - 12) / 2 = 4 pixels down.
        owner.addFormWidget(blockDisplays, y, ROW_H);
        owner.addFormLabel("Block markers", left, y + 6);
        // Stores the whole row's rectangle in the owner's addBlockTip fields.
        owner.addBlockTipX = left;
        owner.addBlockTipY = y;
        owner.addBlockTipW = cw;
        owner.addBlockTipH = ROW_H;
        y += ROW_H + GAP;

        LabelPreset selected = LabelPresetStore.findById(selectedLabelPresetId);
        List<LabelPreset> presets = visiblePresetChoices(selected);
        // Picking a preset rebuilds the form because the icon rows depend on the preset; a null
        // pick or a preset with a null id keeps the old id but still rebuilds.
        UiDropdown<LabelPreset> presetDd = new UiDropdown<>(controlX, y, w, 20, presets,
                selected, LabelPresetStore::displayName,
                p -> { if (p != null && p.id != null) selectedLabelPresetId = p.id; owner.rebuildForm(); });
        owner.addFormWidget(presetDd);
        owner.addFormLabel("Label preset", left, y + 6);
        y += ROW_H + GAP;

        // Unlike the other dropdowns this one does not rebuild, since no row depends on it; a null
        // value falls back to PRESET.
        UiDropdown<XaeroWaypointImporter.LabelHeightSource> labelHeightDd = new UiDropdown<>(controlX, y, w, ROW_H,
                java.util.List.of(
                        XaeroWaypointImporter.LabelHeightSource.PRESET,
                        XaeroWaypointImporter.LabelHeightSource.XAERO),
                labelHeightSource,
                v -> v == XaeroWaypointImporter.LabelHeightSource.XAERO
                        ? "Xaero default height" : "From label preset",
                v -> labelHeightSource = v != null ? v : XaeroWaypointImporter.LabelHeightSource.PRESET);
        owner.addFormWidget(labelHeightDd);
        owner.addFormLabel("Label height", left, y + 6);
        y += ROW_H + GAP;

        return addIconImportOptions(left, y, controlX, w);
    }

    private int addIconImportOptions(int left, int y, int controlX, int w) {
        LabelPreset selected = LabelPresetStore.findById(selectedLabelPresetId);
        // A preset without a visible icon gets no icon rows, and y comes back unchanged.
        if (!XaeroWaypointImporter.presetHasVisibleIcon(selected)) {
            return y;
        }

        UiDropdown<XaeroWaypointImporter.IconMode> iconDd = new UiDropdown<>(controlX, y, w, ROW_H,
                List.of(XaeroWaypointImporter.IconMode.INITIAL,
                        XaeroWaypointImporter.IconMode.BLOCK,
                        XaeroWaypointImporter.IconMode.CUSTOM),
                iconMode,
                v -> switch (v != null ? v : XaeroWaypointImporter.IconMode.INITIAL) {
                    case INITIAL -> "First letter";
                    case BLOCK -> "Block icon";
                    case CUSTOM -> "Custom image for all";
                },
                v -> {
                    iconMode = v != null ? v : XaeroWaypointImporter.IconMode.INITIAL;
                    owner.rebuildForm();
                });
        owner.addFormWidget(iconDd);
        owner.addFormLabel("Icon source", left, y + 6);
        y += ROW_H + GAP;

        // Only BLOCK and CUSTOM add a follow-up row; INITIAL stops after the source dropdown.
        if (iconMode == XaeroWaypointImporter.IconMode.BLOCK) {
            y = addBlockIconOptions(left, y, controlX, w);
        } else if (iconMode == XaeroWaypointImporter.IconMode.CUSTOM) {
            UiButton customBtn = new UiButton(controlX, y, w, ROW_H,
                    Component.literal(customIconFile != null && !customIconFile.isBlank()
                            ? customIconFile : "Choose custom image"), () -> {
                if (Minecraft.getInstance() == null) {
                    return;
                }
                ScreenPopupHost.open(owner, new CustomIconPickerScreen(owner, name -> {
                    // A null name clears the file, so after the rebuild the button shows the
                    // "Choose custom image" prompt again.
                    customIconFile = name != null ? name : "";
                    owner.rebuildForm();
                }, customIconFile));
            });
            owner.addFormWidget(customBtn);
            owner.addFormLabel("Custom image", left, y + 6);
            y += ROW_H + GAP;
        }
        return y;
    }

    private int addBlockIconOptions(int left, int y, int controlX, int w) {
        UiDropdown<XaeroWaypointImporter.BlockIconMode> blockModeDd = new UiDropdown<>(controlX, y, w, ROW_H,
                List.of(XaeroWaypointImporter.BlockIconMode.WAYPOINT_BLOCK,
                        XaeroWaypointImporter.BlockIconMode.SET_BLOCK_FOR_ALL),
                blockIconMode,
                v -> v == XaeroWaypointImporter.BlockIconMode.SET_BLOCK_FOR_ALL
                        ? "Set block for all" : "Use waypoint block",
                v -> {
                    blockIconMode = v != null ? v : XaeroWaypointImporter.BlockIconMode.WAYPOINT_BLOCK;
                    owner.rebuildForm();
                });
        owner.addFormWidget(blockModeDd);
        owner.addFormLabel("Block source", left, y + 6);
        y += ROW_H + GAP;

        if (blockIconMode == XaeroWaypointImporter.BlockIconMode.SET_BLOCK_FOR_ALL) {
            UiIconButton blockBtn = new UiIconButton(controlX, y, w, ROW_H, () -> {
                if (Minecraft.getInstance() == null) {
                    return;
                }
                ScreenPopupHost.open(owner, new IconPickerScreen(owner, id -> {
                    // A null or blank id keeps the previous block, yet the form is still rebuilt.
                    if (id != null && !id.isBlank()) {
                        fixedBlockIconId = id;
                    }
                    owner.rebuildForm();
                }, false, null));
            }, () -> fixedBlockIconId,
                    () -> Component.literal(WaypointIcons.displayName(fixedBlockIconId)));
            owner.addFormWidget(blockBtn);
            owner.addFormLabel("Block", left, y + 6);
            y += ROW_H + GAP;
        }
        return y;
    }

    void normalizePresetSelection() {
        // Falls back from the stored id to the store's default preset, then to the first of
        // myPresets; if nothing is found, or the found preset has a null id, the id becomes empty.
        LabelPreset selected = LabelPresetStore.findById(selectedLabelPresetId);
        if (selected == null) {
            selected = LabelPresetStore.defaultPreset();
        }
        if (selected == null) {
            List<LabelPreset> mine = LabelPresetStore.myPresets();
            selected = mine.isEmpty() ? null : mine.get(0);
        }
        selectedLabelPresetId = selected != null && selected.id != null ? selected.id : "";
    }

    private List<LabelPreset> visiblePresetChoices(LabelPreset selected) {
        // Puts the current selection at the front when visiblePresets does not contain it, so the
        // dropdown can still show it as the selected entry.
        ArrayList<LabelPreset> presets = new ArrayList<>(LabelPresetStore.visiblePresets());
        if (selected != null && selected.id != null) {
            boolean present = false;
            for (LabelPreset preset : presets) {
                if (preset != null && selected.id.equals(preset.id)) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                presets.add(0, selected);
            }
        }
        return presets;
    }
}
