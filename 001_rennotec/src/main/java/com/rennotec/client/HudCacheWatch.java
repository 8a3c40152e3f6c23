/*
 * Feeds each HUD draw, with the current frame rate and System.nanoTime, into one shared detector
 * and posts a chat notice when it first reports a throttled HUD.
 */
package com.rennotec.client;

import com.rennotec.client.compat.ClientMessageCompat;
import com.rennotec.client.mixin.MinecraftFpsAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class HudCacheWatch {
    private static final HudCacheDetector DETECTOR = new HudCacheDetector();
    private static boolean frameRateUnavailable;

    private HudCacheWatch() {}

    public static void observe() {
        if (DETECTOR.hasReported()) return;
        if (!DETECTOR.observeHudDraw(frameRate(), System.nanoTime())) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        ClientMessageCompat.chat(client, Component.translatable("rennotec.notice.hud_cached"));
    }

    private static int frameRate() {
        // After one failed accessor call, zero is returned; the detector skips zero samples, so
        // windows then go unjudged.
        if (frameRateUnavailable) return 0;
        try { return MinecraftFpsAccessor.rennotec$fps(); }
        catch (Throwable ignored) {
            frameRateUnavailable = true;
            return 0;
        }
    }
}
