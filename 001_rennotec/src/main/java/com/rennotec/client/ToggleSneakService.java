/*
 * Holds a client-side toggle-sneak state and its related options, all gated by the server's
 * SNEAK_MODIFICATIONS feature; when that feature is not allowed, toggle and tickKeybindOverrides
 * call forceDisable instead. toggle flips the state and clears the vanilla sneak key when turning
 * on. tickKeybindOverrides watches the physical sneak key and, with overrides on, turns the toggle
 * off after a press followed by a release. A per-thread depth counter brackets code during which
 * interactions are suppressed, and renderIndicator draws a status line on the HUD.
 */
package com.rennotec.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.GLFW26;
import com.rennotec.protocol.WaypointsFeature;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;

public final class ToggleSneakService {
    /**
     * A nesting depth rather than a flag, so suppression ends only when the outermost push is
     * popped. It is per thread, so a push on one thread is not seen on another.
     */
    private static final ThreadLocal<Integer> INTERACTION_SUPPRESS_DEPTH = ThreadLocal.withInitial(() -> 0);

    private static volatile boolean enabled;
    /**
     * Physical sneak key state from the previous tick, used to detect press and release edges.
     */
    private static boolean normalKeyWasDown;
    /**
     * Set by a fresh press while the toggle is on; the next release then turns the toggle off. A
     * key already held when the toggle turned on does not arm it, so releasing that key does not
     * cancel the toggle.
     */
    private static boolean cancelArmed;

    private ToggleSneakService() {
    }

    public static boolean isEnabled() {
        // The raw flag can stay set after server policy stops allowing the feature; this method
        // reports false in that case.
        return enabled && ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS);
    }

    public static boolean staySneakedInContainersEnabled(ModConfig config) {
        return ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS)
            && config != null
            && Boolean.TRUE.equals(config.toggleSneakStaySneakedInContainers);
    }

    public static boolean betterInteractionsEnabled(ModConfig config) {
        return ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS)
            && config != null
            && Boolean.TRUE.equals(config.toggleSneakBetterInteractions);
    }

    public static boolean keybindOverridesEnabled(ModConfig config) {
        return ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS)
            && config != null
            && config.sneakKeybindOverrides;
    }

    public static void toggle(Minecraft client) {
        if (!ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS)) {
            forceDisable(client);
            return;
        }

        boolean next = !enabled;
        // Turning on clears the vanilla sneak key's down state; turning off leaves it as it is.
        if (next && client != null && client.options != null && client.options.keyShift != null) {
            client.options.keyShift.setDown(false);
        }
        enabled = next;
    }

    public static void tickKeybindOverrides(Minecraft client, ModConfig config) {
        if (!ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS)) {
            forceDisable(client);
            return;
        }

        boolean overridesEnabled = config != null && config.sneakKeybindOverrides;
        boolean physicalSneakDown = isPhysicalSneakKeyDown(client);

        // While any screen is open, only the edge state is resynced, so a key pressed inside a
        // menu is not read as a fresh press after the menu closes.
        if (client != null && ClientScreenCompat.screen(client) != null) {
            cancelArmed = false;
            normalKeyWasDown = physicalSneakDown;
            return;
        }

        if (!overridesEnabled || !enabled) {
            cancelArmed = false;
            normalKeyWasDown = physicalSneakDown;
            return;
        }

        // Example with overrides on and the toggle on: key up on tick 1, key down on tick 2 arms
        // the cancel, and key up on tick 3 turns the toggle off and releases keyShift.
        if (!normalKeyWasDown && physicalSneakDown) {
            cancelArmed = true;
        }
        if (normalKeyWasDown && !physicalSneakDown && cancelArmed) {
            enabled = false;
            cancelArmed = false;
            if (client != null && client.options != null && client.options.keyShift != null) {
                client.options.keyShift.setDown(false);
            }
        }
        normalKeyWasDown = physicalSneakDown;
    }

    public static void renderIndicator(GuiGraphics graphics, ModConfig config) {
        if (graphics == null || !isEnabled()) {
            return;
        }

        // A null config or null mode falls back to OFF, so nothing is drawn.
        ModConfig.ToggleSneakIndicatorMode mode = config != null && config.toggleSneakIndicatorMode != null
            ? config.toggleSneakIndicatorMode
            : ModConfig.ToggleSneakIndicatorMode.OFF;
        if (config == null || mode == ModConfig.ToggleSneakIndicatorMode.OFF) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.font == null) {
            return;
        }
        if (mode == ModConfig.ToggleSneakIndicatorMode.WHEN_CRAWLING && !isVisuallyCrawling(client.player)) {
            return;
        }

        // Centred horizontally on the text width and placed 59 GUI-scaled pixels above the bottom
        // edge.
        int x = (client.getWindow().getGuiScaledWidth() - client.font.width("Toggle Sneak Enabled")) / 2;
        int y = client.getWindow().getGuiScaledHeight() - 59;
        Component text = Component.literal("Toggle Sneak Enabled").withStyle(ChatFormatting.GRAY);
        graphics.drawString(client.font, text, x, y, 0xFF9A9A9A, false);
    }

    public static boolean interactionSuppressed() {
        Integer depth = INTERACTION_SUPPRESS_DEPTH.get();
        return depth != null && depth > 0;
    }

    /**
     * Active only when the toggle is on, better interactions are enabled, keybind overrides are
     * off, no screen is open and the sneak key is physically held.
     */
    public static boolean vanillaSneakInteractionOverrideActive(Minecraft client, ModConfig config) {
        return enabled
            && betterInteractionsEnabled(config)
            && config != null
            && !config.sneakKeybindOverrides
            && client != null
            && ClientScreenCompat.screen(client) == null
            && isPhysicalSneakKeyDown(client);
    }

    public static void pushInteractionSuppression() {
        INTERACTION_SUPPRESS_DEPTH.set(INTERACTION_SUPPRESS_DEPTH.get() + 1);
    }

    public static void popInteractionSuppression() {
        int depth = INTERACTION_SUPPRESS_DEPTH.get();
        // Clamped at zero, so an unmatched pop cannot drive the depth negative.
        INTERACTION_SUPPRESS_DEPTH.set(Math.max(0, depth - 1));
    }

    public static void forceDisable(Minecraft client) {
        enabled = false;
        cancelArmed = false;
        normalKeyWasDown = false;
        // remove() resets only the calling thread's depth; other threads keep their counts.
        INTERACTION_SUPPRESS_DEPTH.remove();
        if (client != null && client.options != null && client.options.keyShift != null) {
            client.options.keyShift.setDown(false);
        }
    }

    private static boolean isPhysicalSneakKeyDown(Minecraft client) {
        if (client == null || client.options == null || client.options.keyShift == null || client.getWindow() == null) {
            return false;
        }
        try {
            InputConstants.Key key = KeyInputService.currentKey(client.options.keyShift);
            if (key == null) {
                return false;
            }
            // A mouse-bound sneak key reads the GLFW button state for the window. Keyboard keys go
            // through InputConstants, and key codes of zero or below count as up.
            if (key.getType() == InputConstants.Type.MOUSE) {
                int button = key.getValue();
                return button >= 0 && GLFW26.glfwGetMouseButton(client.getWindow().handle(), button) == GLFW.GLFW_PRESS;
            }
            return key.getValue() > 0 && InputConstants.isKeyDown(key.getValue());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Crawling is taken to be the SWIMMING pose while on the ground and out of water.
     */
    private static boolean isVisuallyCrawling(Player player) {
        try {
            return player != null
                && player.getPose() == Pose.SWIMMING
                && player.onGround()
                && !player.isInWater();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
