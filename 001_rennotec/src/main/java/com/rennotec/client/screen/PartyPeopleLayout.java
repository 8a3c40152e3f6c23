/*
 * Computes the paged layout of the party member list: row height by width, how many rows fit,
 * which member indices from (inclusive) to to (exclusive) are on the clamped page, and each row's
 * y.
 */
package com.rennotec.client.screen;

record PartyPeopleLayout(int rowTop, int rowHeight, int capacity, int page, int from, int to) {
    static int rowHeight(int width) {
        return width < 350 ? 62 : 38;
    }

    static int preferredHeight(int width, int memberCount, boolean owner) {
        int visibleRows = Math.max(1, Math.min(4, memberCount));
        return (owner ? 198 : 154) + (1 + visibleRows) * (rowHeight(width) + 4);
    }

    static PartyPeopleLayout create(int width, int height, int memberCount, boolean owner, int pageIndex) {
        int rowTop = owner ? 132 : 88;
        int rowHeight = rowHeight(width);
        int listBottom = height - 66;
        // One row slot below rowTop stays reserved, because memberY starts at offset 1, so one
        // extra rowHeight+4 is subtracted. For example, height 400, not owner, width 400:
        // (334-88-38-4)/42 = 4 rows.
        int capacity = Math.max(1, (listBottom - rowTop - rowHeight - 4) / (rowHeight + 4));
        // The page is clamped to the last page that has members. A member count of 0 gives page 0
        // with from and to both 0.
        int page = Math.max(0, Math.min(pageIndex, Math.max(0, (memberCount - 1) / capacity)));
        int from = Math.min(memberCount, page * capacity);
        return new PartyPeopleLayout(
                rowTop, rowHeight, capacity, page, from, Math.min(memberCount, from + capacity));
    }

    int memberY(int row) {
        return rowTop + (row - from + 1) * (rowHeight + 4);
    }
}
