// Stand-in for Minecraft's net.minecraft.client.gui.Gui: owns the HUD and the toasts and draws them each frame.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;

public class Gui {
    public final Hud hud;
    private final ToastManager toastManager;

    public Gui(Minecraft minecraft) {
        this.hud = new Hud(minecraft);
        this.toastManager = new ToastManager(minecraft);
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void tick() {
        hud.tick();
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        hud.extractRenderState(graphics.extractor(), deltaTracker);
        toastManager.render(graphics);
    }
}
