package com.rennotec.client;

import com.mojang.blaze3d.Blaze3D;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized filesystem paths for the mod.
 *
 * <p>The mod's files live under the Minecraft instance folder:
 * <pre>.minecraft/rennotec/</pre>
 */
public final class ModPaths {

    private static final Logger LOGGER = LoggerFactory.getLogger("rennotec");

    /**
     * Volatile so that an override set on one thread is seen by others. Null means the Minecraft
     * directory is used.
     */
    private static volatile Path gameDirOverrideForTests;

    public enum WorldKind {
        SINGLEPLAYER("Singleplayer"),
        SERVER("Servers"),
        REALM("Realms");

        private final String folderName;

        WorldKind(String folderName) { this.folderName = folderName; }

        public String folderName() { return folderName; }
    }

    private ModPaths() {}

    /** The Minecraft instance ("game") directory. */
    public static Path gameDir() {
        if (gameDirOverrideForTests != null) return gameDirOverrideForTests;
        Minecraft mc = Minecraft.getInstance();
        // Without a Minecraft instance, falls back to the working directory.
        return mc != null ? mc.gameDirectory.toPath() : Path.of(".");
    }

    /** For unit tests only: override the game directory used by path helpers. */
    public static void setGameDirOverrideForTests(Path path) {
        gameDirOverrideForTests = path;
    }

    /** BASE_DIR = {@code .minecraft/rennotec}. */
    public static Path baseDir() {
        return gameDir().resolve("rennotec");
    }

    /** {@code .minecraft/rennotec/config} directory. */
    public static Path configDir() {
        return baseDir().resolve("config");
    }

    /** {@code .minecraft/rennotec/worlds} directory. */
    public static Path worldsDir() {
        return baseDir().resolve("worlds");
    }

    /** {@code .minecraft/rennotec/Worlds} directory holding the per-world folders. */
    public static Path worldsRootDir() {
        // Differs from worldsDir() only by case, so both resolve to one folder on case-insensitive
        // filesystems.
        return baseDir().resolve("Worlds");
    }

    /**
     * Returns the per-world storage folder:
     * {@code .minecraft/rennotec/Worlds/<Singleplayer|Servers|Realms>/<WorldName>/}.
     */
    public static Path worldDir(WorldKind kind, String safeName) {
        // A null kind files the world under Singleplayer, and the name is sanitized again here.
        WorldKind k = (kind != null) ? kind : WorldKind.SINGLEPLAYER;
        String name = sanitizeForFilename(safeName);
        return worldsRootDir().resolve(k.folderName()).resolve(name);
    }

    /** Filesystem name for a dimension's waypoint data file. */
    public static String dimensionFileName(String dimensionId) {
        // Example: "Minecraft:The_Nether" becomes "minecraft_the_nether.json", "mod:a/b" becomes
        // "mod_a_b.json", and null or blank becomes "minecraft_overworld.json".
        String id = (dimensionId == null || dimensionId.isBlank())
                ? "minecraft:overworld"
                : dimensionId.trim().toLowerCase(Locale.ROOT);

        String sanitized = id.replace(':', '_').replace('/', '_');
        sanitized = sanitized.replaceAll("[^a-zA-Z0-9_.-]", "_");
        if (sanitized.isBlank()) sanitized = "unknown";
        return sanitized + ".json";
    }

    /** Filesystem-safe world/server name: characters other than letters, digits, '_', '.' and '-' become '_'. */
    public static String sanitizeForFilename(String raw) {
        // Case is kept: "My World: 2" becomes "My_World__2". Null or blank gives "default".
        if (raw == null || raw.isBlank()) return "default";
        String s = raw.trim();
        s = s.replaceAll("[^a-zA-Z0-9_.-]", "_");
        if (s.isBlank()) s = "default";
        return s;
    }

    /** Short 8-hex-char SHA-1 prefix of the given string. */
    public static String shortHash(String raw) {
        // Null gives "00000000". Otherwise the first 4 digest bytes become two hex digits each,
        // which makes 8 characters.
        if (raw == null) return "00000000";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] out = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(8);
            for (int i = 0; i < 4 && i < out.length; i++) {
                sb.append(String.format("%02x", out[i] & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            // If SHA-1 is unavailable, uses the hex of hashCode, which is not zero-padded and may
            // be shorter than 8 characters.
            return Integer.toHexString(raw.hashCode());
        }
    }

    // ----- Custom Icons folder -------------------------------------------

    /** Folder for custom waypoint icons. */
    public static Path customIconsDir() {
        return configDir().resolve("Custom Icons");
    }

    /** Ensures the Custom Icons folder exists, creating it if necessary. */
    public static Path ensureCustomIconsDir() {
        Path dir = customIconsDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.warn("Failed to create Custom Icons directory at {}", dir, e);
        }
        return dir;
    }

    /** Opens the Custom Icons folder in the OS file manager (creating it first if missing). */
    public static void openCustomIconsInExplorer() {
        Path dir = ensureCustomIconsDir();
        try {
            // A failure is logged and never thrown to the caller.
            Blaze3D.openPath(dir);
        } catch (Throwable t) {
            LOGGER.warn("Failed to open Custom Icons folder {}", dir, t);
        }
    }

    // ----- Legacy paths --------------------------------------------------

    /** Legacy config directory directly under the game directory. */
    public static Path legacyConfigDir() {
        return gameDir().resolve("config");
    }
}
