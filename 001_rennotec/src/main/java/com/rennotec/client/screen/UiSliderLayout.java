package com.rennotec.client.screen;

/**
 * Vertical layout shared by the slider renderers: the track sits 7 px above the bottom edge and
 * the label is centred in the band above the knob, which reaches 2 px above the track.
 */
final class UiSliderLayout {
    private UiSliderLayout() {
    }

    /**
     * A 20 px slider at y = 0 has its track at 13.
     */
    static int trackY(int y, int height) {
        return y + height - 7;
    }

    /**
     * A 20 px slider at y = 0 with a 9 px line puts the text at 1, so it ends above the knob top
     * at 11. Never above y.
     */
    static int textY(int y, int height, int lineHeight) {
        int band = trackY(y, height) - 2 - y;
        return y + Math.max(0, (band - lineHeight) / 2);
    }
}
