/*
 * Recognizes server addresses on the hoplite.gg domain or any of its subdomains, with an optional
 * port that defaults to 25565, and compares two addresses by that port.
 */
package com.rennotec.client.hoplite;

import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class HopliteNetwork {
    private static final Pattern HOST = Pattern.compile("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)*hoplite\\.gg");

    private HopliteNetwork() {
    }

    public static boolean isAddress(String address) {
        return port(address) > 0;
    }

    public static boolean sameNetwork(String first, String second) {
        if (first == null || second == null || first.isBlank() || second.isBlank()) return false;
        if (first.equals(second)) return true;
        // Different strings count as one network only when both parse on port 25565, so
        // "hoplite.gg" and "eu.hoplite.gg" match but "hoplite.gg:25566" and "hoplite.gg" do not.
        return port(first) == 25565 && port(second) == 25565;
    }

    /**
     * Returns the parsed port, or -1 for null, a malformed port or a host outside the domain.
     */
    private static int port(String address) {
        if (address == null) return -1;
        String host = address.trim().toLowerCase(Locale.ROOT);
        int port = 25565;
        int colon = host.indexOf(':');
        if (colon >= 0) {
            String value = host.substring(colon + 1);
            // Capping the port at five digits keeps parseInt from overflowing, and the range check
            // below then rejects values such as 99999.
            if (!value.matches("[0-9]{1,5}")) return -1;

            port = Integer.parseInt(value);
            if (port < 1 || port > 65535) return -1;
            host = host.substring(0, colon);
        }
        // One trailing dot is dropped, so "hoplite.gg." is accepted like "hoplite.gg".
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host.length() <= 253 && HOST.matcher(host).matches() ? port : -1;
    }
}
