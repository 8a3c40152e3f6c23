// Stand-in for Minecraft's net.minecraft.client.gui.Gui: owns the HUD and the toasts and draws them each frame.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ForgeStart;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.world.effect.MobEffectInstance;

public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private final ToastManager toastManager;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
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
        renderEffects(graphics, deltaTracker);
        if (ForgeStart.active) ForgeStart.renderOverlayLayers(graphics, deltaTracker);
    }

    /** A 24 px frame in the top-right corner for each of the player's effects that shows its icon. */
    private void renderEffects(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (minecraft.player == null) return;
        int x = graphics.guiWidth();
        for (MobEffectInstance effect : minecraft.player.getActiveEffects()) {
            if (!effect.showIcon()) continue;
            x -= 25;
            graphics.fill(x, 1, x + 24, 25, 0xFF8B8B8B);
            graphics.renderOutline(x, 1, 24, 24, 0xFF373737);
        }
    }
}
