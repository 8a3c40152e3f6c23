package com.rennotec.client.screen;

/** Clip bounds used while a card wipes open/closed. */
final class ComposerDisclosureClip {
    final int startY;
    final int fullBottom;
    final int animatedBottom;

    /**
     * Values are stored as given. Nothing here keeps animatedBottom between startY and fullBottom.
     */
    ComposerDisclosureClip(int startY, int fullBottom, int animatedBottom) {
        this.startY = startY;
        this.fullBottom = fullBottom;
        this.animatedBottom = animatedBottom;
    }
}
