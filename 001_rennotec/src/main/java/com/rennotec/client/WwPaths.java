package com.rennotec.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Canonical paths for WaywayPoints. Mod files live under <gameDir>/rennotec/.
 */
@Environment(EnvType.CLIENT)
public final class WwPaths {
  private static final Logger LOGGER = LoggerFactory.getLogger("rennotec");

  /**
   * Volatile so an override set from a test thread is seen by later gameDir() calls on any thread.
   */
  private static volatile Path gameDirOverrideForTests;

  private WwPaths() {
  }

  /**
   * Client instance root directory.
   *
   * @return the Minecraft game directory, or test override, or the current directory when client is unavailable
   */
  public static Path gameDir() {
    if (gameDirOverrideForTests != null) return gameDirOverrideForTests;

    class_310 mc = class_310.method_1551();
    // Falls back to the working directory when no client instance is available.
    return mc != null ? mc.field_1697.toPath() : Path.of(".");
  }

  /**
   * Test hook to override {@link #gameDir()} without initializing the Minecraft client.
   */
  public static void setGameDirOverrideForTests(Path path) {
    gameDirOverrideForTests = path;
  }

  /**
   * Base directory for all WaywayPoints data: <gameDir>/rennotec/
   *
   * @return base directory path
   */
  public static Path baseDir() {
    return gameDir().resolve("rennotec");
  }

  /**
   * Config directory: <gameDir>/rennotec/config/
   *
   * @return config directory path
   */
  public static Path configDir() {
    return baseDir().resolve("config");
  }

  public static Path worldsDir() {
    // "worlds" and "Worlds" differ only in case. On a case-insensitive file system, worldsDir()
    // and worldsRootDir() resolve to the same folder.
    return baseDir().resolve("worlds");
  }

  public static Path worldsRootDir() {
    return baseDir().resolve("Worlds");
  }

  public enum WorldKind {
    SINGLEPLAYER("Singleplayer"),
    SERVER("Servers"),
    REALM("Realms");

    private final String folderName;

    WorldKind(String folderName) {
      this.folderName = folderName;
    }

    public String folderName() {
      return folderName;
    }
  }

  public static Path worldDir(WorldKind kind, String safeName) {
    // A null kind is filed under Singleplayer.
    WorldKind k = kind != null ? kind : WorldKind.SINGLEPLAYER;
    String leaf = sanitizeForFilename(safeName);
    return worldsRootDir().resolve(k.folderName()).resolve(leaf);
  }

  public static String dimensionFileName(String dimensionIdOrNull) {
    String dimId = (dimensionIdOrNull == null || dimensionIdOrNull.isBlank())
        ? "minecraft:overworld"
        : dimensionIdOrNull.trim().toLowerCase(Locale.ROOT);
    // Lowercased and trimmed first, so "Minecraft:The_Nether" becomes "minecraft_the_nether.json";
    // a null or blank id gives "minecraft_overworld.json".
    String leaf = dimId.replace(':', '_').replace('/', '_').replaceAll("[^a-zA-Z0-9_.-]", "_");
    if (leaf.isBlank()) leaf = "unknown";
    return leaf + ".json";
  }

  public static String sanitizeForFilename(String raw) {
    // Null, blank, or whitespace-only input maps to "default"; otherwise "My World!" becomes
    // "My_World_".
    if (raw == null || raw.isBlank()) return "default";
    String out = raw.trim();
    out = out.replaceAll("[^a-zA-Z0-9_.-]", "_");
    if (out.isBlank()) return "default";
    return out;
  }

  public static String shortHash(String raw) {
    // A null input gets a fixed placeholder instead of a digest.
    if (raw == null) return "00000000";
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] out = md.digest(raw.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(8);
      // The first 4 digest bytes give exactly 8 lowercase hex characters.
      for (int i = 0; i < 4 && i < out.length; i++) {
        sb.append(String.format("%02x", out[i] & 0xFF));
      }
      return sb.toString();
    } catch (Exception e) {
      // This fallback may be shorter than 8 characters and never matches the SHA-1 form for the
      // same input.
      return Integer.toHexString(raw.hashCode());
    }
  }

  /**
   * User-placeable PNG icons for waypoint labels.
   *
   * @return {@code <gameDir>/rennotec/config/Custom Icons/}
   */
  public static Path customIconsDir() {
    return configDir().resolve("Custom Icons");
  }

  /**
   * Ensures {@link #customIconsDir()} exists and returns it.
   *
   * @return the custom icons directory path
   */
  public static Path ensureCustomIconsDir() {
    Path dir = customIconsDir();
    try {
      Files.createDirectories(dir);
    } catch (IOException e) {
      // Failure is only logged; the path is still returned and may not exist.
      LOGGER.warn("Failed to create Custom Icons directory at {}", dir, e);
    }
    return dir;
  }

  /**
   * Creates the directory (if needed) and opens it in the system file manager.
   */
  public static void openCustomIconsInExplorer() {
    Path dir = ensureCustomIconsDir();
    try {
      class_156.method_668().method_60932(dir);
    } catch (Throwable t) {
      LOGGER.warn("Failed to open Custom Icons folder {}", dir, t);
    }
  }

  /** Legacy layout (<code>&lt;gameDir&gt;/config/</code>). */
  public static Path legacyConfigDir() {
    return gameDir().resolve("config");
  }
}
