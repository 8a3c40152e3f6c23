/*
 * Animates a change to the settings menu's UI scale and maps input coordinates onto the scaled
 * surface. applyUiScaleChangeAnimated takes its starting frame from the running transition's
 * current visual frame when one is active, or captures the current frame otherwise. It then closes
 * dropdowns, cancels drags, stores and saves the new scale, rebuilds the screen with init, and
 * starts the transition toward the newly laid-out frame. inputBlocked is true for as long as that
 * transition runs. The mouse helpers divide by screen.screenScale.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.UiScale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;

@Environment(EnvType.CLIENT)
final class SettingsScaleAnimation {

    private SettingsScaleAnimation() {}

    static void applyUiScaleChangeAnimated(SettingsScreen screen, ModConfig cfg, float selectedScale) {
        if (screen == null || cfg == null) return;
        // Starting from the visual frame of a running transition lets a second scale change
        // continue from what is on screen, not from the old layout.
        UiSurfaceScaleTransition.FrameSnapshot from = active(screen)
                ? screen.scaleSurfaceTransition.currentVisualFrame()
                : captureFrame(screen);
        // The real GUI size is read before the config changes and init rebuilds the layout.
        int actualW = actualGuiWidth(screen);
        int actualH = actualGuiHeight(screen);

        // Menus, drags and the mode animation are stopped before init, so no press or open menu
        // outlives the layout it belonged to.
        UiDropdown.closeAnyMenu();
        cancelActiveDrags(screen);
        screen.modeAnimActive = false;

        cfg.ignoreMinecraftGuiScale = true;
        // The selected value is normalized before it is stored and saved, and init runs after the
        // save.
        cfg.waypointMenuGuiScale = UiScale.normalizeMenuReferenceScale(selectedScale);
        WaypointsClient.saveConfig();
        screen.init();
        // The target frame is captured only after init, so it reflects the layout at the new
        // scale.
        screen.scaleSurfaceTransition.start(from, captureFrame(screen), 240L, actualW, actualH);
        screen.deferredRefreshAtMs = 0L;
    }

    static boolean active(SettingsScreen screen) {
        return screen != null && screen.scaleSurfaceTransition.active();
    }

    static boolean inputBlocked(SettingsScreen screen) {
        return active(screen);
    }

    static void reset(SettingsScreen screen) {
        if (screen != null) screen.scaleSurfaceTransition.reset();
    }

    /**
     * Both axes return the same uniform scale.
     */
    static float renderScaleX(SettingsScreen screen) {
        return screen.screenScale;
    }

    static float renderScaleY(SettingsScreen screen) {
        return screen.screenScale;
    }

    static float translateX(SettingsScreen screen) {
        return renderTransform(screen).translateX();
    }

    static float translateY(SettingsScreen screen) {
        return renderTransform(screen).translateY();
    }

    static UiSurfaceScaleTransition.Transform renderTransform(SettingsScreen screen) {
        return screen != null ? screen.scaleSurfaceTransition.transform() : UiSurfaceScaleTransition.Transform.identity();
    }

    /**
     * Pads the frame by 4 on every side and records the current scale with it.
     */
    static UiSurfaceScaleTransition.FrameSnapshot captureFrame(SettingsScreen screen) {
        if (screen == null) return UiSurfaceScaleTransition.FrameSnapshot.empty();
        return UiSurfaceScaleTransition.FrameSnapshot.fromLogicalBounds(
                screen.frameLeft - 4,
                screen.frameTop - 4,
                screen.frameRight + 4,
                screen.frameBottom + 4,
                screen.screenScale
        );
    }

    static int actualGuiWidth(SettingsScreen screen) {
        Minecraft mc = screen.minecraftClient() != null ? screen.minecraftClient() : Minecraft.getInstance();
        // Falls back to the logical width times the scale, at least 1, when no window is
        // available.
        return mc != null && mc.getWindow() != null ? mc.getWindow().getGuiScaledWidth() : Math.max(1, Math.round(screen.width * screen.screenScale));
    }

    static int actualGuiHeight(SettingsScreen screen) {
        Minecraft mc = screen.minecraftClient() != null ? screen.minecraftClient() : Minecraft.getInstance();
        return mc != null && mc.getWindow() != null ? mc.getWindow().getGuiScaledHeight() : Math.max(1, Math.round(screen.height * screen.screenScale));
    }

    /**
     * Converts screen coordinates to surface coordinates; at scale 2, (100, 60) becomes (50, 30),
     * and the button info is kept.
     */
    static MouseButtonEvent scaleMouseEvent(SettingsScreen screen, MouseButtonEvent event) {
        return new MouseButtonEvent(event.x() / screen.screenScale, event.y() / screen.screenScale, event.buttonInfo());
    }

    static double scaledMouseX(SettingsScreen screen, double mouseX) {
        return mouseX / screen.screenScale;
    }

    static double scaledMouseY(SettingsScreen screen, double mouseY) {
        return mouseY / screen.screenScale;
    }

    /**
     * Clears every composer, stylist and pill press state, setting the flags to false, the indices
     * to -1 and the drag kind to empty.
     */
    private static void cancelActiveDrags(SettingsScreen screen) {
        screen.composerPanActive = false;
        screen.composerDragActive = false;
        screen.composerResizeActive = false;
        screen.composerResizeHandleIdx = -1;
        screen.composerMarqueeActive = false;
        screen.composerLayerDragActive = false;
        screen.composerLayerDragMoved = false;
        screen.composerLayerDragKind = "";
        screen.stylistHsvDragSv = false;
        screen.stylistHsvDragHue = false;
        screen.pillPressGroup = SettingsPillGroup.NONE;
        screen.pillPressHoverIdx = -1;
    }
}
