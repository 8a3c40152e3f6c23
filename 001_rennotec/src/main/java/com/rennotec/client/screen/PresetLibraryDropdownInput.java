/*
 * Routes pointer clicks while the delete modal's replacement dropdown is open or fading out. While
 * it captures the pointer, every click is consumed. A left click on a visible row picks that
 * replacement, and any click closes the dropdown.
 */
package com.rennotec.client.screen;

final class PresetLibraryDropdownInput {
    private PresetLibraryDropdownInput() {
    }

    static boolean capturesPointer(PresetLibraryScreen screen) {
        return screen != null && PresetLibraryDropdownInput.capturesPointer(screen.deleteModalDropdownOpen, screen.deleteModalDropdownClosedAtMs);
    }

    static boolean capturesPointer(boolean open, long closedAtMs) {
        // A `closedAtMs` of 0 means no closing animation is running; otherwise the dropdown keeps
        // the pointer for the 130 ms fade.
        return open || closedAtMs > 0L && PresetLibraryRenderer.smoothAnimationProgress(closedAtMs, 130L) < 1.0f;
    }

    static boolean click(PresetLibraryScreen screen, double mouseX, double mouseY, int button) {
        if (!PresetLibraryDropdownInput.capturesPointer(screen)) {
            return false;
        }
        if (!screen.deleteModalDropdownOpen) {
            // A click during the fade-out is swallowed so that it cannot reach the controls
            // underneath.
            return true;
        }
        int x = screen.deleteModalX() + 18;
        int y = screen.deleteModalY() + 170 + 46 + 3;
        int width = screen.deleteModalW() - 36;
        int visible = Math.min(4, screen.deleteModalReplacements.size());
        if (button == 0 && screen.deleteModalShowImpact && mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY < y + visible * 46) {
            // Rows are 46 pixels tall and the scroll offset is added first. With a scroll of 0, a
            // click 50 pixels below `y` selects index 1.
            int index = (int)((mouseY - y + screen.deleteModalDropdownScroll) / 46.0);
            if (index >= 0 && index < screen.deleteModalReplacements.size()) {
                screen.deleteModalReplacement = screen.deleteModalReplacements.get(index);
            }
        }
        screen.closeDeleteModalDropdown();
        return true;
    }
}
