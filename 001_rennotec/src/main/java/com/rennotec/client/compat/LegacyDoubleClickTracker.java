package com.rennotec.client.compat;

import java.lang.ref.WeakReference;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class LegacyDoubleClickTracker {
    /**
     * The comparison is strict, so a second click exactly 250 ms later is not a double click.
     */
    static final long THRESHOLD_MS = 250L;

    private boolean hasHandledClick;
    private long lastHandledClickMs;
    private int lastHandledButton = -1;
    /**
     * Weak so that remembering the last screen does not keep a closed screen alive; a collected
     * referent never compares equal, so it reads as "not the same screen".
     */
    private WeakReference<Object> lastHandledScreen = new WeakReference<>(null);

    /**
     * Needs a prior click on the same button and the same screen object, under the threshold.
     * Example: clicks at 1000 and 1240 ms qualify, but 1000 and 1250 do not.
     */
    boolean isDoubleClick(long nowMs, int button, Object currentScreen) {
        return hasHandledClick
                && nowMs - lastHandledClickMs < THRESHOLD_MS
                && lastHandledButton == button
                && lastHandledScreen.get() == currentScreen;
    }

    void recordHandledClick(long nowMs, int button, Object currentScreen) {
        hasHandledClick = true;
        lastHandledClickMs = nowMs;
        lastHandledButton = button;
        lastHandledScreen = new WeakReference<>(currentScreen);
    }
}
