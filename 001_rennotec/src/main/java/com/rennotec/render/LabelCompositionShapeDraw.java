/*
 * Draws one shape element of a label composition (square, circle, triangle or diamond) centred on
 * its background rect, optionally rotated, with an outline ring drawn outside the fill. draw works
 * out fill and outline sizes and colours, moves the pose origin to the rect centre and applies the
 * rotation, then draws the outline and the fill about that origin. Squares are built from unit
 * fills scaled through the pose matrix, while the other types go through ShapeMaskRenderer. Each
 * helper pushes and pops its own pose matrix, so the caller's transform is left as it found it.
 */
package com.rennotec.render;

import com.rennotec.client.PercentAlpha;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.ShapeElement;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class LabelCompositionShapeDraw {

    private LabelCompositionShapeDraw() {
    }

    static void draw(GuiGraphics g, LabelCompositionRenderer.CompositionElementLayout cel, float opacity, int wpColor) {
        if (!(cel.element instanceof ShapeElement shapeElement)) {
            return;
        }

        float bw = cel.bgRect.w;
        float bh = cel.bgRect.h;
        if (bw <= 0f || bh <= 0f) {
            return;
        }

        // Folds any angle into 0..359, so -90 becomes 270; Java's % keeps the sign, hence the +360
        // and second modulo.
        int rot = ((shapeElement.rotationDeg % 360) + 360) % 360;
        // Only exact quarter turns swap width and height, so that after the rotation the shape
        // lies over the content rect; other angles keep the unswapped size.
        boolean swapped = (rot == 90 || rot == 270);
        float fillW = swapped ? cel.contentRect.h : cel.contentRect.w;
        float fillH = swapped ? cel.contentRect.w : cel.contentRect.h;

        float ot = outlineThickness(shapeElement, fillW, fillH);
        float outerW = fillW + (ot * 2f);
        float outerH = fillH + (ot * 2f);

        // Each alpha is scaled by the caller's opacity and clamped to 0..255; a disabled outline
        // gets alpha 0, which skips it below.
        int fillA = Mth.clamp(Math.round(PercentAlpha.toAlpha(shapeElement.fillOpacityPercent, 255) * opacity), 0, 255);
        int outlineA = shapeElement.outlineEnabled
                ? Mth.clamp(Math.round(PercentAlpha.toAlpha(shapeElement.outlineOpacityPercent, 255) * opacity), 0, 255)
                : 0;
        // An uncoloured fill is black, while an uncoloured outline uses its own outlineRgb.
        int fillRgb = shapeElement.coloredFill ? wpColor : 0;
        int outlineRgb = shapeElement.coloredOutline ? wpColor : shapeElement.outlineRgb;

        float cx = cel.bgRect.x + (bw * 0.5f);
        float cy = cel.bgRect.y + (bh * 0.5f);

        // Translating to the centre before rotating makes the shape spin about its middle; every
        // primitive below is drawn centred on this origin.
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate(cx, cy);
        if (shapeElement.rotationDeg != 0) {
            GuiCompat.pose(g).rotate((float) Math.toRadians(shapeElement.rotationDeg));
        }

        // The outline goes first, so the fill is drawn over the area it shares with the outline.
        if (ot > 0f && outlineA > 0 && outerW > 0f && outerH > 0f) {
            drawOutsideOutline(g, shapeElement.type, outerW, outerH, fillW, fillH, (outlineA << 24) | (outlineRgb & 0xFFFFFF));
        }
        if (fillA > 0 && fillW > 0f && fillH > 0f) {
            drawPrimitive(g, shapeElement.type, fillW, fillH, (fillA << 24) | (fillRgb & 0xFFFFFF));
        }
        GuiCompat.pose(g).popMatrix();
    }

    static float outlineThickness(ShapeElement element, float w, float h) {
        if (element == null || !element.outlineEnabled || element.outlineThicknessPercent <= 0) {
            return 0f;
        }
        // Thickness is up to 20% of the shorter fill side; with 50% on a 40x20 fill it is
        // 0.5*0.2*20 = 2, giving a 44x24 outer size.
        float t01 = Mth.clamp(((float) element.outlineThicknessPercent) / 100f, 0f, 1f);
        float base = Math.min(Math.max(0f, w), Math.max(0f, h));
        return Math.max(0f, t01 * 0.20f * base);
    }

    private static void drawOutsideOutline(GuiGraphics g, ShapeElement.Type type, float outerW, float outerH, float fillW, float fillH, int color) {
        switch (type) {
            case SQUARE -> drawRectangleOutline(g, outerW, outerH, fillW, fillH, color);
            case CIRCLE, TRIANGLE, DIAMOND -> ShapeMaskRenderer.drawShapeMaskBlit(g, type, outerW, outerH, fillW, fillH, color);
        }
    }

    private static void drawRectangleOutline(GuiGraphics g, float outerW, float outerH, float fillW, float fillH, int color) {
        if (outerW <= 0f || outerH <= 0f || fillW <= 0f || fillH <= 0f) {
            return;
        }
        // ax and ay are the ring widths on each side, 2 and 2 for 44x24 outer around 40x20 fill.
        float ax = Math.max(0f, (outerW - fillW) * 0.5f);
        float ay = Math.max(0f, (outerH - fillH) * 0.5f);
        if (ax <= 0f && ay <= 0f) {
            return;
        }

        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate(-outerW * 0.5f, -outerH * 0.5f);
        // Top and bottom strips span the full outer width, and the side strips fill only the fillH
        // gap between them so corners are not painted twice.
        fillRect(g, 0f, 0f, outerW, ay, color);
        fillRect(g, 0f, outerH - ay, outerW, ay, color);
        fillRect(g, 0f, ay, ax, fillH, color);
        fillRect(g, outerW - ax, ay, ax, fillH, color);
        GuiCompat.pose(g).popMatrix();
    }

    private static void drawPrimitive(GuiGraphics g, ShapeElement.Type type, float w, float h, int argb) {
        if (type == ShapeElement.Type.SQUARE) {
            GuiCompat.pose(g).pushMatrix();
            GuiCompat.pose(g).translate(-w * 0.5f, -h * 0.5f);
            // GuiGraphics.fill takes integer corners, so a 1x1 fill scaled by the pose gives
            // fractional sizes.
            GuiCompat.pose(g).scale(w, h);
            g.fill(0, 0, 1, 1, argb);
            GuiCompat.pose(g).popMatrix();
            return;
        }
        // Non-square fills pass a zero inner size, where the outline call passes the fill size.
        ShapeMaskRenderer.drawShapeMaskBlit(g, type, w, h, 0f, 0f, argb);
    }

    static void fillRect(GuiGraphics g, float x, float y, float w, float h, int argb) {
        if (w <= 0f || h <= 0f) {
            return;
        }
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate(x, y);
        GuiCompat.pose(g).scale(w, h);
        g.fill(0, 0, 1, 1, argb);
        GuiCompat.pose(g).popMatrix();
    }
}
