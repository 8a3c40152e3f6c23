/*
 * Drives one session on a Hoplite server address: the player holds a wooden pickaxe whose item
 * data marks it as the trapper pickaxe with a blocks value of 3, looks at a block, taps use and
 * leaves. Leaving writes the world's waypoint file, which the test then reads.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Using the trapper pickaxe on a block on a Hoplite server creates the auto-pick waypoint at the line's end. */
class HopliteAutoPickStartTest {
    @Test
    void theTrapperPickaxeOnABlockCreatesTheAutoPickWaypoint() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join server play.hoplite.gg", "tick",
                "hold minecraft:wooden_pickaxe PublicBukkitValues/hoplite:civid=trapper_pickaxe PublicBukkitValues/hoplite:trapper_pickaxe_blocks=3",
                "look 3 -60 3",
                "key key.use tap",
                "leave");
        String file = Files.readString(session.file("rennotec/Worlds/Servers/play.hoplite.gg/minecraft_overworld.json"));
        // The pattern lets whitespace vary but ties the name to the blocks value, x3 for 3, and
        // pins the position to 2, -62, 2, which is not the looked-at block 3, -60, 3.
        assertTrue(file.matches("(?s).*\"name\": \"AutoPick x3\",\\s*\"pos\": \\[\\s*2,\\s*-62,\\s*2\\s*].*"), session.output() + file);
        assertTrue(file.contains("\"autoPickWaypoint\": true"), file);
    }
}
