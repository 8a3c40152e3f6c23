/*
 * Clicks the UI section header on the first settings page, then checks the screen dumps before and
 * after and the section key written to rennotec.json.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A click on a section header collapses the section and the config keeps it collapsed. */
class SettingsSectionCollapseStartTest {
    @Test
    void aHeaderClickCollapsesItsSection() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "screen",
                "click 150 124", "wait 1", "screen");
        String out = session.output();
        List<String> lastScreen = session.lines().subList(session.lines().lastIndexOf("[start] screen: com.rennotec.client.screen.SettingsScreen"), session.lines().size());
        // Checked against the whole output: the first dump shows the UI header at y 122 with UI
        // Scale directly below it at 131.
        assertTrue(out.contains("[start] text: UI @ 94 122") && out.contains("[start] text: UI Scale @ 94 131"), out);
        // After the click the header row shows the > marker at x 401 and its member rows are no
        // longer drawn.
        assertTrue(lastScreen.contains("[start] text: > @ 401 122"), out);
        assertTrue(lastScreen.stream().noneMatch(line -> line.startsWith("[start] text: UI Scale") || line.startsWith("[start] text: Animations")), out);
        // (?s) lets .* cross the line breaks of the pretty-printed JSON; the array must hold
        // exactly the one key GENERAL:0:UI:1.
        assertTrue(Files.readString(session.file("rennotec/config/rennotec.json")).matches("(?s).*\"collapsedSettingsSections\": \\[\\s*\"GENERAL:0:UI:1\"\\s*].*"), out);
    }
}
