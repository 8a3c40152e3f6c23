/*
 * Tests that ChatWaypointIntegration turns a supply-drop chat line into a waypoint request with x
 * and z. Each request is recorded through a callback as "x z". The policy is reset before each
 * test so the mod is allowed.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HopliteSupplyDropChatTest {
    private final List<String> created = new ArrayList<>();

    @BeforeEach
    void allowTheMod() {
        ServerFeaturePolicy.reset();
    }

    /**
     * Wraps the text as a literal Component and passes the overlay flag and config through. The
     * callback records each created x and z.
     */
    private void receive(String text, boolean overlay, ModConfig config) {
        ChatWaypointIntegration.handleIncomingMessage(Component.literal(text), overlay, config,
                (x, z) -> created.add(x + " " + z));
    }

    @Test
    void aSupplyDropLineWithCoordinatesGivesItsXAndZ() {
        // The phrase matches in upper case. Of the triple 120, 70, -45, only x and z are kept.
        receive("A SUPPLY DROP landed at 120, 70, -45!", false, new ModConfig());
        assertEquals(List.of("120 -45"), created);
    }

    @Test
    void noWaypointWithoutPhraseAndCoordinatesOnAChatLineWithTheSwitchesOn() {
        ModConfig dropsOff = new ModConfig();
        dropsOff.hopliteAutoSupplyDropWaypoints = false;
        // A triple without the phrase gives no waypoint.
        receive("Meet at 120 70 -45", false, new ModConfig());
        // The phrase without coordinates gives no waypoint.
        receive("A supply drop is coming!", false, new ModConfig());
        // An overlay line gives no waypoint, even with the phrase and coordinates.
        receive("Supply drop at 120 70 -45", true, new ModConfig());
        // The hopliteAutoSupplyDropWaypoints switch turned off stops creation.
        receive("Supply drop at 120 70 -45", false, dropsOff);
        assertTrue(created.isEmpty());
    }
}
