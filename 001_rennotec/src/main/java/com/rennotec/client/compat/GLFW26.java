package com.rennotec.client.compat;

import org.lwjgl.glfw.GLFW;

/**
 * GLFW window queries for the few places that read the window directly. Where GLFW cannot be
 * used (no native library, or a window system without it), key and button queries answer
 * released (0), cursor creation answers the 0 handle, the platform query throws (its caller then
 * reads the session from the environment) and the other calls do nothing.
 */
public final class GLFW26 {
    private static volatile boolean unavailable;

    private GLFW26() {
    }

    public static int glfwGetKey(long window, int key) {
        if (unavailable) return 0;
        try {
            return GLFW.glfwGetKey(window, key);
        } catch (LinkageError e) {
            unavailable = true;
            return 0;
        }
    }

    public static int glfwGetMouseButton(long window, int button) {
        if (unavailable) return 0;
        try {
            return GLFW.glfwGetMouseButton(window, button);
        } catch (LinkageError e) {
            unavailable = true;
            return 0;
        }
    }

    public static int glfwGetPlatform() {
        return GLFW.glfwGetPlatform();
    }

    public static long glfwCreateStandardCursor(int shape) {
        if (unavailable) return 0L;
        try {
            return GLFW.glfwCreateStandardCursor(shape);
        } catch (LinkageError e) {
            unavailable = true;
            return 0L;
        }
    }

    public static void glfwSetCursor(long window, long cursor) {
        if (unavailable || window == 0L) return;
        try {
            GLFW.glfwSetCursor(window, cursor);
        } catch (LinkageError e) {
            unavailable = true;
        }
    }
}
