/*
 * Computes the settings screen's scale and the bounds of its frame, sidebar and content panel.
 * scale picks a target canvas from the desired GUI scale, shrinks the menu scale so that canvas
 * fits the window, and returns the logical width and height at that scale; frame splits such a
 * size into frame, sidebar and panel rectangles.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.UiScale;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

final class SettingsFrameLayout {
    private SettingsFrameLayout() {
    }

    static Scale scale(Minecraft screenMinecraft) {
        Minecraft mc = screenMinecraft != null ? screenMinecraft : Minecraft.getInstance();
        float baseScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();

        float targetW;
        float targetH;
        float desiredGuiScale = Mth.clamp(UiScale.menuTargetGuiScale(mc, WaypointsClient.getConfig()), 1.0f, 5.0f);
        // Higher desired GUI scales get a smaller target: 640x360 at 3 or more, 760x420 above 2,
        // otherwise 980x560.
        if (desiredGuiScale >= 3.0f) {
            targetW = 640.0f;
            targetH = 360.0f;
        } else if (desiredGuiScale > 2.0f) {
            targetW = 760.0f;
            targetH = 420.0f;
        } else {
            targetW = 980.0f;
            targetH = 560.0f;
        }

        // Capped at 1 so it can only shrink: an 854x480 scaled window with the 980x560 target
        // gives min(0.871, 0.857) = 0.857.
        float fitScale = Math.min(1.0f, Math.min(actualW / targetW, actualH / targetH));
        // The smaller of configured and fit scale, floored at 0.25; the snapped value is then used
        // as is.
        float screenScale = Mth.clamp(Math.min(baseScale, fitScale), 0.25f, baseScale);
        screenScale = UiScale.snapMenuScaleFactor(mc, screenScale, screenScale);
        // Window size divided by the scale, at least 1: 854x480 at 0.857 gives about 996x560.
        int width = Math.max(1, Math.round(actualW / screenScale));
        int height = Math.max(1, Math.round(actualH / screenScale));
        return new Scale(screenScale, width, height);
    }

    static Frame frame(boolean windowedMode, int width, int height, int margin) {
        int frameLeft;
        int frameTop;
        int frameRight;
        int frameBottom;

        if (windowedMode) {
            int minDim = Math.min(width, height);
            // Margin is the shorter side over 18, clamped to 8..24, and the window is capped at
            // 920x560 and centred: 1000x600 gives margin 24, a 920x552 window and a frame from
            // (40, 24) to (960, 576).
            int windowMargin = Math.max(8, Math.min(24, minDim / 18));
            int wWin = Math.min(width - (windowMargin * 2), 920);
            int hWin = Math.min(height - (windowMargin * 2), 560);
            frameLeft = (width - wWin) / 2;
            frameTop = (height - hWin) / 2;
            frameRight = frameLeft + wWin;
            frameBottom = frameTop + hWin;
        } else {
            frameLeft = 0;
            frameTop = 0;
            frameRight = width;
            frameBottom = height;
        }

        int panelTop = frameTop + 6;
        int panelBottom = frameBottom - 6;
        int frameW = Math.max(1, frameRight - frameLeft);
        // A sixth of the frame width clamped to 130..190, so the 920-wide frame above gets 153.
        int sidebarWidth = Math.min(190, Math.max(130, frameW / 6));
        int gap = 8;
        int sidebarLeft = frameLeft + margin;
        int sidebarRight = sidebarLeft + sidebarWidth;
        int panelLeft = sidebarRight + gap;
        // Kept at least one past the left edge so panelWidth never drops below 1 on very narrow
        // frames.
        int panelRight = Math.max(panelLeft + 1, frameRight - margin);
        int panelWidth = Math.max(1, panelRight - panelLeft);
        return new Frame(frameLeft, frameTop, frameRight, frameBottom, panelTop, panelBottom,
                sidebarLeft, sidebarRight, sidebarWidth, panelLeft, panelRight, panelWidth);
    }

    record Scale(float screenScale, int width, int height) {
    }

    record Frame(
            int frameLeft,
            int frameTop,
            int frameRight,
            int frameBottom,
            int panelTop,
            int panelBottom,
            int sidebarLeft,
            int sidebarRight,
            int sidebarWidth,
            int panelLeft,
            int panelRight,
            int panelWidth
    ) {
    }
}
