/*
 * Hit-tests clicks inside the create, duplicate, delete and import modals of the preset library
 * screen and calls the matching screen actions. Each handler rebuilds its button rectangles from
 * the modal's current position and size using fixed pixel offsets. The close icon is tested first,
 * then that modal's controls. Every handler returns true on every path, so while a modal is open
 * each click is consumed, even a right click or one that hits nothing.
 */
package com.rennotec.client.screen;

import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelPresetStore;

/**
 * Modal click handling for {@link PresetLibraryScreen}.
 */
final class PresetLibraryModalClickHandler {

    private PresetLibraryModalClickHandler() {
    }

    /**
     * The close hit box spans closeX-8 to closeX+18. With x=100 and modalW=300, closeX=373, so it
     * catches mouseX 365..391 and mouseY y+8..y+34.
     */
    static boolean handleCreateModalClick(PresetLibraryScreen screen, double mouseX, double mouseY, int button) {
        if (button != 0 || !screen.createModalOpen) {
            return true;
        }
        int modalW = screen.createModalW();
        int modalH = screen.createModalH();
        int x = screen.createModalX();
        int y = screen.createModalY();
        int closeX = x + modalW - 27;
        int closeY = y + 16;
        if (mouseX >= closeX - 8 && mouseX <= closeX + 18 && mouseY >= closeY - 8 && mouseY <= closeY + 18) {
            screen.cancelCreateFlow();
            return true;
        }

        // Buttons are right-aligned with a 24-pixel margin. With x=100 and modalW=300, Create
        // spans 296..376 and Cancel 208..288, with an 8-pixel gap between them.
        int buttonY = y + modalH - 34;
        int createW = 80;
        int cancelW = 80;
        int gap = 8;
        int createX = x + modalW - 24 - createW;
        int cancelX = createX - gap - cancelW;
        if (mouseY >= buttonY && mouseY <= buttonY + 22) {
            if (mouseX >= cancelX && mouseX <= cancelX + cancelW) {
                screen.cancelCreateFlow();
                return true;
            }
            if (mouseX >= createX && mouseX <= createX + createW) {
                screen.confirmCreatePreset();
                return true;
            }
        }
        // Any other click unfocuses the name box and clears the screen's focus if the box held it,
        // so typed keys stop reaching the field.
        if (screen.createNameBox != null && screen.createNameBox.isFocused()) {
            screen.createNameBox.setFocused(false);
            if (screen.getFocused() == screen.createNameBox) {
                screen.setFocused(null);
            }
        }
        // Clicking a built-in template selects it, resets the user-modified flag and replaces the
        // name draft with that template's suggested name.
        BuiltInPresets.Definition clicked = screen.builtInAt(mouseX, mouseY);
        if (clicked != null) {
            screen.selectedBuiltIn = clicked;
            screen.presetNameUserModified = false;
            screen.setCreateNameDraft(LabelPresetStore.suggestedNameForBuiltIn(clicked.builtInId()));
        }
        return true;
    }

    /**
     * Has the same close box as the create modal. Copy and Cancel are 82 wide and 24 tall at
     * modalH-36. A click that misses them only drops focus from the name box.
     */
    static boolean handleDuplicateModalClick(PresetLibraryScreen screen, double mouseX, double mouseY, int button) {
        if (button != 0 || screen.duplicateModalPreset == null) {
            return true;
        }
        int modalW = screen.duplicateModalW();
        int modalH = screen.duplicateModalH();
        int x = screen.duplicateModalX();
        int y = screen.duplicateModalY();
        int closeX = x + modalW - 27;
        int closeY = y + 16;
        if (mouseX >= closeX - 8 && mouseX <= closeX + 18 && mouseY >= closeY - 8 && mouseY <= closeY + 18) {
            screen.closeDuplicateModal();
            return true;
        }

        int buttonY = y + modalH - 36;
        int copyW = 82;
        int cancelW = 82;
        int gap = 8;
        int copyX = x + modalW - 24 - copyW;
        int cancelX = copyX - gap - cancelW;
        if (mouseY >= buttonY && mouseY <= buttonY + 24) {
            if (mouseX >= cancelX && mouseX <= cancelX + cancelW) {
                screen.closeDuplicateModal();
                return true;
            }
            if (mouseX >= copyX && mouseX <= copyX + copyW) {
                screen.confirmDuplicatePreset();
                return true;
            }
        }
        if (screen.duplicateNameBox != null && screen.duplicateNameBox.isFocused()) {
            screen.duplicateNameBox.setFocused(false);
            if (screen.getFocused() == screen.duplicateNameBox) {
                screen.setFocused(null);
            }
        }
        return true;
    }

