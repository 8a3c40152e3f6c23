/*
 * Keeps two independent running y positions, one per column, for stacking details rows. Each take
 * method returns the current y and advances that column by the row height plus the gap.
 */
package com.rennotec.client.screen;

/**
 * Tracks independent vertical placement for the block and label columns.
 */
final class DetailsLayoutCursor {
    int labelY;
    int blockY;
    boolean colorRowPlaced;

    DetailsLayoutCursor(int labelY, int blockY, boolean colorRowPlaced) {
        this.labelY = labelY;
        this.blockY = blockY;
        this.colorRowPlaced = colorRowPlaced;
    }

    static DetailsLayoutCursor startAt(int y) {
        return new DetailsLayoutCursor(y, y, false);
    }

    int takeLabelY(int height, int gap) {
        int y = labelY;
        labelY += height + gap;
        return y;
    }

    int takeBlockY(int height, int gap) {
        int y = blockY;
        blockY += height + gap;
        return y;
    }

    /**
     * After a row spanning both columns, both columns restart at the same y below it.
     */
    void advanceBothFrom(int y, int height, int gap) {
        blockY = y + height + gap;
        labelY = blockY;
    }

    int takeColorRowY(int height, int gap) {
        return takeColorRowY(height, gap, 14);
    }

    int takeColorRowY(int height, int gap, int minAfterGap) {
        int y = labelY;
        // The space after a color row is at least minAfterGap. For example, gap 6 gives max(14, 8)
        // = 14.
        labelY += height + Math.max(minAfterGap, gap + 2);
        colorRowPlaced = true;
        return y;
    }

    /**
     * Only one column moves, and Math.max ensures it never moves back up.
     */
    void advanceAfterLabelCustomize(boolean wideEditor, int y, int height, int gap) {
        int nextY = y + height + gap;
        if (wideEditor) {
            blockY = Math.max(blockY, nextY);
        } else {
            labelY = Math.max(labelY, nextY);
        }
    }
}
