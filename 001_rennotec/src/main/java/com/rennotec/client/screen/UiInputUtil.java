/*
 * Each check polls InputConstants.isKeyDown for a pair of key codes and returns true if either one
 * is held. Nothing is cached, so every call reads the current keyboard state.
 */
package com.rennotec.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

final class UiInputUtil {

    private UiInputUtil() {}

    // Left/right modifier key codes are checked together.
    static boolean isShiftDown() {
        return InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
    }

    static boolean isCtrlDown() {
        return InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228);
    }

    static boolean isAltDown() {
        return InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230);
    }
}
