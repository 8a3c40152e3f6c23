/*
 * The host UUID comes from the local session in singleplayer. Otherwise it is parsed from the
 * server address and used to look up the remote session. The session's host UUID and world name
 * are then turned into a pair of string keys. Any missing class, method or session ends in null
 * rather than an exception, so callers must handle a null identity.
 */
package com.rennotec.client.sharing;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Resolves the Essential SPS session identity through reflection.
 *
 * <p>The server key is the SPS host UUID; the world key is a SHA-256 hash of the host UUID and world name.
 */
final class EssentialSharingContextResolver {
    /**
     * Matches a UUID as the first label, followed by the fixed SPS host suffix and an optional
     * port of up to five digits. Group 1 is the UUID.
     */
    private static final Pattern SPS_ADDRESS = Pattern.compile(
            "^([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\\.essential-sps(?::\\d{1,5})?$");

    private EssentialSharingContextResolver() {
    }

    static Identity resolve(Minecraft client) {
        if (client == null) {
            return null;
        }
        try {
            // Loads the class without initialising it, so merely checking for the integration runs
            // none of its static code.
            Class<?> essentialClass = Class.forName(
                    "gg.essential.Essential", false, EssentialSharingContextResolver.class.getClassLoader());
            Object essential = essentialClass.getMethod("getInstance").invoke(null);
            Object connectionManager = essentialClass.getMethod("getConnectionManager").invoke(essential);
            Object spsManager = connectionManager.getClass().getMethod("getSpsManager").invoke(connectionManager);
            Object session;
            // A running integrated server means this client hosts the session, so it is looked up
            // locally rather than by address.
            if (client.getSingleplayerServer() != null) {
                session = spsManager.getClass().getMethod("getLocalSession").invoke(spsManager);
            } else {
                UUID host = hostFromAddress(client.getCurrentServer() == null ? null : client.getCurrentServer().ip);
                if (host == null) {
                    return null;
                }
                Method remoteSession = spsManager.getClass().getMethod("getRemoteSession", UUID.class);
                session = remoteSession.invoke(spsManager, host);
            }
            return identityFromSession(session);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    static Identity identity(UUID host, String worldName) {
        if (host == null || worldName == null || worldName.isBlank()) {
            return null;
        }
        // The name is trimmed first, so "My World" and " My World " hash to the same world key.
        String normalizedWorld = worldName.trim();
        String digest = sha256(host + "\n" + normalizedWorld);
        // The server key holds the raw host UUID. The world key holds only the hash, so the world
        // name itself is not exposed.
        return new Identity("essential-sps:" + host, "essential-world:" + digest);
    }

    static UUID hostFromAddress(String address) {
        if (address == null) {
            return null;
        }
        Matcher matcher = SPS_ADDRESS.matcher(address.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            return UUID.fromString(matcher.group(1));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Reflection failures propagate to resolve, which turns them into null.
     */
    private static Identity identityFromSession(Object session) throws ReflectiveOperationException {
        if (session == null) {
            return null;
        }
        UUID host = (UUID) session.getClass().getMethod("getHostUUID").invoke(session);
        String worldName = (String) session.getClass().getMethod("getWorldName").invoke(session);
        return identity(host, worldName);
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which format as 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    record Identity(String serverKey, String worldKey) {
    }
}
