package com.rennotec.client.screen;

import com.rennotec.WaypointsMod;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.sharing.ClientMessage;
import com.rennotec.client.sharing.ClientMessageService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;

@Environment(EnvType.CLIENT)
public final class ClientMessagePrompt {
    private static final long RETRY_MS = 1000L;

    /**
     * Static state shared by every call; reset() returns it to its initial values.
     */
    private static long nextAttemptAt;
    private static class_437 openedHost;

    private ClientMessagePrompt() {
    }

    /** Presents at most one message at a time while the player browses outside a world. */
    public static void tick(class_310 client) {
        if (client == null) return;
        ClientMessageService service = ClientMessageService.get();
        // The menu stream is ticked on every call, before the in-world and throttle checks.
        service.tickMenuStream(client);
        // While field_1687 is set, tracking is dropped and no message is shown.
        if (client.field_1687 != null) {
            openedHost = null;
            return;
        }
        class_437 parent = ClientScreenCompat.screen(client);
        // Nothing new opens while the screen we opened is current; once the screen changes,
        // tracking clears.
        if (openedHost != null) {
            if (parent == openedHost) return; // still open
            openedHost = null;
        }

        long now = System.currentTimeMillis();
        if (now < nextAttemptAt) return;
        // The time is advanced before the checks, so there is at most one attempt per second even
        // when nothing is shown.
        nextAttemptAt = now + RETRY_MS;

        if (!betweenSessions(parent)) return;
        ClientMessage message = service.next();
        if (message == null) return;

        WaypointsMod.LOGGER.info("rennoTec showing message {} over {}",
                message.id(), ((Object) parent).getClass().getSimpleName());
        ScreenPopupHost.open(parent, new ClientMessageScreen(parent, message, () -> openedHost = null));
        // Read after open, since open may change the current screen; the close callback also
        // clears it.
        openedHost = ClientScreenCompat.screen(client);
    }

    private static boolean betweenSessions(class_437 screen) {
        return (Object) screen instanceof class_442
                || (Object) screen instanceof class_500
                || (Object) screen instanceof class_526;
    }

    public static void reset() {
        openedHost = null;
        nextAttemptAt = 0L;
    }
}
