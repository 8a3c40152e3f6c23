/*
 * Recognises the friends and party menus by glyphs in their titles rather than by text; a null
 * title matches neither, and either of two glyphs marks a party menu.
 */
package com.rennotec.client.hoplite;

final class HopliteMenuTitles {
    // Glyphs the server puts into the menu titles
    private static final char FRIENDS = '\uE28C';
    private static final char PARTY_EMPTY = '\uE2FA';
    private static final char PARTY_ROSTER = '\uE293';

    private HopliteMenuTitles() {}

    static boolean friends(String title) {
        return title != null && title.indexOf(FRIENDS) >= 0;
    }

    static boolean party(String title) {
        return title != null
                && (title.indexOf(PARTY_EMPTY) >= 0 || title.indexOf(PARTY_ROSTER) >= 0);
    }
}
