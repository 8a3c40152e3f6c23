// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: what GUI elements hand their drawing
// to in a frame; here it draws straight into the frame's GuiGraphics.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
    private final GuiGraphics graphics;

    public GuiGraphicsExtractor(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    /** The frame's graphics this extractor draws into. */
    public GuiGraphics graphics() {
        return graphics;
    }
}
