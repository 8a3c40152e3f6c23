/*
 * Holds the pixel math for the composer's three panels (layer list, canvas, properties) and for
 * hit-testing inside the layer list. The layer-row constants repeat the renderer's values: a
 * 30-pixel top offset, a row height of max(26, rowH+6) and an 8-pixel gap. The methods are static
 * and return values to their callers, without keeping any state.
 */
package com.rennotec.client.screen;

final class SettingsComposerPanelGeometry {
    private SettingsComposerPanelGeometry() {}

    record PanelLayout(
            int layersX, int layersY, int layersW, int layersH,
            int canvasX, int canvasY, int canvasW, int canvasH,
            int propsX, int propsY, int propsW, int propsH,
            int propsScrollTop, int propsScrollBottom) {}

    static boolean contains(int x, int y, int w, int h, double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Expands the rectangle by padX on each side horizontally, and by separate amounts at the top
     * and bottom.
     */
    static boolean paddedPanelContains(int x, int y, int w, int h,
                                       int padX, int padTop, int padBottom,
                                       double mouseX, double mouseY) {
        int x0 = x - padX;
        int y0 = y - padTop;
        int x1 = x + w + padX;
        int y1 = y + h + padBottom;
        return mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
    }

    /**
     * Returns a display-row index that counts from the top, with each gap counted as part of the
     * row above it. For example, with panelY 100 and rowH 20, baseY is 130 and stride is 34, so
     * mouseY 200 gives 70 / 34 = 2. The result is not capped at the layer count, and anything
     * above baseY gives -1.
     */
    static int layerIndexAt(int panelY, int rowH, double mouseY) {
        int baseY = panelY + 30;
        int layerRowH = Math.max(26, rowH + 6);
        int layerRowGap = 8;
        int rel = (int) (mouseY - baseY);
        if (rel < 0) return -1;
        int stride = layerRowH + layerRowGap;
        return rel / stride;
    }

    /**
     * Pins the block row to the bottom of the panel, 14 pixels above the edge, unless the layers
     * reach further down. For example, with panelY 100, panelH 300, rowH 20 and 3 layers, the
     * natural Y is 242 and the bottom Y is 360, so 360 is used.
     */
    static int blockRenderRowY(int panelY, int panelH, int rowH, int layerCount) {
        int baseY = panelY + 30;
        int layerRowH = Math.max(26, rowH + 6);
        int layerRowGap = 8;
        int naturalY = baseY + layerCount * (layerRowH + layerRowGap) + 10;
        int bottomY = panelY + panelH - layerRowH - 14;
        return Math.max(naturalY, bottomY);
    }

    static boolean blockRenderRowContains(int panelX, int panelW, int rowH,
                                          int rowY, double mouseX, double mouseY) {
        int layerRowH = Math.max(26, rowH + 6);
        int rowLeft = panelX + 2;
        int rowRight = panelX + panelW - 2;
        return mouseX >= rowLeft && mouseX <= rowRight
                && mouseY >= rowY - 2 && mouseY <= rowY + layerRowH + 2;
    }

    /**
     * Adds 4 pixels of horizontal slack around the 14-pixel checkbox. The vertical check is left
     * to the row test passed in.
     */
    static boolean blockRenderCheckContains(int panelX, int panelW,
                                            double mouseX, double mouseY,
                                            boolean rowContains) {
        if (!rowContains) return false;
        int rowRight = panelX + panelW - 2;
        int checkSize = 14;
        int checkX = rowRight - checkSize - 8;
        return mouseX >= checkX - 4 && mouseX <= checkX + checkSize + 4;
    }

    /**
     * Widths are a share of outerW, clamped: layers get 18% within 130–160 and properties 28%
     * within 210–260, and the canvas gets the rest minus two gaps, at least 160. For outerW 1000
     * this gives 160, 260 and 556. For outerW 600 it gives 130, 210 and 236.
     */
    static PanelLayout composerPanels(int outerX, int outerW, int areaY, int areaH, int outerGap, int rowH) {
        int layersW = Math.min(160, Math.max(130, Math.round(outerW * 0.18f)));
        int propsW = Math.min(260, Math.max(210, Math.round(outerW * 0.28f)));
        int canvasW = Math.max(160, outerW - layersW - propsW - outerGap * 2);

        int layersX = outerX;
        int canvasX = layersX + layersW + outerGap;
        int propsX = canvasX + canvasW + outerGap;

        // The properties scroll region starts 74 pixels below the top. It ends one control height
        // plus 32 pixels above the bottom, leaving room for the controls below it.
        int propsScrollTop = areaY + 74;
        int propsScrollBottom = areaY + areaH - Math.max(16, rowH) - 32;

        return new PanelLayout(
                layersX, areaY, layersW, areaH,
                canvasX, areaY, canvasW, areaH,
                propsX, areaY, propsW, areaH,
                propsScrollTop, propsScrollBottom);
    }
}
