/*
 * Tests how ServerFeaturePolicy applies a WaypointsPolicyPayload decoded from raw bytes, and how
 * it merges that server mask with developer restrictions. decode casts ints to bytes and runs the
 * payload codec, so tests can supply exact buffers, malformed ones included. The policy, the
 * developer restrictions and the toast are static, so all three are cleared after each test.
 */
package com.rennotec.client;

import com.rennotec.client.screen.UiToast;
import com.rennotec.protocol.WaypointsFeature;
import com.rennotec.protocol.WaypointsPolicyPayload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerFeaturePolicyTest {
    @AfterEach
    void allowEverything() {
        ServerFeaturePolicy.reset();
        ServerFeaturePolicy.resetDeveloperRestrictions();
        UiToast.clear();
    }

    private static WaypointsPolicyPayload decode(int... bytes) {
        byte[] raw = new byte[bytes.length];
        // The byte cast keeps the low 8 bits, so 0xFF becomes the byte -1.
        for (int i = 0; i < bytes.length; i++) raw[i] = (byte) bytes[i];
        return WaypointsPolicyPayload.CODEC.decode(new RegistryFriendlyByteBuf(raw));
    }

    @Test
    void theEntireModBitDisablesEveryFeatureAndTheOthersOnlyTheirOwn() {
        // The first byte is version 1. Mask 2 disables only sneak modifications and leaves the mod
        // allowed.
        assertTrue(ServerFeaturePolicy.apply(decode(1, 2)));
        assertTrue(ServerFeaturePolicy.allowsMod());
        assertFalse(ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS));
        assertTrue(ServerFeaturePolicy.allows(WaypointsFeature.SIGN_MODIFICATIONS));

        // Mask 1 is the whole-mod bit, which also turns off unrelated features such as sign
        // modifications.
        assertTrue(ServerFeaturePolicy.apply(decode(1, 1)));
        assertFalse(ServerFeaturePolicy.allowsMod());
        assertFalse(ServerFeaturePolicy.allows(WaypointsFeature.SIGN_MODIFICATIONS));
    }

    @Test
    void anotherVersionAShortBufferOrANegativeMaskLeaveThePolicyAsItWas() {
        ServerFeaturePolicy.apply(decode(1, 4));
        // For a version-2 payload, a missing mask and the test's negative-mask bytes, apply
        // returns false each time. Mask 4 from the first apply stays in force.
        assertFalse(ServerFeaturePolicy.apply(decode(2, 1)));
        assertFalse(ServerFeaturePolicy.apply(decode(1)));
        assertFalse(ServerFeaturePolicy.apply(decode(1, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F)));
        assertEquals(4, ServerFeaturePolicy.disabledMask());
    }

    @Test
    void developerRestrictionsAddToTheServersAndAChangePostsTheNotice() {
        ServerFeaturePolicy.apply(decode(1, 2));
        ServerFeaturePolicy.setDeveloperRestriction(WaypointsFeature.SIGN_MODIFICATIONS, true);
        // The server's sneak bit 2 ORed with the developer's sign bit 4 gives 6.
        assertEquals(6, ServerFeaturePolicy.disabledMask());
        // The notice lists every disabled feature under one heading.
        assertEquals("Disabled on this server:\n\n- Non-vanilla sneak features\n- Sign-popup suppression",
                UiToast.current(System.currentTimeMillis()).text());
        ServerFeaturePolicy.reset();
        ServerFeaturePolicy.resetDeveloperRestrictions();
        // Only after both resets is the mask back to 0, and no toast is current any more.
        assertEquals(0, ServerFeaturePolicy.disabledMask());
        assertEquals(null, UiToast.current(System.currentTimeMillis()));
    }
}
