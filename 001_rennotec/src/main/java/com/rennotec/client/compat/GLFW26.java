package com.rennotec.client.compat;

import org.lwjgl.glfw.GLFW;

/**
 * The GLFW calls the mod makes itself, passed straight to LWJGL. Callers handle a missing GLFW.
 */
public final class GLFW26 {
    private GLFW26() {
    }

    public static int glfwGetKey(long window, int key) {
        return GLFW.glfwGetKey(window, key);
    }

    public static int glfwGetMouseButton(long window, int button) {
        return GLFW.glfwGetMouseButton(window, button);
    }

    public static int glfwGetPlatform() {
        return GLFW.glfwGetPlatform();
    }

    public static long glfwCreateStandardCursor(int shape) {
        return GLFW.glfwCreateStandardCursor(shape);
    }

    public static void glfwSetCursor(long window, long cursor) {
        GLFW.glfwSetCursor(window, cursor);
    }
}
