/*
 * Holds one settings header, with its vertical position, label text, colour and the page it links
 * to. All four values are final, and y and text are also readable directly as package-visible
 * fields.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SettingsHeader {
    final int y;
    final String text;
    private final SettingsScreen.Page targetPage;
    private final int color;

    SettingsHeader(int y, String text, SettingsScreen.Page targetPage, int color) {
        this.y = y;
        this.text = text;
        this.targetPage = targetPage;
        this.color = color;
    }

    SettingsScreen.Page targetPage() {
        return targetPage;
    }

    int color() {
        return color;
    }

    String text() {
        return text;
    }
}
