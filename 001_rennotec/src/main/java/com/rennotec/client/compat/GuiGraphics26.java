package com.rennotec.client.compat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * GuiGraphics over the HUD's extractor: everything drawn through it lands in the frame the
 * extractor draws into, so HUD code written against GuiGraphics draws into the HUD frame.
 */
public final class GuiGraphics26 extends GuiGraphics {
    public GuiGraphics26(GuiGraphicsExtractor extractor) {
        super(extractor.graphics());
    }
}
