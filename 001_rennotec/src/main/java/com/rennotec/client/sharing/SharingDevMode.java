/*
 * Reads a trimmed development session token from a system property, but only when an environment
 * check passes; otherwise it yields an empty string, and "active" means the token is non-empty.
 */
package com.rennotec.client.sharing;

import java.util.function.BooleanSupplier;

final class SharingDevMode {
    private static final String TOKEN_PROPERTY = "rennotec.devSessionToken";

    private SharingDevMode() {
    }

    static String sessionToken() {
        return sessionToken(SharingDevMode::development);
    }

    /**
     * Callers may supply their own check; the default one returns false, so the no-argument
     * overloads always yield "" and false.
     */
    static String sessionToken(BooleanSupplier environment) {
        if (!environment.getAsBoolean()) return "";
        String token = System.getProperty(TOKEN_PROPERTY, "");
        return token == null ? "" : token.trim();
    }

    static boolean active() {
        return !sessionToken().isEmpty();
    }

    static boolean active(BooleanSupplier environment) {
        return !sessionToken(environment).isEmpty();
    }

    private static boolean development() {
        return false;
    }
}
