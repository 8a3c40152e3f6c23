/*
 * Runs at most one celebration at a time through a static field: start replaces any current one,
 * and render, called with the screen being drawn, advances the clock and draws over the
 * destination screen. The overlay is dropped once the client shows a different screen or the
 * 7.4-second clock finishes. draw shows a dimmed background effect first, then moves a message
 * card and the player's face from mid-screen toward the top as the timing values change.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Client singleton that plays one membership celebration over a destination screen. */
final class MembershipCelebrationOverlay {
    private static MembershipCelebrationOverlay active;

    private final Screen destination;
    private final int variant;
    private final String title = MembershipCelebrationCopy.chooseTitle();
    private final MembershipCelebrationClock clock = new MembershipCelebrationClock(7.4d);

    private MembershipCelebrationOverlay(Screen destination) {
        this.destination = destination;
        this.variant = ThreadLocalRandom.current().nextInt(6);
        this.clock.start();
    }

    static void start(Screen destination) {
        active = destination == null ? null : new MembershipCelebrationOverlay(destination);
    }

    static void render(Screen screen, GuiGraphics graphics) {
        if (active == null) return;
        Minecraft client = Minecraft.getInstance();
        // Leaving the destination screen ends the celebration for good; drawing some other screen
        // while the destination is still current only skips this call.
        if (ClientScreenCompat.screen(client) != active.destination) {
            active = null;
            return;
        }
        if (screen != active.destination) return;
        active.clock.advance(System.nanoTime(), client.isWindowActive());
        if (active.clock.finished()) {
            active = null;
            return;
        }
        active.draw(client, graphics);
    }

    private void draw(Minecraft client, GuiGraphics g) {
        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        int cx = width / 2;
        int cy = height / 2 - 12;
        double seconds = clock.seconds();
        double dock = MembershipCelebrationTiming.dock(seconds);
        double alpha = MembershipCelebrationTiming.messageAlpha(seconds);

        if (seconds < 3.6) {
            g.fill(0, 0, width, height, MembershipCelebrationRenderer.color(0x090D17, MembershipCelebrationTiming.dim(seconds)));
            MembershipCelebrationRenderer.render(g, variant, cx, cy,
                Math.min(width * 0.46, height * 0.72), MembershipCelebrationTiming.effectTime(seconds));
        }

        // The card fits the wider text line plus 48 pixels and is at least 238 wide, but never
        // wider than the window minus 12.
        int cardWidth = Math.min(width - 12, Math.max(238,
            Math.max(client.font.width(title), client.font.width(MembershipCelebrationCopy.DETAIL)) + 48));
        int left = (width - cardWidth) / 2;
        // dock blends from the mid-screen position to y = 8: with height 240, cy is 108, so the
        // card starts at 146 and moves toward 8, then the exit term lifts it by exit x 60 pixels.
        int cardY = (int) Math.round((cy + 38) * (1d - dock) + 8d * dock);
        cardY -= (int) Math.round(MembershipCelebrationTiming.exit(seconds) * 60d);
        if (alpha > 0.02d) {
            g.fill(left, cardY, left + cardWidth, cardY + 44,
                MembershipCelebrationRenderer.color(0x111824, alpha * 0.94d));
            g.fill(left, cardY, left + cardWidth, cardY + 1,
                MembershipCelebrationRenderer.color(0xEDC878, alpha * 0.80d));
            int textX = left + 40;
            g.drawString(client.font, title, textX, cardY + 8,
                MembershipCelebrationRenderer.color(0xFFE4A0, alpha), false);
            g.drawString(client.font, MembershipCelebrationCopy.DETAIL, textX, cardY + 22,
                MembershipCelebrationRenderer.color(0xB7BCCB, alpha), false);
        }

        // The 32-pixel face uses the same blend, from centred on (cx, cy) to just inside the
        // card's left edge.
        int faceX = (int) Math.round((cx - 16) * (1d - dock) + (left + 4) * dock);
        int faceY = (int) Math.round((cy - 16) * (1d - dock) + (cardY + 6) * dock);
        SharePlayerFace.render(g, client.getUser().getName(), faceX, faceY, 32);
    }
}
