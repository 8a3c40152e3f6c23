/*
 * Opens settings, moves to another page, types death into the search field, clicks the single
 * result, and checks that the final dump shows the page holding Death waypoints instead of the
 * result list.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The search finds a row on another page and a click on the result jumps there. */
class SettingsSearchStartTest {
    @Test
    void aSearchResultJumpsToItsPage() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick",
                "click 150 17", "type death", "tick", "screen", "click 160 66", "tick", "screen");
        String out = session.output();
        assertTrue(out.contains("[start] text: 1 result for \"death\""), out);
        // The slice from the last SettingsScreen dump holds only the screen after the result
        // click, so text printed during the search cannot satisfy the checks below.
        List<String> lastScreen = session.lines().subList(session.lines().lastIndexOf("[start] screen: com.rennotec.client.screen.SettingsScreen"), session.lines().size());
        // The trailing space after 94 pins the x coordinate exactly while letting y take any
        // value.
        assertTrue(lastScreen.stream().anyMatch(line -> line.startsWith("[start] text: Death waypoints @ 94 ")), out);
        assertTrue(lastScreen.stream().anyMatch(line -> line.startsWith("[start] text: Zoom with FOV")), out);
        assertTrue(lastScreen.stream().noneMatch(line -> line.contains("Search Results")), out);
    }
}
