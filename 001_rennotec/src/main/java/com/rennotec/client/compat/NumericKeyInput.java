package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class NumericKeyInput {
    private NumericKeyInput() {}

    /**
     * Key codes are SDL's: 1 to 9 are 30 to 38 and 0 follows at 39; keypad 1 to 9 are 89 to 97
     * and keypad 0 follows at 98. Example: 98 (keypad 0) gives "0". Any key that is not a digit,
     * period, decimal, minus or subtract returns null.
     */
    public static String text(int keyCode) {
        if (keyCode >= 30 && keyCode <= 39) {
            return Integer.toString((keyCode - 29) % 10);
        }
        if (keyCode >= 89 && keyCode <= 98) {
            return Integer.toString((keyCode - 88) % 10);
        }
        if (keyCode == 55 || keyCode == 99) {
            return ".";
        }
        if (keyCode == 45 || keyCode == 86) {
            return "-";
        }
        return null;
    }
}
