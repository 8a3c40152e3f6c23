/*
 * Picks the backend origin once, lazily, from the rennotec.backendUrl system property. It falls
 * back to the production URI unless Fabric reports a development environment and the override
 * passes validation in select. The other methods build on that origin: HTTP endpoints and named
 * hosts are resolved against it, and event sockets reuse its authority with a ws or wss scheme.
 * Login URIs are checked against it, and the auth file path is keyed by it, so development
 * credentials live in a different file from production ones.
 */
package com.rennotec.client.sharing;

import java.net.URI;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Exposes backend authority only after Fabric's environment proves it is development. */
@Environment(EnvType.CLIENT)
public final class SharingBackend {
    private static final URI PRODUCTION = URI.create("https://sharing.example");

    private SharingBackend() {}

    /**
     * The holder defers reading the property and querying Fabric until origin() is first called,
     * so a rejected override surfaces as a class initialization error on that first call.
     */
    private static final class Selected {
        private static final URI ORIGIN = configuredOrigin(System.getProperty("rennotec.backendUrl"));
    }

    static URI configuredOrigin(final String override) {
        return configuredOrigin(override, SharingBackend::development);
    }

    static URI configuredOrigin(
        final String override, final java.util.function.BooleanSupplier environment) {
        // An absent or blank override returns production without invoking the supplier, so Fabric
        // is only queried when an override is present.
        if (override == null || override.isBlank()) return PRODUCTION;
        final boolean development;
        try {
            development = environment.getAsBoolean();
        } catch (final RuntimeException | LinkageError unavailable) {
            throw new IllegalStateException(
                "Cannot verify development environment for backend override", unavailable);
        }
        return select(override, development);
    }

    private static boolean development() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    static URI origin() {
        return Selected.ORIGIN;
    }

    static URI endpoint(final String path) {
        return origin().resolve(path);
    }

    /**
     * A host the code names (the backend's, Mojang's, the skin service's) as it is reached: as
     * named in production, on the development origin when one is set.
     */
    public static URI host(final String url) {
        final URI uri = URI.create(url);
        return PRODUCTION.equals(origin()) ? uri : origin().resolve(uri.getRawPath());
    }

    static URI events() {
        return events(origin());
    }

    static URI events(final URI origin) {
        return socket(origin, "/api/v1/sharing/events");
    }

    static URI eventsV2() {
        return eventsV2(origin());
    }

    static URI eventsV2(final URI origin) {
        return socket(origin, "/api/v2/sharing/events");
    }

    private static URI socket(final URI origin, final String path) {
        // Any scheme other than https maps to ws, so an http loopback origin yields a ws socket
        // URI.
        final var scheme = "https".equals(origin.getScheme()) ? "wss" : "ws";
        return URI.create(scheme + "://" + origin.getRawAuthority() + path);
    }

    static URI select(final String override, final boolean development) {
        if (!development || override == null || override.isBlank()) return PRODUCTION;
        final URI uri = URI.create(override.trim());
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        final String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(java.util.Locale.ROOT);
        final boolean loopback = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
        if ((!scheme.equals("https") && (!scheme.equals("http") || !loopback)) || host.isEmpty()
            || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
            || (!uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/"))
            || uri.getPort() == 0 || uri.getPort() > 65535)
            throw new IllegalArgumentException("Development backend must be an HTTPS origin or an HTTP loopback origin");
        final int port = uri.getPort();
        final int defaultPort = scheme.equals("https") ? 443 : 80;
        return URI.create(scheme + "://" + host + (port < 0 || port == defaultPort ? "" : ":" + port));
    }

    static boolean allowsLogin(final URI uri) {
        return sameOrigin(origin(), uri);
    }

    static boolean sameOrigin(final URI origin, final URI uri) {
        if (uri == null || uri.getRawUserInfo() != null || uri.getHost() == null) return false;
        return origin.getScheme().equalsIgnoreCase(uri.getScheme())
            && origin.getHost().equalsIgnoreCase(uri.getHost())
            && port(origin) == port(uri);
    }

    private static int port(final URI uri) {
        return uri.getPort() >= 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
    }

    static Path authPath(final Path configFolder) {
        return authPath(configFolder, origin());
    }

    static Path authPath(final Path configFolder, final URI origin) {
        // Production uses one fixed file name; every other origin gets its own file, named by the
        // hex SHA-256 of its string form, in a separate folder.
        if (PRODUCTION.equals(origin)) return configFolder.resolve("rennotec-sharing.json");
        try {
            final String key = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                .digest(origin.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            return configFolder.resolve("rennotec-sharing-dev").resolve(key + ".json");
        } catch (final java.security.NoSuchAlgorithmException impossible) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new IllegalStateException(impossible);
        }
    }
}
