/*
 * Turns this mod's client key presses into actions once per tick: opening settings, toggling
 * sneak, cycling a waypoint hide distance, folder navigation, flipping the sign popup option, and
 * clearing unlocked waypoints behind a confirmation popup. Every dependency comes through the
 * Context interface, so the handler itself holds only the hide-cycle index. Each handler drains
 * all queued clicks in a while loop, so several presses within one tick each take effect. When the
 * server blocks the feature, tickBlockedByServer runs instead: it drains the same keys without
 * acting, gives rejection feedback once if any key was pressed, and still runs folder navigation.
 */
package com.rennotec.client;

import com.rennotec.client.compat.ClientMessageCompat;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.screen.ScreenPopupHost;
import com.rennotec.client.screen.SettingsScreen;
import com.rennotec.client.screen.StyledConfirmPopupScreen;
import com.rennotec.protocol.WaypointsFeature;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

@Environment(EnvType.CLIENT)
public final class WaypointKeybindHandler {
    private final Context context;

    /**
     * Position in the hide-distance cycle; handleHideWaypoints advances it, HideWaypointCycle maps
     * it to a threshold, and resetHideCycle sets it back to 0.
     */
    private int hideCycleIndex;

    public WaypointKeybindHandler(Context context) {
        this.context = context;
    }

    /**
     * Handlers run in this fixed order, and each consumes only its own key's clicks.
     */
    public void tick(Minecraft client) {
        handleOpenSettings(client);
        handleToggleSneak(client);
        handleHideWaypoints(client);
        handleFolderNavigation(client);
        handleSignPopupToggle(client);
        handleClearUnlocked(client);
    }

    public void resetHideCycle() {
        hideCycleIndex = 0;
    }

    public void tickBlockedByServer(Minecraft client) {
        ModKeybindings keys = context.keybindings();
        // Results are ORed across all keys so the rejection feedback is shown at most once per
        // tick, however many keys were pressed.
        boolean attempted = false;
        for (KeyMapping key : new KeyMapping[] {
            keys.openWaypointMenu(),
            keys.openWaypointSettings(),
            keys.createWaypoint(),
            keys.toggleSneak(),
            keys.hideWaypoints(),
            keys.clearUnlocked(),
            keys.signGuiPopupToggle()
        }) {
            if (key != null) {
                attempted |= KeybindModifierGuard.drainClicks(key);
            }
        }
        // Preset create keys count as attempts too, and are drained just like the fixed keys.
        for (Map.Entry<String, KeyMapping> entry : keys.presetCreateKeys()) {
            if (entry.getValue() != null) {
                attempted |= KeybindModifierGuard.drainClicks(entry.getValue());
            }
        }
        if (attempted) {
            ServerPolicyFeedback.rejectIfDisabled(client);
        }
        // Folder navigation is not gated here and runs exactly as it does in tick.
        handleFolderNavigation(client);
    }

    /**
     * Lets other code read the threshold for the current cycle position without advancing it.
     */
    public int currentHideThreshold() {
        return HideWaypointCycle.activeThreshold(context.config(), hideCycleIndex);
    }

