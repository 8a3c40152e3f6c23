/*
 * Runs the client through StartHarness with a scripted session. It joins a singleplayer world,
 * ticks, taps the settings key with Ctrl held and prints the screen, then taps it plainly and
 * prints the screen again.
 */
package com.rennotec.client;

import com.rennotec.StartHarness;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A mod key pressed with Ctrl held is ignored; the plain press acts. */
class KeybindModifierStartTest {
    @Test
    void theSettingsKeyWithCtrlHeldDoesNothing() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key ctrl+key.rennotec.open_settings tap", "tick", "screen",
                "key key.rennotec.open_settings tap", "tick", "screen");
        // The first screen line must be none and the second the SettingsScreen. The full session
        // output serves as the failure message.
        assertEquals(List.of("[start] screen: none", "[start] screen: com.rennotec.client.screen.SettingsScreen"),
                session.linesStartingWith("[start] screen: "), session.output());
    }
}
