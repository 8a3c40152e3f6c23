/*
 * Checks that a proxy-style transfer swaps the active waypoint set without a new join, and that
 * transferring back restores the first server's set. The script adds a chat waypoint on the join
 * server and finds the list empty on the other server. After returning, it adds "Back Home". The
 * game folder must then hold exactly two server folders, with both waypoints in the join server's
 * overworld file.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A proxy moves the player to another server without a new join; the waypoint set follows, also back to the join server. */
class ServerTransferStartTest {
    @Test
    void theTransferSwitchesToTheOtherServersWaypointSet() throws Exception {
        // Set before the run so the game in this JVM reads them, including the backend property
        // pointed at a loopback port.
        System.setProperty("fabric.development", "true");
        System.setProperty("rennotec.backendUrl", "http://127.0.0.1:1");
        StartHarness.Session session = StartHarness.run(
                "join server play.network.test", "tick 2",
                "chat /wwp_add 10 64 -20", "tick 5", "click 262 207", "tick 3",
                "transfer survival.network.test", "tick 3",
                "key key.rennotec.open_menu", "tick 5", "screen", "key key.keyboard.escape", "tick 3",
                "transfer play.network.test", "tick 3", "tp 20 -59 20", "tick 2",
                "key key.rennotec.open_menu", "tick 5", "screen", "type Back Home", "click 270 208", "tick 3",
                "key key.keyboard.escape", "tick 3",
                "leave");
        assertTrue(session.printed("[chat] rennoTec: Detected server transfer; switched waypoint set."), session.output());
        assertTrue(session.printedContaining("[start] text: No waypoints yet @"), session.output());
        // Only lines after the transfer back are searched, so the chat waypoint must reappear
        // there, not only before the first transfer.
        int back = session.lines().indexOf("> transfer play.network.test");
        assertTrue(session.lines().subList(back, session.lines().size()).stream()
                .anyMatch(line -> line.startsWith("[start] text: Chat waypoint (10, 64, -20) @")), session.output());
        Path servers = session.file("rennotec/Worlds/Servers");
        List<String> worlds;
        try (Stream<Path> list = Files.list(servers)) {
            worlds = list.map(path -> path.getFileName().toString()).sorted().toList();
        }
        // One folder per server: the join server and the transfer target.
        assertEquals(2, worlds.size(), worlds.toString());
        // Sorting puts the join server's folder first because the transfer folder's name is that
        // name plus a suffix, e.g. "X" sorts before "X__transfer_survival.network.test_25565_…".
        assertTrue(worlds.get(1).startsWith(worlds.get(0) + "__transfer_survival.network.test_25565_"), worlds.toString());
        String joined = Files.readString(servers.resolve(worlds.get(0)).resolve("minecraft_overworld.json"));
        // Both waypoints land in the join server's file: the one made before the transfers and the
        // one made after coming back.
        assertTrue(joined.contains("Chat waypoint") && joined.contains("Back Home"), joined);
    }
}
