package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class NumericKeyInput {
    private NumericKeyInput() {}

    /**
     * Relies on the digit key codes being consecutive. Example: GLFW_KEY_KP_7 minus GLFW_KEY_KP_0
     * gives "7". Any key that is not a digit, period, decimal, minus or subtract returns null.
     */
    public static String text(int keyCode) {
        if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) {
            return Integer.toString(keyCode - GLFW.GLFW_KEY_0);
        }
        if (keyCode >= GLFW.GLFW_KEY_KP_0 && keyCode <= GLFW.GLFW_KEY_KP_9) {
            return Integer.toString(keyCode - GLFW.GLFW_KEY_KP_0);
        }
        if (keyCode == GLFW.GLFW_KEY_PERIOD || keyCode == GLFW.GLFW_KEY_KP_DECIMAL) {
            return ".";
        }
        if (keyCode == GLFW.GLFW_KEY_MINUS || keyCode == GLFW.GLFW_KEY_KP_SUBTRACT) {
            return "-";
        }
        return null;
    }
}
