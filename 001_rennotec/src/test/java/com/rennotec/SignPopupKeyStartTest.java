package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 15: after the sign-popup key, the server's sign editor packet opens no editor. */
class SignPopupKeyStartTest {
    @Test
    void theKeySuppressesTheSignEditor() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        Files.writeString(game.resolve("options.txt"), "key_key.rennotec.sign_gui_popup_toggle:key.keyboard.p\n");
        StartHarness.Session session = StartHarness.run(game,
                "join sp Test", "tick 2",
                "sign 1 -59 1",
                "key key.rennotec.sign_gui_popup_toggle tap",
                "sign 1 -59 1");
        assertTrue(session.linesStartingWith("[start] sign editor").equals(java.util.List.of(
                "[start] sign editor open at 1 -59 1", "[start] sign editor not opened at 1 -59 1")), session.output());
    }
}
