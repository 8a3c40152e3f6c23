/*
 * Builds the "Text" rows of the composer panel for the icon element. The rows shown depend on the
 * icon's current source. A source dropdown is always shown. Below it is a block-icon picker, a
 * custom-file picker, or, for initial-letter icons, shadow, capitalize and square-background
 * toggles. Changing the source saves and rebuilds the screen so that this method runs again with
 * the matching rows. Pickers open popups whose callbacks write into the icon and save.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.WaypointIconDropdownService;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.List;

import net.minecraft.network.chat.Component;

final class SettingsComposerIconTextControls {

    private SettingsComposerIconTextControls() {
    }

    static int add(
            SettingsScreen screen,
            int y,
            int rowH,
            int rowGap,
            ModConfig cfg,
            LabelComposition comp,
            IconElement icon,
            ElementStyle style
    ) {
        y += 6;
        y = screen.composerAddSectionHeader(y, "Text");
        y = screen.composerAddControlRow(y, rowH, rowGap, "Icon source", null, new UiDropdown<>(
                0, 0, 10, rowH,
                        List.of(IconElement.Source.FIRST_LETTER, IconElement.Source.BLOCK, IconElement.Source.CUSTOM),
                        icon.source,
                        v -> {
                            // The labels shown in the dropdown. Any source other than BLOCK or
                            // CUSTOM is labelled "Initial".
                            return switch (v) {
                                case BLOCK -> "Block";
                                case CUSTOM -> "Custom";
                                default -> "Initial";
                            };
                        },
                        v -> {
                    // A null selection or a null stored source is treated as FIRST_LETTER, so the
                    // id change below always gets two real sources.
                    IconElement.Source next = v != null ? v : IconElement.Source.FIRST_LETTER;
                    IconElement.Source previous = icon.source != null ? icon.source : IconElement.Source.FIRST_LETTER;
                    icon.source = next;
                    // The icon id is recomputed from the old and new sources, the current id, the
                    // default block id and the default-block check, rather than being kept as it
                    // is.
                    icon.iconId = WaypointIconDropdownService.iconIdAfterSourceChange(
                            previous,
                            next,
                            icon.iconId,
                            "rennotec:default_block", WaypointIcons::isDefaultBlockIcon
                    );
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    // Rebuilding is what swaps the rows below for the new source's controls.
                    screen.init();
                }
        ));
        if (icon.source == IconElement.Source.BLOCK) {
            UiIconButton iconPicker = new UiIconButton(0, 0, 10, rowH, () -> {
                // A null or blank id falls back to the default block id. The same fallback is used
                // for the picker's initial value, the button's icon and its label, so all three
                // agree.
                String current = icon.iconId != null && !icon.iconId.isBlank() ? icon.iconId : "rennotec:default_block";
                ScreenPopupHost.open(screen, new IconPickerScreen(screen, id -> {
                    icon.iconId = id;
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                }, false, current));
            }, () -> icon.iconId != null && !icon.iconId.isBlank() ? icon.iconId : "rennotec:default_block",
                    () -> Component.literal(WaypointIcons.displayName(icon.iconId != null && !icon.iconId.isBlank() ? icon.iconId : "rennotec:default_block")));
            y = screen.composerAddControlRow(y, rowH, rowGap, "Block icon", null, iconPicker);
        } else if (icon.source == IconElement.Source.CUSTOM) {
            UiButton customPicker = new UiButton(0, 0, 10, rowH,
                    Component.literal((icon.customIconFile != null && !icon.customIconFile.isBlank()) ? icon.customIconFile : "(none)"),
                    () -> {
                // A null custom file is passed to the picker as an empty name. A null result from
                // the picker is also stored as empty.
                String current = icon.customIconFile != null ? icon.customIconFile : "";
                ScreenPopupHost.open(screen, new CustomIconPickerScreen(screen, name -> {
                    icon.customIconFile = name != null ? name : "";
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                }, current));
            });
            y = screen.composerAddControlRow(y, rowH, rowGap, "Custom icon", null, customPicker);
        } else {
            y = screen.composerAddControlRow(y, rowH, rowGap, "Text Shadow", null, new ComposerSquareToggle(
                    0, 0, rowH, rowH, () -> style.shadowEnabled,
                    v -> { style.shadowEnabled = v; if (v) style.shadowOpacityPercent = 70; SettingsComposerChangeCoordinator.save(screen, cfg, comp); }
            ));
            y = screen.composerAddControlRow(y, rowH, rowGap, "Capitalize", null, new ComposerSquareToggle(
                    0, 0, rowH, rowH, () -> icon.capitalizeInitial,
                    v -> { icon.capitalizeInitial = v; SettingsComposerChangeCoordinator.save(screen, cfg, comp); }
            ));
            y = screen.composerAddControlRow(y, rowH, rowGap, "Square BG", null, new ComposerSquareToggle(
                    0, 0, rowH, rowH, () -> icon.squareBackground,
                    v -> { icon.squareBackground = v; SettingsComposerChangeCoordinator.save(screen, cfg, comp); }
            ));
        }
        return y;
    }
}
