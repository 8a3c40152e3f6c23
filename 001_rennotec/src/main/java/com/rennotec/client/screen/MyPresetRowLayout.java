/*
 * Immutable record of horizontal positions, widths and a preview size for one preset row, with no
 * logic of its own.
 */
package com.rennotec.client.screen;

record MyPresetRowLayout(int rowX, int rowW, int dragX, int previewX, int previewSize, int nameX, int nameRight, int keybindX, int keybindW, int visibilityX, int visibilityW, int copyX, int copyW, int editX, int editW, int shareX, int shareW, int deleteX, int deleteW) {
}
