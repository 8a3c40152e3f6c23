/*
 * Places four equal footer buttons from right to left, ending at right, 6 px apart. Width is a
 * quarter of maxAction after removing 18 px of gaps, capped at 80 and at least 1. For example,
 * maxAction 300 gives width 70 and warpX = right - 298.
 */
package com.rennotec.client.screen;

record PartyWarpFooterLayout(int warpX, int inviteX, int deleteX, int doneX, int buttonWidth) {
    static PartyWarpFooterLayout create(int right, int maxAction) {
        int width = Math.min(80, Math.max(1, (maxAction - 18) / 4));
        int closeLeft = right - width;
        int deleteLeft = closeLeft - 6 - width;
        int inviteLeft = deleteLeft - 6 - width;
        int warpLeft = inviteLeft - 6 - width;
        return new PartyWarpFooterLayout(warpLeft, inviteLeft, deleteLeft, closeLeft, width);
    }
}
