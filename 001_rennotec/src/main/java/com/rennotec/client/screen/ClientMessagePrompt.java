/*
 * Shows one queued client message as a popup while the player is on the title, multiplayer or
 * world-selection screen and no level is loaded. Each tick advances the service's menu stream,
 * then looks for a message at most once per second. The screen current after opening is remembered
 * so no second popup appears until that screen changes or the popup's close callback clears it.
 * reset clears both fields so the next tick may look immediately.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsMod;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.sharing.ClientMessage;
import com.rennotec.client.sharing.ClientMessageService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

@Environment(EnvType.CLIENT)
public final class ClientMessagePrompt {
    private static final long RETRY_MS = 1000L;

    private static long nextAttemptAt;
    private static Screen openedHost;

    private ClientMessagePrompt() {
    }

    /** Presents at most one message at a time while the player browses outside a world. */
    public static void tick(Minecraft client) {
        if (client == null) return;
        ClientMessageService service = ClientMessageService.get();
        service.tickMenuStream(client);
        // While level is set, tracking is dropped and no message is shown.
        if (client.level != null) {
            openedHost = null;
            return;
        }
        Screen parent = ClientScreenCompat.screen(client);
        // Any change of screen drops tracking, so a later check can run.
        if (openedHost != null) {
            if (parent == openedHost) return; // still open
            openedHost = null;
        }

        long now = System.currentTimeMillis();
        if (now < nextAttemptAt) return;
        // The retry time is set before the screen check, so ticks on other screens also wait a
        // full second.
        nextAttemptAt = now + RETRY_MS;

        if (!betweenSessions(parent)) return;
        ClientMessage message = service.next();
        if (message == null) return;

        WaypointsMod.LOGGER.info("rennoTec showing message {} over {}",
                message.id(), ((Object) parent).getClass().getSimpleName());
        ScreenPopupHost.open(parent, new ClientMessageScreen(parent, message, () -> openedHost = null));
        // This is read after opening, so it holds whichever screen is current once the popup is
        // shown, not parent.
        openedHost = ClientScreenCompat.screen(client);
    }

    private static boolean betweenSessions(Screen screen) {
        return (Object) screen instanceof TitleScreen
                || (Object) screen instanceof JoinMultiplayerScreen
                || (Object) screen instanceof SelectWorldScreen;
    }

    public static void reset() {
        openedHost = null;
        nextAttemptAt = 0L;
    }
}