    /**
     * Checks in order: the close box, the open replacement menu, the dropdown header, then the
     * bottom buttons. The menu is tested before anything under it so that a click on a menu row
     * goes to the menu.
     */
    static boolean handleDeleteModalClick(PresetLibraryScreen screen, double mouseX, double mouseY, int button) {
        if (button != 0 || screen.deleteModalPreset == null) {
            return true;
        }
        int modalW = screen.deleteModalW();
        int modalH = screen.deleteModalH();
        int x = screen.deleteModalX();
        int y = screen.deleteModalY();
        int closeX = x + modalW - 27;
        int closeY = y + 16;
        if (mouseX >= closeX - 8 && mouseX <= closeX + 18 && mouseY >= closeY - 8 && mouseY <= closeY + 18) {
            screen.closeDeleteModal();
            return true;
        }

        int dropdownX = x + 18;
        int dropdownY = y + 170;
        int dropdownW = modalW - 36;
        int dropdownH = 46;
        // The dropdown responds only while the impact section is shown and at least one
        // replacement exists.
        boolean dropdownActive = screen.deleteModalShowImpact && !screen.deleteModalReplacements.isEmpty();
        if (screen.deleteModalDropdownOpen && dropdownActive) {
            int rowH = 46;
            // The menu shows at most 4 rows of 46 pixels, starting 3 pixels below the header. With
            // menuY=y+219, a click at menuY+100 with scroll 20 gives (100+20)/46=2, the third
            // replacement.
            int visible = Math.min(4, screen.deleteModalReplacements.size());
            int menuY = dropdownY + dropdownH + 3;
            if (mouseX >= dropdownX && mouseX <= dropdownX + dropdownW && mouseY >= menuY && mouseY <= menuY + visible * rowH) {
                int idx = (int) ((mouseY - menuY + screen.deleteModalDropdownScroll) / rowH);
                // An index outside the list selects nothing, but the menu still closes.
                if (idx >= 0 && idx < screen.deleteModalReplacements.size()) {
                    screen.deleteModalReplacement = screen.deleteModalReplacements.get(idx);
                }
                screen.closeDeleteModalDropdown();
                return true;
            }
        }
        if (dropdownActive && mouseX >= dropdownX && mouseX <= dropdownX + dropdownW
                && mouseY >= dropdownY && mouseY <= dropdownY + dropdownH) {
            // The header toggles the menu. Opening it resets the scroll to the top, stamps the
            // open time and zeroes the close time.
            if (screen.deleteModalDropdownOpen) {
                screen.closeDeleteModalDropdown();
            } else {
                screen.deleteModalDropdownOpen = true;
                screen.deleteModalDropdownOpenedAtMs = System.currentTimeMillis();
                screen.deleteModalDropdownClosedAtMs = 0L;
                screen.deleteModalDropdownScroll = 0.0D;
            }
            return true;
        }
        // Any other click closes the dropdown before the buttons are tested, so a button click
        // with the menu open closes the menu and also acts.
        screen.closeDeleteModalDropdown();

        // Delete is left-aligned, 146 wide from x+18. Cancel is right-aligned, 102 wide with an
        // 18-pixel margin. Both are 28 tall at modalH-42.
        int buttonY = y + modalH - 42;
        int deleteX = x + 18;
        int deleteW = 146;
        int cancelW = 102;
        int cancelX = x + modalW - 18 - cancelW;
        if (mouseY >= buttonY && mouseY <= buttonY + 28) {
            if (mouseX >= deleteX && mouseX <= deleteX + deleteW) {
                screen.confirmDeleteModal();
                return true;
            }
            if (mouseX >= cancelX && mouseX <= cancelX + cancelW) {
                screen.closeDeleteModal();
                return true;
            }
        }
        return true;
    }

    /**
     * The drop zone is at least 118 tall, and the Open button is centred 22 pixels above its
     * bottom. With y=50 and modalH=260: dropY=96, dropH=164, openY=216. Open starts the background
     * file dialog.
     */
    static boolean handleImportModalClick(PresetLibraryScreen screen, double mouseX, double mouseY, int button) {
        if (button != 0 || !screen.importModalOpen) {
            return true;
        }
        int modalW = screen.importModalW();
        int modalH = screen.importModalH();
        int x = screen.importModalX();
        int y = screen.importModalY();
        int closeX = x + modalW - 27;
        int closeY = y + 16;
        if (mouseX >= closeX - 8 && mouseX <= closeX + 18 && mouseY >= closeY - 8 && mouseY <= closeY + 18) {
            screen.closeImportModal();
            return true;
        }

        int dropY = y + 46;
        int dropH = Math.max(118, modalH - 96);
        int openW = 118;
        int openH = 22;
        int openX = x + modalW / 2 - openW / 2;
        int openY = dropY + dropH - openH - 22;
        if (mouseX >= openX && mouseX <= openX + openW && mouseY >= openY && mouseY <= openY + openH) {
            PresetLibraryImportExport.browseImportPreset(screen);
            return true;
        }
        // Cancel sits in the bottom-right corner, 82 by 24, 18 pixels in from the right edge.
        int cancelW = 82;
        int cancelH = 24;
        int cancelX = x + modalW - 18 - cancelW;
        int cancelY = y + modalH - 34;
        if (mouseX >= cancelX && mouseX <= cancelX + cancelW && mouseY >= cancelY && mouseY <= cancelY + cancelH) {
            screen.closeImportModal();
            return true;
        }
        return true;
    }
}
