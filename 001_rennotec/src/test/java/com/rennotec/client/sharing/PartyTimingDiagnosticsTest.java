/*
 * Checks that PartyTimingDiagnostics adds its FIELD entry to the folder object from begin only
 * after the party-timing switch is turned on, even when the developer preview property is already
 * set.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;
import com.rennotec.client.dev.DeveloperDiagnostics;
import com.rennotec.client.dev.DeveloperPreviewState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PartyTimingDiagnosticsTest {
    @AfterEach
    void clear() {
        // Both the switch and the system property live for the whole JVM, so they are cleared
        // after each test to keep other tests from starting with timing enabled.
        DeveloperDiagnostics.reset();
        System.clearProperty(DeveloperPreviewState.ENABLE_PROPERTY);
    }

    @Test
    void theDevPagesShowPartyTimingSwitchStampsUploadsAtOnce() {
        System.setProperty(DeveloperPreviewState.ENABLE_PROPERTY, "true");
        PartyTimingDiagnostics timing = new PartyTimingDiagnostics();
        assertFalse(timing.begin(new JsonObject()).folder().has(PartyTimingDiagnostics.FIELD));

        DeveloperDiagnostics.setShowPartyTiming(true);
        assertTrue(timing.begin(new JsonObject()).folder().has(PartyTimingDiagnostics.FIELD));
    }
}
