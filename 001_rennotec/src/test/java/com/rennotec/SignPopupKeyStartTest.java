package com.rennotec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the sign-popup key bound to P in Settings › Controls, after P the server's sign editor packet opens no editor. */
class SignPopupKeyStartTest {
    @Test
    void theKeySuppressesTheSignEditor() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick 2",
                "key key.rennotec.open_settings tap", "tick", "click 40 57", "tick 5", "scroll 250 150 -20", "tick 5",
                "click 340 206", "tick", "key p", "key escape", "tick",
                "sign 1 -59 1", "key p tap", "sign 1 -59 1");
        assertTrue(session.linesStartingWith("[start] sign editor").equals(java.util.List.of(
                "[start] sign editor open at 1 -59 1", "[start] sign editor not opened at 1 -59 1")), session.output());
    }
}
