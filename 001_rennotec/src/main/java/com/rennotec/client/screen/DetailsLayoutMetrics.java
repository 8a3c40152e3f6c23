/*
 * Turns the details panel's scroll bounds and editor flags into one immutable set of pixel
 * positions and widths, then answers placement queries from them. The static from method does all
 * the arithmetic once. It splits the width into a label column and a block column. It then picks a
 * narrow or roomy sizing branch from the label column's inner width and derives button, preview
 * and dropdown widths. The instance methods only add offsets to the stored fields, so one instance
 * serves a whole layout pass.
 */
package com.rennotec.client.screen;

final class DetailsLayoutMetrics {
    final int labelX;
    final int detailsWidth;
    final int labelW;
    final int blockX;
    final int blockW;
    final int gap;
    final int rowInset;
    final int rowGap;
    final int labelActionButtonW;
    final int blockBrowseButtonW;
    final int blockPreviewW;
    final int commonDropdownW;
    final boolean wideEditor;
    final boolean commonBulkEditor;
    final boolean folderLikeColorEditor;

    static DetailsLayoutMetrics from(
            int detailsScrollLeft,
            int detailsScrollWidth,
            int settingsRowGap,
            int labelIconValueButtonHeight,
            boolean wideEditor,
            boolean commonBulkEditor,
            boolean folderEditor
    ) {
        // The columns sit 10 apart. The label column gets half of what remains after the gap,
        // rounded down, and the block column takes the rest, so an odd width gives the block
        // column the spare pixel. Both are floored at 120, so below a width of 250 the two columns
        // together are wider than the given width.
        int colGap = 10;
        int labelX = detailsScrollLeft;
        int labelW = Math.max(120, (detailsScrollWidth - colGap) / 2);
        int blockX = labelX + labelW + colGap;
        int blockW = Math.max(120, detailsScrollWidth - labelW - colGap);
        int gap = Math.max(0, settingsRowGap);
        int rowInset = 14;
        int rowInnerW = Math.max(0, labelW - (rowInset * 2));
        // Example: scroll width 410, row gap 4 and icon height 20 give labelW 200 and rowInnerW
        // 172, so the narrow branch applies. That gives rowGap 8, action button 86, browse button
        // 57 and preview 20. The dropdown width is the smaller of 200-14-86-8-8 = 84 and
        // 200-14-20-16-57-8 = 85, so 84.
        boolean narrowColumn = rowInnerW < 200;
        int rowGap = narrowColumn
                ? Math.max(6, Math.min(10, gap + 4))
                : Math.max(12, gap + 4);
        int labelActionButtonW = narrowColumn
                ? Math.max(68, Math.min(96, Math.max(1, rowInnerW / 2)))
                : Math.min(132, Math.max(112, (labelW / 4) + 8));
        int blockBrowseButtonW = narrowColumn
                ? Math.max(50, Math.min(70, Math.max(1, rowInnerW / 3)))
                : Math.min(92, Math.max(70, labelW / 4));
        int blockPreviewW = Math.max(18, Math.min(28, labelIconValueButtonHeight));
        int rowRightPad = narrowColumn ? 8 : 14;
        int minDropdownW = narrowColumn ? 48 : 80;
        // Takes the tighter of two row layouts, one ending in the action button and one holding
        // preview, dropdown and browse button, so a single width fits both. It is capped at the
        // inner row width, but the minimum wins when the column is very small.
        int commonDropdownW = Math.max(
                minDropdownW,
                Math.min(
                        rowInnerW,
                        Math.min(
                                labelW - rowInset - labelActionButtonW - rowGap - rowRightPad,
                                labelW - rowInset - blockPreviewW - (rowGap * 2) - blockBrowseButtonW - rowRightPad
                        )
                )
        );
        boolean folderLikeColorEditor = folderEditor || commonBulkEditor;

        return new DetailsLayoutMetrics(
                labelX,
                detailsScrollWidth,
                labelW,
                blockX,
                blockW,
                gap,
                rowInset,
                rowGap,
                labelActionButtonW,
                blockBrowseButtonW,
                blockPreviewW,
                commonDropdownW,
                wideEditor,
                commonBulkEditor,
                folderLikeColorEditor
        );
    }

    int captionX() {
        return labelX + rowInset;
    }

    int captionWidth() {
        return Math.max(0, labelW - (rowInset * 2));
    }

    int dropdownX(int leadingWidth) {
        return labelX + rowInset + leadingWidth;
    }

    int primaryDropdownX() {
        return dropdownX(0);
    }

    int dropdownButtonX(int leadingWidth) {
        return dropdownX(leadingWidth) + commonDropdownW + rowGap;
    }

    /**
     * Leaves room for a preview square plus one rowGap before the dropdown.
     */
    int initialIconPreviewX() {
        return dropdownX(blockPreviewW + rowGap);
    }

    int fullRowX() {
        return labelX + 10;
    }

    int fullRowWidth() {
        return Math.max(0, detailsWidth - 20);
    }

    /**
     * One third of the full row, clamped to 160..260; a 520-wide panel has fullRowWidth 500,
     * giving 166.
     */
    int fullRowLabelSpace() {
        return Math.min(260, Math.max(160, fullRowWidth() / 3));
    }

    int labelHeaderWidth() {
        return wideEditor ? detailsWidth : labelW;
    }

    /**
     * Puts the 44-wide toggle with its right edge 5 pixels inside the header's right edge.
     */
    int headerToggleX(int headerX, int headerWidth) {
        return headerX + headerWidth - 49;
    }

    int headerToggleWidth() {
        return 44;
    }

    int advancedRowY(int advancedPanelTop) {
        return advancedPanelTop + 34;
    }

    int fullRowControlWidthAfterLabel() {
        return Math.max(120, fullRowWidth() - fullRowLabelSpace());
    }

    int labelCustomizeX() {
        return (wideEditor ? blockX : labelX) + rowInset;
    }

    int labelCustomizeWidth() {
        int columnWidth = wideEditor ? blockW : labelW;
        return Math.max(140, columnWidth - (rowInset * 2));
    }

    /**
     * In the wide editor this shares the preset dropdown's row. Otherwise it sits one button
     * height plus 24 above the properties panel, but never higher than 24 below the scroll top.
     */
    int labelCustomizeY(
            int detailsScrollTop,
            int presetDropdownY,
            int propertiesPanelTop,
            int buttonHeight
    ) {
        if (wideEditor) {
            return presetDropdownY;
        }
        return Math.max(detailsScrollTop + 24, propertiesPanelTop - buttonHeight - 24);
    }

    DetailsLayoutMetrics(
            int labelX,
            int detailsWidth,
            int labelW,
            int blockX,
            int blockW,
            int gap,
            int rowInset,
            int rowGap,
            int labelActionButtonW,
            int blockBrowseButtonW,
            int blockPreviewW,
            int commonDropdownW,
            boolean wideEditor,
            boolean commonBulkEditor,
            boolean folderLikeColorEditor
    ) {
        this.labelX = labelX;
        this.detailsWidth = detailsWidth;
        this.labelW = labelW;
        this.blockX = blockX;
        this.blockW = blockW;
        this.gap = gap;
        this.rowInset = rowInset;
        this.rowGap = rowGap;
        this.labelActionButtonW = labelActionButtonW;
        this.blockBrowseButtonW = blockBrowseButtonW;
        this.blockPreviewW = blockPreviewW;
        this.commonDropdownW = commonDropdownW;
        this.wideEditor = wideEditor;
        this.commonBulkEditor = commonBulkEditor;
        this.folderLikeColorEditor = folderLikeColorEditor;
    }
}
