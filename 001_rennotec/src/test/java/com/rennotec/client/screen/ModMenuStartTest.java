package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mod Menu's Configure opens the settings screen over Mod Menu's screen; closing it returns there. */
class ModMenuStartTest {
    @Test
    void modMenusFactoryOpensTheSettingsScreen() throws Exception {
        StartHarness.Session session = StartHarness.run("modconfig", "screen", "key escape", "screen");
        var screens = session.linesStartingWith("[start] screen: ");
        assertEquals("[start] screen: com.rennotec.client.screen.SettingsScreen", screens.get(0), session.output());
        assertTrue(screens.get(1).endsWith("TitleScreen"), session.output());
    }
}
