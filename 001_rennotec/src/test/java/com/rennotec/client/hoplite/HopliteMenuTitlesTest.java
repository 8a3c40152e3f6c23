/*
 * Checks that menu titles are recognised by private-use glyphs: the friends menu by one glyph and
 * the party menu by either of two, with plain words and null matching neither.
 */
package com.rennotec.client.hoplite;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HopliteMenuTitlesTest {
    @Test
    void theFriendsMenuIsKnownByItsGlyphAlone() {
        assertTrue(HopliteMenuTitles.friends("\uE28C Friends"));
        // The word alone is not enough; the glyph is what identifies the menu.
        assertFalse(HopliteMenuTitles.friends("Friends"));
        assertFalse(HopliteMenuTitles.friends(null));
    }

    @Test
    void thePartyMenuIsKnownByEitherOfItsGlyphs() {
        assertTrue(HopliteMenuTitles.party("\uE2FA"));
        assertTrue(HopliteMenuTitles.party("Party \uE293"));
        // The friends glyph is not accepted as a party title.
        assertFalse(HopliteMenuTitles.party("\uE28C"));
        assertFalse(HopliteMenuTitles.party(null));
    }
}
