// Stand-in for Minecraft's net.minecraft.client.gui.components.Renderable: something drawn each frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    default void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        render(extractor.graphics(), mouseX, mouseY, partialTick);
    }
}
