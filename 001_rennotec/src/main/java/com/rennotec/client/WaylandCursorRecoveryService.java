/*
 * On a Linux Wayland session, re-grabs the mouse one tick after schedule is called, provided no
 * screen is open and a player and level exist. schedule sets a tick countdown, and tick counts it
 * down and grabs when it reaches zero. If the regrab conditions fail on any tick, the countdown is
 * dropped.
 */
package com.rennotec.client;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.GLFW26;

import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WaylandCursorRecoveryService {
    private static final Logger LOGGER = LoggerFactory.getLogger("rennoTec");

    /**
     * Ticks left before the grab, where 0 means nothing is pending. It is a plain static read and
     * written by both schedule and tick.
     */
    private static int pendingRegrabTicks = 0;

    private WaylandCursorRecoveryService() {
    }

    public static void schedule(Minecraft client) {
        if (client == null || !isLinuxWaylandSession()) {
            return;
        }
        // Re-grab on the next tick rather than immediately.
        pendingRegrabTicks = Math.max(pendingRegrabTicks, 1);
    }

    public static void tick(Minecraft client) {
        if (pendingRegrabTicks <= 0) {
            return;
        }
        // With a screen open or no world loaded, the pending grab is cancelled rather than
        // postponed.
        if (!canRegrab(client)) {
            pendingRegrabTicks = 0;
            return;
        }

        pendingRegrabTicks -= 1;
        if (pendingRegrabTicks > 0) {
            return;
        }

        // A failed grab is logged and not retried.
        try {
            client.mouseHandler.grabMouse();
        } catch (Throwable error) {
            LOGGER.warn("Failed to re-grab mouse after closing rennoTec screen", error);
        }
    }

    private static boolean canRegrab(Minecraft client) {
        return client != null
            && isLinuxWaylandSession()
            && ClientScreenCompat.screen(client) == null
            && client.player != null
            && client.level != null;
    }

    /**
     * Asks GLFW for the platform and, if that call throws, falls back to the XDG_SESSION_TYPE and
     * WAYLAND_DISPLAY environment variables. OS names without "linux" return false before either
     * check.
     */
    static boolean isLinuxWaylandSession() {
        String osName = System.getProperty("os.name", "");
        if (osName == null || !osName.toLowerCase(Locale.ROOT).contains("linux")) {
            return false;
        }
        try {
            return GLFW26.glfwGetPlatform() == GLFW.GLFW_PLATFORM_WAYLAND;
        } catch (Throwable ignored) {
            String sessionType = System.getenv("XDG_SESSION_TYPE");
            String waylandDisplay = System.getenv("WAYLAND_DISPLAY");
            return (sessionType != null && sessionType.equalsIgnoreCase("wayland"))
                || (waylandDisplay != null && !waylandDisplay.isBlank());
        }
    }
}
