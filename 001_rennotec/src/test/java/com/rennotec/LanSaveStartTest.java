/*
 * Creates Alpha in a LAN world at one port and rejoins the same host at another port. It binds
 * that world to the first save from the settings and opens the menu to print the list.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** LAN save: a LAN world joined under a new port is bound to its earlier save, whose waypoints then show. */
class LanSaveStartTest {
    @Test
    void aLanWorldUsesTheChosenSave() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join server 192.168.1.5:51234", "tick 5",
                "key key.rennotec.open_menu tap", "type Alpha", "click 270 208", "tick",
                "join server 192.168.1.5:40000", "tick 5",
                "key key.rennotec.open_settings tap", "click 40 77", "click 334 132", "tick",
                "click 100 60", "tick", "click 236 204", "tick", "click 310 174", "tick",
                "key escape", "tick", "key key.rennotec.open_menu tap", "tick", "screen",
                "leave");
        // Alpha was created only under port 51234, so seeing it under port 40000 shows the binding
        // took effect.
        assertTrue(session.printedContaining("text: Alpha (0, -60, 0)"), session.output());
        String profiles = Files.readString(session.file("rennotec/config/lan-world-profiles.json"));
        assertTrue(profiles.contains("\"lan-address:192.168.1.5\\n") && profiles.contains("\": \"192.168.1.5_51234\""), profiles);
    }
}
