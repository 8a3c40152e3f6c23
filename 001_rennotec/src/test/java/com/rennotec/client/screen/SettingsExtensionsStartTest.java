package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import java.util.List;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 64: another mod's page, registered through SettingsExtensions, has a sidebar row and opens through createScreen. */
class SettingsExtensionsStartTest {
    @Test
    void aRegisteredPageIsListedAndOpensThroughCreateScreen() throws Exception {
        Class.forName(OtherModSettingsPage.class.getName(), true, Main.bootstrap()).getMethod("register").invoke(null);
        StartHarness.Session session = StartHarness.run(
                "modconfig", "tick", "screen", "click 40 77", "tick", "screen", "click 334 46", "tick", "screen");
        assertTrue(session.printed("[start] text: Other Mod @ 22 77"), session.output());
        assertEquals(3, session.linesStartingWith("[start] screen: com.rennotec.client.screen.SettingsScreen").size(), session.output());
        List<String> lines = session.lines();
        List<String> reopened = lines.subList(lines.lastIndexOf("[start] screen: com.rennotec.client.screen.SettingsScreen"), lines.size());
        assertTrue(reopened.stream().anyMatch(line -> line.startsWith("[start] text: Other Mod options @")), session.output());
    }
}
