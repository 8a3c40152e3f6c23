package com.rennotec.render;

/**
 * A half-open pixel box [left, right) x [top, bottom) covered by a string's ink, relative to the
 * point the string is drawn at.
 */
final class TextInkBounds {
    final int left;
    final int top;
    final int right;
    final int bottom;

    TextInkBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    int width() {
        return right - left;
    }

    int height() {
        return bottom - top;
    }
}
