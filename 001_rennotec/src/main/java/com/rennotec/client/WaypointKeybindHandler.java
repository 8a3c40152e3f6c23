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
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.slf4j.Logger;

@Environment(EnvType.CLIENT)
public final class WaypointKeybindHandler {
    private final Context context;

    private int hideCycleIndex;

    public WaypointKeybindHandler(Context context) {
        this.context = context;
    }

    /**
     * Handlers run in this fixed order every tick. Each one drains its own queued presses, so
     * every press is acted on once.
     */
    public void tick(class_310 client) {
        handleOpenSettings(client);
        handleToggleSneak(client);
        handleHideWaypoints(client);
        handleFolderNavigation(client);
        handleSignPopupToggle(client);
        handleClearUnlocked(client);
    }

    /**
     * Puts the hide cycle back at its first step; currentHideThreshold reflects this at once.
     */
    public void resetHideCycle() {
        hideCycleIndex = 0;
    }

    /**
     * Drains every mod key, each preset-create key included, without acting on the press, so
     * queued clicks are discarded rather than kept.
     */
    public void tickBlockedByServer(class_310 client) {
        ModKeybindings keys = context.keybindings();
        boolean attempted = false;
        for (class_304 key : new class_304[] {
            keys.openWaypointMenu(),
            keys.openWaypointSettings(),
            keys.createWaypoint(),
            keys.toggleSneak(),
            keys.hideWaypoints(),
            keys.clearUnlocked(),
            keys.signGuiPopupToggle()
        }) {
            if (key != null) {
                // |= still calls drainClicks after attempted becomes true, so every key is
                // drained, not just the keys up to the first press.
                attempted |= KeybindModifierGuard.drainClicks(key);
            }
        }
        for (Map.Entry<String, class_304> entry : keys.presetCreateKeys()) {
            if (entry.getValue() != null) {
                attempted |= KeybindModifierGuard.drainClicks(entry.getValue());
            }
        }
        // Feedback is requested only when at least one press was drained; an idle tick stays
        // silent.
        if (attempted) {
            ServerPolicyFeedback.rejectIfDisabled(client);
        }
        // Folder navigation keeps running in this state too.
        handleFolderNavigation(client);
    }

    public int currentHideThreshold() {
        return HideWaypointCycle.activeThreshold(context.config(), hideCycleIndex);
    }

    private void handleOpenSettings(class_310 client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().openWaypointSettings())) {
            // A press while field_1724 or field_1687 is null only shows the join notice; later
            // queued presses are still handled.
            if (client.field_1724 == null || client.field_1687 == null) {
                showJoinWorldFirst(client);
                continue;
            }
            try {
                class_437 parent = ClientScreenCompat.screen(client);
                client.method_1507(new SettingsScreen(parent));
            } catch (Exception e) {
                context.logger().error("Exception opening settings screen", e);
            }
        }
    }

    private void handleToggleSneak(class_310 client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().toggleSneak())) {
            ToggleSneakService.toggle(client);
        }
        // Runs every tick, not only when a press was consumed.
        ToggleSneakService.tickKeybindOverrides(client, context.config());
    }

    private void handleHideWaypoints(class_310 client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().hideWaypoints())) {
            ModConfig config = context.config();
            // The index advances even when field_1705 is null; only the action-bar message is
            // skipped.
            hideCycleIndex = HideWaypointCycle.nextIndex(config, hideCycleIndex);
            if (client.field_1705 == null) {
                continue;
            }
            int threshold = HideWaypointCycle.activeThreshold(config, hideCycleIndex);
            class_2561 message;
            // -1 means no limit, 0 hides everything, and a positive value is a block radius, e.g.
            // 64 gives "within 64 blocks".
            if (threshold == -1) {
                message = class_2561.method_43470("Showing waypoints");
            } else if (threshold == 0) {
                message = class_2561.method_43470("Hiding all waypoints");
            } else {
                message = class_2561.method_43470("Showing waypoints within " + threshold + " blocks");
            }
            showActionbarFeedback(client, message);
        }
    }

    private void handleFolderNavigation(class_310 client) {
        FolderNavigationKeybindService.tick(
            client,
            context.waypointManager(),
            context.navigation(),
            context::saveWaypoints,
            context::notifyNavigationChanged,
            message -> showActionbarFeedback(client, message)
        );
    }

    private void handleSignPopupToggle(class_310 client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().signGuiPopupToggle())) {
            // The press is still consumed when the feature is not allowed, so it is dropped rather
            // than left queued.
            if (!ServerFeaturePolicy.allows(WaypointsFeature.SIGN_MODIFICATIONS)) {
                continue;
            }
            ModConfig config = context.config();
            if (config == null) {
                continue;
            }
            // Saved right after the flip so the new state persists.
            config.signGuiPopup = !config.signGuiPopup;
            context.saveConfig();
            if (client.field_1705 != null) {
                showActionbarFeedback(client, class_2561.method_43470("Sign GUI Popup: " + (config.signGuiPopup ? "ON" : "OFF")));
            }
        }
    }

    private void handleClearUnlocked(class_310 client) {
        while (KeybindModifierGuard.consumeClick(context.keybindings().clearUnlocked())) {
            if (client.field_1724 == null || client.field_1687 == null) {
                showJoinWorldFirst(client);
                continue;
            }
            class_437 previous = ClientScreenCompat.screen(client);
            class_2561 title = class_2561.method_43470("Clear unlocked waypoints?");
            class_2561 description = class_2561.method_43470("This cannot be undone.");
            // Nothing is cleared until the popup reports confirmation; a cancel leaves the
            // waypoints untouched.
            ScreenPopupHost.open(previous, new StyledConfirmPopupScreen(previous, title, description, confirmed -> {
                class_310 minecraft = class_310.method_1551();
                if (confirmed) {
                    context.waypointManager().clearUnlocked();
                    // The save follows the clear so the removal is written out; the chat notice is
                    // optional.
                    context.saveWaypoints();
                    if (minecraft.field_1705 != null && minecraft.field_1705.method_1743() != null) {
                        ClientMessageCompat.chat(minecraft, class_2561.method_43470("rennoTec: Cleared unlocked waypoints."));
                    }
                }
            }));
        }
    }

    private static void showActionbarFeedback(class_310 client, class_2561 message) {
        class_2561 styled = message.method_27661().method_27692(class_124.field_1080).method_27692(class_124.field_1056);
        if (client.field_1724 != null) {
            ClientMessageCompat.overlay(client, styled);
        } else {
            client.field_1705.method_1758(styled, false);
        }
    }

    private static void showJoinWorldFirst(class_310 client) {
        if (client.field_1705 != null && client.field_1705.method_1743() != null) {
            ClientMessageCompat.chat(client, class_2561.method_43470("rennoTec: Join a world first."));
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
