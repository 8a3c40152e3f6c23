/*
 * Tracks a line-based scroll offset over text: measure sets the total and visible line counts and
 * re-clamps the offset, scrollBy and offsetFromPixels move it, and the pixel and progress getters
 * convert it for drawing. Every assignment keeps the offset between 0 and overflow.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class MessageBodyScroll {
    private int total;
    private int visible;
    private int offset;

    void measure(int totalLines, int visibleLines) {
        total = Math.max(0, totalLines);
        visible = Math.max(1, visibleLines);
        offset = clamp(offset);
    }

    int offset() {
        return offset;
    }

    int visible() {
        return visible;
    }

    int total() {
        return total;
    }

    int overflow() {
        return Math.max(0, total - visible);
    }

    boolean scrollable() {
        return overflow() > 0;
    }

    boolean scrollBy(double lines) {
        if (!scrollable()) {
            return false;
        }
        // A positive amount scrolls back toward the top, and any nonzero amount moves at least one
        // line, so 0.4 moves one line back; zero leaves the offset unchanged and returns false.
        int next = clamp(offset - (int) Math.signum(lines) * Math.max(1, (int) Math.abs(lines)));
        if (next == offset) {
            return false;
        }
        offset = next;
        return true;
    }

    /**
     * Set the offset from a pixel position, rounded to the nearest line.
     */
    void offsetFromPixels(double pixels, int lineHeight) {
        if (lineHeight <= 0) {
            return;
        }
        offset = clamp((int) Math.round(pixels / lineHeight));
    }

    int contentPixels(int lineHeight) {
        return total * lineHeight;
    }

    int viewportPixels(int lineHeight) {
        return visible * lineHeight;
    }

    int offsetPixels(int lineHeight) {
        return offset * lineHeight;
    }

    float progress() {
        int overflow = overflow();
        // Offset 3 with overflow 12 gives 0.25; without overflow the result is 0.
        return overflow == 0 ? 0.0F : (float) offset / overflow;
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(value, overflow()));
    }
}
