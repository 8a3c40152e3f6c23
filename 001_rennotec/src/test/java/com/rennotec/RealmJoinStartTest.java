/*
 * Checks that joining a realm through the script's "join realm" command leaves a folder under
 * rennotec/Worlds/Realms that holds an overworld waypoint file. One harness session joins, ticks
 * and leaves, and the assertions read only the game folder it returns.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Joining a realm through the Realms screen records it, so its waypoints are kept under Realms. */
class RealmJoinStartTest {
    @Test
    void aJoinedRealmKeepsItsWaypointsUnderRealms() throws Exception {
        StartHarness.Session session = StartHarness.run("join realm My Realm", "tick 3", "leave");
        Path realms = session.file("rennotec/Worlds/Realms");
        assertTrue(Files.isDirectory(realms), session.output());
        try (Stream<Path> worlds = Files.list(realms)) {
            // Matched by prefix because the realm's folder carries more after "My_Realm"
            // (WorldStateStartTest expects My_Realm_Player).
            assertTrue(worlds.anyMatch(world -> world.getFileName().toString().startsWith("My_Realm")
                    && Files.isRegularFile(world.resolve("minecraft_overworld.json"))), session.output());
        }
    }
}
