package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** On a server under hoplite.gg, a chat line with coordinates and "supply drop" creates a supply-drop waypoint. */
class HopliteSupplyDropStartTest {
    @Test
    void aSupplyDropLineCreatesItsWaypoint() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join server play.hoplite.gg", "tick",
                "receive A SUPPLY DROP has landed at 10, 70, -20!", "tick",
                "leave");
        String file = Files.readString(session.file("rennotec/Worlds/Servers/play.hoplite.gg/minecraft_overworld.json"));
        assertTrue(file.matches("(?s).*\"name\": \"Supply Drop 1\",\\s*\"pos\": \\[\\s*10,\\s*\\S+\\s*-20\\s*].*"), file);
        assertTrue(file.contains("\"autoSupplyDrop\": true"), file);
    }
}
