/*
 * Plays one scripted session in @BeforeAll, and three tests read its captured lines. The policy
 * payload ending in varint:1 closes the waypoint screen and refuses a later command and key.
 * varint:0 lifts the policy so /dev can open the settings page, and sending varint:1 again leaves
 * that page open. The tests index the "screen" lines by position, so reordering the script's steps
 * shifts what each index means.
 */
package com.rennotec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server's rennotec:policy payload closes the mod's screens and refuses its commands and keys,
 * but not the developer page that /dev (with -Drennotec.devCommands=true) opens.
 */
class ServerPolicyStartTest {
    /**
     * Shared by all tests: the harness allows one run per JVM, so it is filled once.
     */
    private static StartHarness.Session session;

    @BeforeAll
    static void play() throws Exception {
        // Properties are set before the run so the game started in the same JVM reads them;
        // rennotec.devCommands enables /dev.
        System.setProperty("fabric.development", "true");
        System.setProperty("rennotec.backendUrl", "http://127.0.0.1:1");
        System.setProperty("rennotec.devCommands", "true");
        // The four "screen" commands print, in order: the waypoint list opened by /wwp_add, then
        // none after the policy, then none after the refused command and key, then the settings
        // page after /dev and the renewed policy.
        session = StartHarness.run(
                "join sp Test", "tick 2",
                "chat /wwp_add 1 2 3", "tick", "screen",
                "payload rennotec:policy byte:1 varint:1", "tick", "screen",
                "chat /wwp_add 1 2 3", "key key.rennotec.open_menu", "tick", "screen",
                "payload rennotec:policy byte:1 varint:0",
                "chat /dev", "tick 3",
                "payload rennotec:policy byte:1 varint:1", "tick 3", "screen",
                "chat /dev free until 2026-10-31",
                "chat /dev templatepreview angle 45 30", "chat /dev templatepreview angle 45 120");
    }

    private static List<String> screens() {
        return session.linesStartingWith("[start] screen: ");
    }

    @Test
    void thePolicyClosesTheModsScreensAndRefusesItsCommandsAndKeys() {
        assertEquals(List.of("[start] screen: com.rennotec.client.screen.WaypointListScreen", "[start] screen: none",
                "[start] screen: none"), screens().subList(0, 3), session.output());
    }

    @Test
    void theDeveloperPageStaysOpenUnderThePolicy() {
        assertEquals("[start] screen: com.rennotec.client.screen.SettingsScreen", screens().get(3), session.output());
        // The "Disable rennoTec" text shows the developer page actually rendered, not only that
        // its screen class was set.
        assertTrue(session.lines().stream().anyMatch(line -> line.startsWith("[start] text: Disable rennoTec @")), session.output());
    }

    @Test
    void devPrintsItsPreviewsAndSetsThem() {
        assertTrue(session.printed("[chat] Developer previews: /dev free until YYYY-MM-DD | /dev free off. Current date: off. "
                + "Session-only; no free access is granted."), session.output());
        assertTrue(session.printed("[chat] Preview enabled until 2026-10-31. Open Power this party to inspect it. No access is granted."),
                session.output());
        List<String> lines = session.lines();
        // Finds the echoed first angle command. The next two lines must be the second command's
        // echo and its range error, so the 30 degree value printed nothing and 120 was rejected by
        // the 0 to 90 bound.
        int angle = lines.indexOf("> chat /dev templatepreview angle 45 30");
        assertEquals(List.of("> chat /dev templatepreview angle 45 120", "[chat] Double must be between 0.0 and 90.0, found 120.0"),
                lines.subList(angle + 1, angle + 3));
    }
}
