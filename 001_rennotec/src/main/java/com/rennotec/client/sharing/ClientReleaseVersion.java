/*
 * Loads the release version once, when the class initialises, and returns that cached value on
 * every later call.
 */
package com.rennotec.client.sharing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Release version read from the bundled resource; missing or invalid values yield an empty string. */
final class ClientReleaseVersion {
    private static final String RELEASE = load();

    private ClientReleaseVersion() {
    }

    static String current() {
        return RELEASE;
    }

    static String validated(String value) {
        // Allows a leading digit plus up to 47 more characters, 48 in all. The whole string must
        // match, so a trailing newline or space makes it empty.
        return value != null && value.matches("[0-9][0-9A-Za-z.+_-]{0,47}") ? value : "";
    }

    private static String load() {
        try (InputStream stream = ClientReleaseVersion.class.getResourceAsStream(
                "/assets/rennotec/release-version.txt")) {
            // Reads at most 49 bytes, one more than a valid value can hold, so an over-long file
            // fails validation instead of being cut short.
            return stream == null ? "" : validated(new String(stream.readNBytes(49), StandardCharsets.US_ASCII));
        } catch (IOException ignored) {
            return "";
        }
    }
}
