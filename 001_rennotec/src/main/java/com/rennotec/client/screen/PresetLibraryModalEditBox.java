/*
 * Draws an edit box scaled about its modal's centre while the modal is open, so the box grows
 * along with the modal's opening animation. The open flag, opening time and bounds are read
 * through suppliers on every frame, so the box follows the modal's current position and size
 * without being rebuilt.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Edit box used inside {@link PresetLibraryScreen} modals (name fields, etc.).
 */
final class PresetLibraryModalEditBox extends com.rennotec.client.compat.CompatEditBox {

    /**
     * These suppliers are queried on each render, not stored as values.
     */
    private final BooleanSupplier modalOpen;
    private final LongSupplier openedAtMs;
    private final IntSupplier modalX;
    private final IntSupplier modalY;
    private final IntSupplier modalW;
    private final IntSupplier modalH;

    PresetLibraryModalEditBox(
            Font font,
            int x,
            int y,
            int width,
            int height,
            Component message,
            BooleanSupplier modalOpen,
            LongSupplier openedAtMs,
            IntSupplier modalX,
            IntSupplier modalY,
            IntSupplier modalW,
            IntSupplier modalH) {
        super(font, x, y, width, height, message);
        this.modalOpen = modalOpen;
        this.openedAtMs = openedAtMs;
        this.modalX = modalX;
        this.modalY = modalY;
        this.modalW = modalW;
        this.modalH = modalH;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // When the modal is closed the box draws with no transform.
        if (!modalOpen.getAsBoolean()) {
            super.renderWidget(g, mouseX, mouseY, partialTick);
            return;
        }
        // Scale runs from 0.96 at progress 0 to 1.0 at progress 1 over the 170 ms animation; a
        // progress of 0.5 gives 0.98.
        float modalT = PresetLibraryRenderer.smoothAnimationProgress(openedAtMs.getAsLong(), 170L);
        float scale = 0.96F + 0.04F * modalT;
        int cx = modalX.getAsInt() + modalW.getAsInt() / 2;
        int cy = modalY.getAsInt() + modalH.getAsInt() / 2;
        // Translate, scale, translate back scales around the modal centre rather than the screen
        // origin; with modalX=100 and modalW=200, cx=200. Push and pop keep the transform local to
        // this widget.
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate(cx, cy);
        GuiCompat.pose(g).scale(scale, scale);
        GuiCompat.pose(g).translate(-cx, -cy);
        super.renderWidget(g, mouseX, mouseY, partialTick);
        GuiCompat.pose(g).popMatrix();
    }
}
