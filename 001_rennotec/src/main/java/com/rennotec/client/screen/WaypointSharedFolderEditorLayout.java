/*
 * Computes the vertical bounds of the Advanced and Members sections from a top edge, and derives
 * the scroll height and the clamped scroll.
 */
package com.rennotec.client.screen;

record WaypointSharedFolderEditorLayout(int keybindY, int advancedBottom,
        int invitationsTop, int inviteY, int invitationsBottom) {
    static WaypointSharedFolderEditorLayout create(int top, int keybindHeight, int inviteHeight, int rowGap) {
        // With top 100, keybind 20, invite 26 and gap 4 raised to 6, the bounds are keybind 126,
        // advanced bottom 156, members top 166, invite 196 and members bottom 232.
        int gap = Math.max(6, rowGap);
        int keybindY = top + 26;
        // A zero keybind height collapses the Advanced section to the top edge.
        int advancedBottom = keybindHeight > 0
                ? keybindY + keybindHeight + gap + 4 : top;
        int invitationsTop = advancedBottom + 10;
        int inviteY = invitationsTop + 30;
        return new WaypointSharedFolderEditorLayout(keybindY, advancedBottom, invitationsTop,
                inviteY, inviteY + inviteHeight + gap + 4);
    }

    int contentHeight(int viewportTop) {
        // Never negative, even when the content ends above the viewport top.
        return Math.max(0, invitationsBottom - viewportTop);
    }

    double clampScroll(double scroll, int viewportTop, int viewportBottom) {
        return WaypointListViewportModel.clampDetailsScroll(
                scroll, contentHeight(viewportTop), viewportTop, viewportBottom);
    }
}