    private void handleOpenSettings(Minecraft client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().openWaypointSettings())) {
            // A press while player or level is null only shows the join notice; later
            // queued presses are still handled.
            if (client.player == null || client.level == null) {
                showJoinWorldFirst(client);
                continue;
            }
            try {
                Screen parent = ClientScreenCompat.screen(client);
                client.setScreen(new SettingsScreen(parent));
            } catch (Exception e) {
                context.logger().error("Exception opening settings screen", e);
            }
        }
    }

    private void handleToggleSneak(Minecraft client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().toggleSneak())) {
            ToggleSneakService.toggle(client);
        }
        ToggleSneakService.tickKeybindOverrides(client, context.config());
    }

    private void handleHideWaypoints(Minecraft client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().hideWaypoints())) {
            ModConfig config = context.config();
            // The index advances even when gui is null; only the action-bar message is
            // skipped.
            hideCycleIndex = HideWaypointCycle.nextIndex(config, hideCycleIndex);
            if (client.gui == null) {
                continue;
            }
            int threshold = HideWaypointCycle.activeThreshold(config, hideCycleIndex);
            Component message;
            // Threshold meanings as shown to the user: -1 shows all waypoints, 0 hides all, and a
            // positive value limits waypoints to that many blocks.
            if (threshold == -1) {
                message = Component.literal("Showing waypoints");
            } else if (threshold == 0) {
                message = Component.literal("Hiding all waypoints");
            } else {
                message = Component.literal("Showing waypoints within " + threshold + " blocks");
            }
            showActionbarFeedback(client, message);
        }
    }

    private void handleFolderNavigation(Minecraft client) {
        FolderNavigationKeybindService.tick(
            client,
            context.waypointManager(),
            context.navigation(),
            context::saveWaypoints,
            context::notifyNavigationChanged,
            message -> showActionbarFeedback(client, message)
        );
    }

    private void handleSignPopupToggle(Minecraft client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().signGuiPopupToggle())) {
            // While the server disallows sign modifications, presses are consumed and dropped with
            // no feedback, unlike tickBlockedByServer.
            if (!ServerFeaturePolicy.allows(WaypointsFeature.SIGN_MODIFICATIONS)) {
                continue;
            }
            ModConfig config = context.config();
            // A null config skips the press instead of throwing.
            if (config == null) {
                continue;
            }
            // The flipped value is saved straight away, before the action-bar message, so it
            // persists even when gui is null.
            config.signGuiPopup = !config.signGuiPopup;
            context.saveConfig();
            if (client.gui != null) {
                showActionbarFeedback(client, Component.literal("Sign GUI Popup: " + (config.signGuiPopup ? "ON" : "OFF")));
            }
        }
    }

    private void handleClearUnlocked(Minecraft client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().clearUnlocked())) {
            if (client.player == null || client.level == null) {
                showJoinWorldFirst(client);
                continue;
            }
            Screen previous = ClientScreenCompat.screen(client);
            Component title = Component.literal("Clear unlocked waypoints?");
            Component description = Component.literal("This cannot be undone.");
            // The callback runs later, once the user answers, so it fetches the client again with
            // Minecraft.getInstance; only a confirmation clears and saves, and a cancel changes
            // nothing.
            ScreenPopupHost.open(previous, new StyledConfirmPopupScreen(previous, title, description, confirmed -> {
                Minecraft minecraft = Minecraft.getInstance();
                if (confirmed) {
                    context.waypointManager().clearUnlocked();
                    context.saveWaypoints();
                    if (minecraft.gui != null && minecraft.gui.hud.getChat() != null) {
                        ClientMessageCompat.chat(minecraft, Component.literal("rennoTec: Cleared unlocked waypoints."));
                    }
                }
            }));
        }
    }

    /**
     * Styles the message gray and italic; with a player present it goes through the compat
     * overlay, and otherwise it is written to the HUD overlay directly, which needs client.gui to
     * be non-null.
     */
    private static void showActionbarFeedback(Minecraft client, Component message) {
        Component styled = message.copy().withStyle(ChatFormatting.GRAY).withStyle(ChatFormatting.ITALIC);
        if (client.player != null) {
            ClientMessageCompat.overlay(client, styled);
        } else {
            client.gui.hud.setOverlayMessage(styled, false);
        }
    }

    private static void showJoinWorldFirst(Minecraft client) {
        // With no gui or chat yet, the press is consumed silently.
        if (client.gui != null && client.gui.hud.getChat() != null) {
            ClientMessageCompat.chat(client, Component.literal("rennoTec: Join a world first."));
        }
    }

    @Environment(EnvType.CLIENT)
    public interface Context {
        ModKeybindings keybindings();

        ModConfig config();

        WaypointManager waypointManager();

        WaypointMenuNavigation.State navigation();

        void saveConfig();

        void saveWaypoints();

        void notifyNavigationChanged();

        Logger logger();
    }
}
