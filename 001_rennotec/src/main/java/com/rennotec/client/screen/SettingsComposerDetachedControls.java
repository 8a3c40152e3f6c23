/*
 * Builds two controls for the composer's settings panel and hands each, with its label and hint,
 * to a caller-supplied ControlRowAdder. Each method returns what the callbacks return, so calls
 * can chain down the panel by feeding the result in as the next y. The nested interfaces define
 * those callbacks.
 */
package com.rennotec.client.screen;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

final class SettingsComposerDetachedControls {
    private SettingsComposerDetachedControls() {
    }

    static int addWaypointName(
            Font font,
            int y,
            int rowH,
            int rowGap,
            boolean specialStylistActive,
            HopliteAppearanceScreen.Kind specialKind,
            Supplier<String> waypointName,
            Consumer<String> setWaypointName,
            ControlRowAdder rowAdder) {
        OffsetEditBox nameBox = new OffsetEditBox(font, 0, 0, 10, rowH, Component.literal("Waypoint Name"), 0)
                .withUiChrome()
                .withCompactChrome();
        nameBox.setMaxLength(64);
        nameBox.setBordered(false);
        nameBox.setHint(Component.literal("Waypoint"));
        nameBox.setValue(waypointName.get());
        // Cursor and highlight at 0 show the start of a long name. The responder is attached after
        // setValue, so loading the current name does not send it back through setWaypointName.
        nameBox.setCursorPosition(0);
        nameBox.setHighlightPos(0);
        nameBox.setResponder(setWaypointName);
        // A hint is produced only for death and supply-drop kinds while the special stylist is
        // active; every other case passes a null hint.
        String s = specialStylistActive
                ? switch (specialKind) {
                    case DEATH -> "Death-only inserts: <status> becomes Latest/Old, <#> becomes the death number.";
                    case SUPPLY_DROP -> "Supply-drop insert: <#> becomes the supply drop number.";
                    default -> null;
                }
                : null;
        String nameHint = s;
        return rowAdder.add(y, rowH, rowGap, "Waypoint Name", nameHint, nameBox);
    }

    static int addDeleteOnArrival(
            int y,
            int rowH,
            int rowGap,
            SectionHeaderAdder sectionHeaderAdder,
            ControlRowAdder rowAdder,
            BooleanSupplier getter,
            Consumer<Boolean> setter) {
        // An 8-pixel gap and a "Properties" header come before the toggle, whose square size is
        // rowH by rowH and which reads and writes through getter and setter.
        y += 8;
        y = sectionHeaderAdder.add(y, "Properties");
        return rowAdder.add(
                y, rowH, rowGap, "Delete on arrival", null,
                new ComposerSquareToggle(0, 0, rowH, rowH, getter, setter));
    }

    /**
     * Implementations return the y at which the next row starts.
     */
    interface ControlRowAdder {
        int add(int y, int rowH, int rowGap, String label, String hint, AbstractWidget widget);
    }

    interface SectionHeaderAdder {
        int add(int y, String title);
    }
}
