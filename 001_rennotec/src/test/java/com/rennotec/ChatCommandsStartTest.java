/*
 * Plays one singleplayer session before all tests and lets each test read its printed lines.
 * Commands are typed in order: two /wwp_add forms, each dumped and closed with escape, then
 * /coords, /wutility before and after a policy payload, the autopick waypoint and /dev. Lines
 * beginning "> " mark each command, so the helpers cut the output into per-command slices. Every
 * test depends on this order, because after() and the index lookups find commands by their first
 * or last occurrence.
 */
package com.rennotec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's chat commands, typed in the chat of a singleplayer world (no /dev here). */
class ChatCommandsStartTest {
    /**
     * Filled once by play() and shared by every test.
     */
    private static StartHarness.Session session;

    @BeforeAll
    static void play() throws Exception {
        // Even with this set, /dev still reaches the server as plain chat, as the last test
        // checks.
        System.setProperty("fabric.development", "true");
        System.setProperty("rennotec.backendUrl", "http://127.0.0.1:1");
        session = StartHarness.run(
                "join sp Test", "tick 2",
                "chat /wwp_add 10 64 -20", "tick", "screen", "key key.keyboard.escape", "tick",
                "chat /wwp_add 5 7", "tick", "screen", "key key.keyboard.escape", "tick",
                "chat /coords", "chat /coords Steve",
                "chat /wutility",
                "payload rennotec:policy byte:1 varint:6", "chat /wutility",
                "payload rennotec:policy byte:1 varint:0",
                "chat /wwp_add autopick", "tick", "chat /dev", "leave");
    }

    /** The lines printed from the given command up to the next one. */
    private static List<String> after(String command) {
        // Finds the exact line "> " + command, so "chat /coords" does not match "> chat /coords
        // Steve". The slice then runs up to the next "> " line. Example: "> chat /coords",
        // "[start] sent: 0 -59 0", "> chat /coords Steve" gives the first two lines. A command
        // that was never printed gives -1 and makes subList throw.
        List<String> lines = session.lines();
        int from = lines.indexOf("> " + command);
        int to = from + 1;
        while (to < lines.size() && !lines.get(to).startsWith("> ")) to++;
        return lines.subList(from, to);
    }

    private static boolean drew(List<String> lines, String text) {
        // The trailing " @" stops "10" from matching a drawn "100".
        return lines.stream().anyMatch(line -> line.startsWith("[start] text: " + text + " @"));
    }

    @Test
    void wwpAddOpensTheCreateFormPrefilled() {
        // after("screen") takes the first dump, which belongs to the three-argument /wwp_add.
        List<String> xyz = after("screen");
        assertTrue(xyz.contains("[start] screen: com.rennotec.client.screen.WaypointListScreen"), session.output());
        assertTrue(drew(xyz, "Chat waypoint") && drew(xyz, "10") && drew(xyz, "64") && drew(xyz, "-20"), String.join("\n", xyz));
        // The second dump belongs to /wwp_add 5 7. It is bounded by /coords, and the missing 64
        // shows the y of the first form was not carried over.
        int second = session.lines().lastIndexOf("> screen");
        List<String> xz = session.lines().subList(second, session.lines().indexOf("> chat /coords"));
        assertTrue(drew(xz, "5") && drew(xz, "7") && !drew(xz, "64"), String.join("\n", xz));
    }

    @Test
    void autopickMakesATestWaypoint() throws Exception {
        assertTrue(session.printed("[overlay] rennoTec: Created AutoPick test waypoint."), session.output());
        String file = Files.readString(session.file("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json"));
        assertTrue(file.contains("\"autoPickWaypoint\": true"), file);
    }

    @Test
    void coordsSendsThePlayersPositionToChatOrToAPlayer() {
        // The exact two-line slice proves that /coords prints nothing locally beyond the message
        // it sends.
        assertEquals(List.of("> chat /coords", "[start] sent: 0 -59 0"), after("chat /coords"));
        assertTrue(session.printed("[start] sent: /msg Steve 0 -59 0"), session.output());
    }

    @Test
    void devIsNoClientCommandWithoutTheProperty() {
        assertEquals(List.of("> chat /dev", "[start] sent: /dev"), after("chat /dev"));
    }

    @Test
    void wutilityPrintsTheServersRestrictions() {
        List<String> lines = session.lines();
        int first = lines.indexOf("> chat /wutility");
        // The first /wutility runs before any policy payload arrives.
        assertEquals("[chat] rennoTec is unrestricted on this server.", lines.get(first + 1));
        // The last /wutility follows the payload sent just before it and lists one line per
        // enabled restriction.
        int second = lines.lastIndexOf("> chat /wutility");
        assertEquals(List.of("[chat] The following W Utilities restrictions are enabled:",
                "[chat] - Disable non-vanilla sneak features", "[chat] - Disable sign-popup suppression"),
                lines.subList(second + 1, second + 4));
    }
}
