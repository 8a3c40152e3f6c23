/*
 * Runs a session that joins a multiplayer server and types /wwp_add autopick, then checks both the
 * overlay confirmation and the saved waypoint. The server's host names the folder under
 * Worlds/Servers that the overworld file is read from.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** /wwp_add autopick creates the Hoplite auto-pick test waypoint at the player. */
class AutoPickCommandStartTest {
    @Test
    void theCommandCreatesTheTestWaypoint() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join server play.hoplite.gg", "tick",
                "chat /wwp_add autopick", "tick",
                "leave");
        assertTrue(session.printed("[overlay] rennoTec: Created AutoPick test waypoint."), session.output());
        String file = Files.readString(session.file("rennotec/Worlds/Servers/play.hoplite.gg/minecraft_overworld.json"));
        // (?s) lets .* cross the line breaks of the pretty-printed JSON, and \\s* allows any
        // spacing inside the pos array, so only the name and the position [0, -59, 0] are pinned.
        assertTrue(file.matches("(?s).*\"name\": \"AutoPick Test\",\\s*\"pos\": \\[\\s*0,\\s*-59,\\s*0\\s*].*"), file);
    }
}
