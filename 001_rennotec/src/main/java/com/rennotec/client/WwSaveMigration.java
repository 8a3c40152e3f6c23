/*
 * Makes a one-time backup of legacy save data from the base directory into a sibling folder.
 * ensureOldDataBackupIfNeeded does the work at most once until resetForTests clears the flag. It
 * skips a missing base or an existing backup; otherwise it builds the copy in a .tmp sibling, adds
 * a readme, and moves it to the final name. copyLegacyFiles picks files by parsing them with Gson:
 * waypoint JSON without the current dimension-save markers, and configs whose saveMigrationVersion
 * is below CURRENT_SAVE_MIGRATION_VERSION. Errors are logged and the temp folder is removed; the
 * final name appears only through the last move.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class WwSaveMigration {
	/**
	 * A config counts as legacy below this value; a missing or unreadable field reads as 0, so
	 * such configs are backed up.
	 */
	public static final int CURRENT_SAVE_MIGRATION_VERSION = 1;

	private static final Logger LOGGER = LoggerFactory.getLogger("rennotec");
	private static final Gson GSON = new GsonBuilder().create();
	private static final String OLD_BACKUP_FOLDER = "rennotec_old";

	/**
	 * Guards the one-time check; every read and write of it happens inside synchronized methods.
	 */
	private static volatile boolean backupChecked;

	private WwSaveMigration() {
	}

	/**
	 * The backup sits beside the base directory. For example, /game/rennotec gives
	 * /game/rennotec_old. A base with no parent falls back to WwPaths.gameDir().
	 */
	public static Path oldBackupDir() {
		Path base = WwPaths.baseDir();
		Path parent = base.toAbsolutePath().normalize().getParent();
		return (parent != null ? parent : WwPaths.gameDir()).resolve(OLD_BACKUP_FOLDER);
	}

	public static synchronized void ensureOldDataBackupIfNeeded() {
		if (backupChecked) return;
		// Set before any work, so a failed attempt is not retried within the session unless
		// resetForTests clears it.
		backupChecked = true;

		Path oldDir = WwPaths.baseDir();
		if (!Files.exists(oldDir)) return;

		Path backupDir = oldBackupDir();
		// An existing backup is never overwritten; only its readme is restored if absent.
		if (Files.exists(backupDir)) {
			ensureReadme(backupDir);
			return;
		}

		// For example, rennotec_old becomes rennotec_old.tmp in the same parent, which is the
		// shape deleteTempBackupIfSafe requires.
		Path tempBackupDir = backupDir.resolveSibling(backupDir.getFileName().toString() + ".tmp");
		try {
			// Clears a leftover .tmp from an interrupted run so stale files don't mix into the new
			// copy.
			deleteTempBackupIfSafe(tempBackupDir, backupDir);
			Files.createDirectories(tempBackupDir);
			boolean copiedLegacyFiles = copyLegacyFiles(oldDir, tempBackupDir);
			// With nothing legacy found, the empty temp folder is removed, so no backup folder
			// appears at all.
			if (!copiedLegacyFiles) {
				deleteTempBackupIfSafe(tempBackupDir, backupDir);
				LOGGER.info("Skipped rennoTec pre-0.6.0 backup because no legacy files were found in {}", oldDir);
				return;
			}

			// The readme goes into the temp folder so it arrives with the copy in the same move.
			ensureReadme(tempBackupDir);
			try {
				// An atomic rename makes the backup appear complete or not at all; where the file
				// system can't do that, a plain move is used.
				Files.move(tempBackupDir, backupDir, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tempBackupDir, backupDir);
			}
			LOGGER.info("Created rennoTec pre-0.6.0 backup at {}", backupDir);
		} catch (Exception e) {
			// Cleanup errors are swallowed so the original failure is the one logged.
			try {
				deleteTempBackupIfSafe(tempBackupDir, backupDir);
			} catch (Exception ignored) {
			}
			LOGGER.warn("Failed to create rennoTec pre-0.6.0 backup at {}", backupDir, e);
		}
	}

	public static synchronized void resetForTests() {
		backupChecked = false;
	}

	/**
	 * Gathers legacy data from three places: the worlds subtree, the config file with its .bak,
	 * and any other top-level JSON file or folder holding a legacy save. Returns true if anything
	 * was copied, which decides whether a backup is kept.
	 */
	private static boolean copyLegacyFiles(Path sourceRoot, Path targetRoot) throws IOException {
		boolean copied = false;
		// Matches worlds by exact, case-sensitive name, while the loop below skips every casing of
		// it.
		Path legacyWorlds = findDirectChild(sourceRoot, "worlds");
		if (legacyWorlds != null && Files.exists(legacyWorlds)) {
			copied |= copyLegacyWaypointTree(legacyWorlds, targetRoot.resolve("worlds"));
		}

		Path config = sourceRoot.resolve("config").resolve("rennotec.json");
		boolean legacyConfig = isLegacyConfig(config);
		if (legacyConfig) {
			copyFile(config, targetRoot.resolve("config").resolve("rennotec.json"));
			copied = true;
		}

		Path configBackup = sourceRoot.resolve("config").resolve("rennotec.json.bak");
		// The .bak is kept when it is legacy itself, or when the main config is legacy and a .bak
		// exists, so the pair stays together.
		if (isLegacyConfig(configBackup) || (legacyConfig && Files.exists(configBackup))) {
			copyFile(configBackup, targetRoot.resolve("config").resolve("rennotec.json.bak"));
			copied = true;
		}

		try (Stream<Path> stream = Files.list(sourceRoot)) {
			for (Path child : stream.toList()) {
				String name = child.getFileName().toString();
				// config, worlds and the backup folder are handled above or must not be copied
				// into the backup, so they are skipped in any letter case.
				if (isReservedTopLevelPath(name)) continue;

				if (Files.isRegularFile(child) && name.toLowerCase(Locale.ROOT).endsWith(".json") && isLegacyWaypointSave(child)) {
					copyFile(child, targetRoot.resolve(name));
					copied = true;
				} else if (Files.isDirectory(child) && containsLegacyWaypointSave(child)) {
					copyTree(child, targetRoot.resolve(name));
					copied = true;
				}
			}
		}

		return copied;
	}

	private static boolean isReservedTopLevelPath(String name) {
		String normalized = name.toLowerCase(Locale.ROOT);
		return "config".equals(normalized)
			|| "worlds".equals(normalized)
			|| OLD_BACKUP_FOLDER.equals(normalized);
	}

	/**
	 * Returns null when no child has exactly that name.
	 */
	private static Path findDirectChild(Path dir, String exactName) throws IOException {
		try (Stream<Path> stream = Files.list(dir)) {
			return stream
				.filter(child -> child.getFileName().toString().equals(exactName))
				.findFirst()
				.orElse(null);
		}
	}

	/**
	 * Same selection as the top-level loop, without reserved names: each legacy JSON file, or
	 * folder containing one, is copied under the same name.
	 */
	private static boolean copyLegacyWaypointTree(Path sourceRoot, Path targetRoot) throws IOException {
		boolean copied = false;
		try (Stream<Path> stream = Files.list(sourceRoot)) {
			for (Path child : stream.toList()) {
				String name = child.getFileName().toString();
				if (Files.isRegularFile(child) && name.toLowerCase(Locale.ROOT).endsWith(".json") && isLegacyWaypointSave(child)) {
					copyFile(child, targetRoot.resolve(name));
					copied = true;
				} else if (Files.isDirectory(child) && containsLegacyWaypointSave(child)) {
					copyTree(child, targetRoot.resolve(name));
					copied = true;
				}
			}
		}
		return copied;
	}

	/**
	 * Stops at the first legacy JSON file found anywhere below; when it returns true, copyTree
	 * then copies the whole folder, current saves included.
	 */
	private static boolean containsLegacyWaypointSave(Path dir) throws IOException {
		try (Stream<Path> stream = Files.walk(dir)) {
			for (Path path : stream.toList()) {
				if (Files.isRegularFile(path)
					&& path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")
					&& isLegacyWaypointSave(path)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Decides by content: a top-level array is legacy; an object is legacy if it has version or
	 * waypoints and is not a current dimension save; null, an empty file and other primitives are
	 * not. For example {"waypoints":[]} is legacy, but adding "format":10 makes it current.
	 */
	private static boolean isLegacyWaypointSave(Path path) {
		if (!Files.isRegularFile(path)) return false;
		try (Reader reader = Files.newBufferedReader(path)) {
			JsonElement root = GSON.fromJson(reader, JsonElement.class);
			if (root == null || root.isJsonNull()) return false;
			if (root.isJsonArray()) return true;
			if (!root.isJsonObject()) return false;

			JsonObject obj = root.getAsJsonObject();
			if (isCurrentDimensionSave(obj)) return false;
			return obj.has("version") || obj.has("waypoints");
		} catch (Exception ignored) {
			// Unreadable files are treated as legacy so they get preserved.
			return true;
		}
	}

	/**
	 * Current means an integer "format" of 10 or more, or a primitive "schema" starting with
	 * "rennotec.". For example, format 9 without a schema is not current.
	 */
	private static boolean isCurrentDimensionSave(JsonObject obj) {
		if (getInt(obj, "format", -1) >= 10) return true;
		JsonElement schema = obj.get("schema");
		return schema != null && schema.isJsonPrimitive() && schema.getAsString().startsWith("rennotec.");
	}

	/**
	 * A missing file is not legacy; one that fails to read or isn't a JSON object is treated as
	 * legacy so it gets preserved. Otherwise the version decides: no field reads 0 and is legacy,
	 * a value of 1 is not.
	 */
	private static boolean isLegacyConfig(Path path) {
		if (!Files.isRegularFile(path)) return false;
		try (Reader reader = Files.newBufferedReader(path)) {
			JsonElement root = GSON.fromJson(reader, JsonElement.class);
			if (root == null || !root.isJsonObject()) return true;
			JsonObject obj = root.getAsJsonObject();
			return getInt(obj, "saveMigrationVersion", 0) < CURRENT_SAVE_MIGRATION_VERSION;
		} catch (Exception ignored) {
			return true;
		}
	}

	/**
	 * Returns fallback for a missing or non-primitive field, or when getAsInt throws, as for a
	 * string that isn't a number.
	 */
	private static int getInt(JsonObject obj, String name, int fallback) {
		JsonElement el = obj.get(name);
		if (el != null && el.isJsonPrimitive()) {
			try {
				return el.getAsInt();
			} catch (Exception ignored) {
				return fallback;
			}
		}
		return fallback;
	}

	/**
	 * Files.walk lists a directory before its contents, so directories exist before their files
	 * are copied. Files.copy throws if a target already exists.
	 */
	private static void copyTree(Path sourceRoot, Path targetRoot) throws IOException {
		try (Stream<Path> stream = Files.walk(sourceRoot)) {
			for (Path source : stream.toList()) {
				Path relative = sourceRoot.relativize(source);
				Path target = targetRoot.resolve(relative);
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					Path parent = target.getParent();
					if (parent != null) Files.createDirectories(parent);
					Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	private static void copyFile(Path source, Path target) throws IOException {
		Path parent = target.getParent();
		if (parent != null) Files.createDirectories(parent);
		Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Deletes recursively only a path in the same parent as the final backup whose name ends in
	 * .tmp; any other path raises IOException instead.
	 */
	private static void deleteTempBackupIfSafe(Path tempBackupDir, Path finalBackupDir) throws IOException {
		if (tempBackupDir == null || finalBackupDir == null || !Files.exists(tempBackupDir)) return;
		Path temp = tempBackupDir.toAbsolutePath().normalize();
		Path expectedParent = finalBackupDir.toAbsolutePath().normalize().getParent();
		if (expectedParent == null
			|| !expectedParent.equals(temp.getParent())
			|| !temp.getFileName().toString().endsWith(".tmp")) {
			throw new IOException("Refusing to delete unexpected migration temp path: " + temp);
		}

		try (Stream<Path> stream = Files.walk(temp)) {
			// Reverse order puts children before their parents, so each directory is already empty
			// when deleted.
			for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(path);
			}
		}
	}

	/**
	 * Writes the readme only if absent, creating the folder if needed; a write failure is logged,
	 * not thrown, so it never aborts the backup.
	 */
	private static void ensureReadme(Path backupDir) {
		Path readme = backupDir.resolve("readme.txt");
		if (Files.exists(readme)) return;

		String text = """
			This folder contains legacy pre-0.6.0 rennoTec files copied before the 0.6.0 migration.

			To downgrade back to the previous version:

			1. Close Minecraft.
			2. Delete the current .minecraft/rennotec folder.
			3. Rename .minecraft/rennotec_old to .minecraft/rennotec.
			4. Launch the older version of the mod.
			""";

		try {
			Files.createDirectories(backupDir);
			Files.writeString(readme, text);
		} catch (IOException e) {
			LOGGER.warn("Failed to write rennoTec migration backup readme at {}", readme, e);
		}
	}
}
