// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceRenderer: draws the face of a skin
// (the 8x8 face and its hat layer of the 64x64 skin texture).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin.body().texturePath(), x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64, -1);
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin.body().texturePath(), x, y, 40.0F, 8.0F, size, size, 8, 8, 64, 64, -1);
    }
}
