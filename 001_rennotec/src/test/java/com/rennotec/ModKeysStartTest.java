/*
 * All three tests share one session, played once in play(). The session binds H to Hide Waypoints
 * and presses it twice, makes a folder bound to J and presses J twice, adds a waypoint from chat,
 * then uses the clear-unlocked key and confirms. Each test reads a different slice of that
 * session's output or of the saved world file.
 */
package com.rennotec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The hide-cycle key, the clear-unlocked key and a folder's navigation key. */
class ModKeysStartTest {
    /**
     * Set once by play() and only read by the tests, so the order in which the tests run does not
     * matter.
     */
    private static StartHarness.Session session;

    @BeforeAll
    static void play() throws Exception {
        // These system properties are JVM-wide and stay set for any later test in the same JVM.
        System.setProperty("fabric.development", "true");
        System.setProperty("rennotec.backendUrl", "http://127.0.0.1:1");
        // J is pressed three times. The first press is captured as the folder's binding, which is
        // why only two folder messages are expected.
        session = StartHarness.run(
                "join sp Test", "tick 2",
                // Hide Waypoints has no default key: bind H on the Controls page of the settings.
                "key key.rennotec.open_settings", "tick", "click 45 59", "tick", "click 343 208", "tick", "key h", "tick",
                "key key.keyboard.escape", "tick",
                "key key.rennotec.hide_waypoints", "tick", "key key.rennotec.hide_waypoints", "tick",
                // A folder from the menu's "+" with J as its key, then a waypoint.
                "key key.rennotec.open_menu", "tick 5", "click 37 43", "tick 5", "click 100 64", "tick 5",
                "click 372 117", "tick", "key j", "tick", "click 385 220", "tick 3",
                "key j", "tick", "key j", "tick",
                "chat /wwp_add 10 64 -20", "tick 5", "click 262 207", "tick 3",
                "key key.rennotec.open_menu", "tick 5", "screen", "key key.keyboard.escape", "tick 3",
                "key key.rennotec.clear_unlocked", "tick 3", "screen", "click 315 174", "tick 3",
                "leave");
    }

    @Test
    void theHideKeyCyclesTheVisibility() {
        // Keeping only the overlay lines that mention waypoints stops any other overlay message
        // from breaking this exact two-item list.
        assertEquals(List.of("[overlay] Hiding all waypoints", "[overlay] Showing waypoints"),
                session.linesStartingWith("[overlay] ").stream().filter(line -> line.contains("waypoints")).toList(), session.output());
    }

    @Test
    void aFoldersKeyEntersAndLeavesIt() {
        // Two presses give maximize and then minimize, so the key enters the folder and leaves it
        // again.
        assertEquals(List.of("[overlay] Maximizing \"New Folder\"", "[overlay] Minimizing \"New Folder\""),
                session.linesStartingWith("[overlay] ").stream().filter(line -> line.contains("New Folder")).toList(), session.output());
    }

    @Test
    void theClearKeyAsksThenRemovesTheUnlockedWaypoints() throws Exception {
        // The waypoint added by /wwp_add is listed before the clear, so its absence from the file
        // afterwards is the clear's doing.
        assertTrue(session.printedContaining("[start] text: Chat waypoint (10, 64, -20) @"), session.output());
        // The clear key first opens a confirmation popup, and the click that follows confirms it.
        assertTrue(session.printed("[start] screen: com.rennotec.client.screen.StyledConfirmPopupScreen"), session.output());
        assertTrue(session.printed("[chat] rennoTec: Cleared unlocked waypoints."), session.output());
        String file = Files.readString(session.file("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json"));
        assertFalse(file.contains("Chat waypoint"), file);
        // The folder survives the clear, with its J binding saved.
        assertTrue(file.contains("\"folderKeybind\": \"key.keyboard.j\""), file);
    }
}
