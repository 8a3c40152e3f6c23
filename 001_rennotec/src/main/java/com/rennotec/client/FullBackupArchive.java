/*
 * Packs the mod's data folder into a zip whose manifest records each entry's size and SHA-256
 * hash, and unpacks such a zip into a fresh staging folder after checking it. create walks the
 * data folder and filters names through allowed. It reads each file with readBounded, checks
 * content with validateContent in complete mode, and writes it through writeEntry, which also
 * fills the manifest's "files" object. The keybindings entry and then manifest.json are written
 * after the walk. extract checks the manifest first, then checks every "data/" entry against
 * allowed, its manifest record and validateContent, and deletes the staging folder on any failure.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennotec.client.label.preset.LabelPreset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Backup archive codec with strict paths, manifest checks, and bounded extraction. */
public final class FullBackupArchive {
	/**
	 * Writes the manifest, and binds settings, preset and template JSON to their classes during
	 * validation.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Per-entry byte limit (64 MiB), enforced through readBounded both when writing and when
	 * reading.
	 */
	static final long MAX_FILE = 64L * 1024 * 1024;
	/**
	 * Cap on the running total of entry bytes (512 MiB); the manifest is not counted.
	 */
	static final long MAX_TOTAL = 512L * 1024 * 1024;
	/**
	 * Cap on data entries; extract allows one extra archive entry for manifest.json.
	 */
	static final int MAX_FILES = 10_000;
	/**
	 * File names accepted directly under "config/" by allowed.
	 */
	private static final Set<String> CONFIG = Set.of(
		"rennotec.json", "rennotec_label_presets.json", "rennotec_templates.json",
		"lan-world-profiles.json", "world-save-labels.json", "backup-keybindings.json");
	/**
	 * Manifest keys demanded by requireCore; validateContent also requires these files to be JSON
	 * objects.
	 */
	private static final Set<String> REQUIRED = Set.of(
		"config/rennotec.json", "config/rennotec_label_presets.json", "config/rennotec_templates.json");
	private FullBackupArchive() {}
	/**
	 * Whitelist for relative "/"-separated paths, applied to files found on disk, manifest keys
	 * and archive entries. Segments that are empty, "." or "..", end in a dot or space, or match a
	 * Windows device name such as "nul.txt" make the whole path fail.
	 */
	static boolean allowed(String name) {
		if (name == null || name.length() > 512 || name.indexOf('\\') >= 0
			|| name.indexOf(':') >= 0 || name.startsWith("/")) return false;
		for (String part : name.split("/", -1))
			if (part.isBlank() || part.equals(".") || part.equals("..")
				|| part.endsWith(".") || part.endsWith(" ")
				|| part.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?")) return false;
		// Icon files pass at any depth below this folder, but only with an image extension, in any
		// letter case.
		if (name.startsWith("config/Custom Icons/"))
			return name.matches("(?i).*\\.(png|jpg|jpeg|bmp|gif|tga)");
		if (name.equals("config/colors/waypoint_menu_palettes.json")) return true;
		// substring(7) strips "config/", so "config/rennotec.json" passes while
		// "config/sub/rennotec.json" fails, because the rest must equal a listed name exactly.
		if (name.startsWith("config/")) return CONFIG.contains(name.substring(7));
		// Save-area files pass at any depth when they end in .json or .bak, in any case.
		if ((name.startsWith("Worlds/") || name.startsWith("worlds/")
			|| name.startsWith("Deleted Saves/")) && name.matches("(?i).*\\.(json|bak)"))
			return true;
		return legacyPath(name);
	}
	/**
	 * Legacy waypoint files have one to three segments outside the reserved prefixes and end in
	 * lowercase .json or .bak: "server/overworld.json" passes, and "a/b/c/d.json" (four segments)
	 * fails.
	 */
	static boolean legacyPath(String name) {
		return !name.startsWith("config/") && !name.startsWith("Worlds/")
			&& !name.startsWith("worlds/") && !name.startsWith("Deleted Saves/")
			&& name.matches("[^/]+(/[^/]+){0,2}\\.(json|bak)");
	}
	/**
	 * Sniffs legacy content: an object with "items" or "waypoints", or a non-empty array whose
	 * first element is an object with "x". Parse errors give false instead of throwing, and .bak
	 * files are parsed as JSON too.
	 */
	static boolean legacyContent(byte[] bytes) {
		try {
			JsonElement el = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			return el.isJsonObject()
				? el.getAsJsonObject().has("items") || el.getAsJsonObject().has("waypoints")
				: el.isJsonArray() && el.getAsJsonArray().size() > 0
					&& el.getAsJsonArray().get(0).isJsonObject()
					&& el.getAsJsonArray().get(0).getAsJsonObject().has("x");
		} catch (RuntimeException e) { return false; }
	}
	/**
	 * Complete mode, so any unreadable file or failed validation aborts the backup.
	 */
	public static void create(Path data, Path archive) throws IOException {
		create(data, archive, true);
	}
	/** Writes a complete backup; if that fails, copies any readable payload under a manifest marked incomplete. */
	static void createRecovery(Path data, Path archive) throws IOException {
		// The second, incomplete pass runs only after the first throws IOException, and it targets
		// the same archive path.
		try { create(data, archive, true); } catch (IOException incomplete) { create(data, archive, false); }
	}
	private static void create(Path data, Path archive, boolean complete) throws IOException {
		// Both paths are normalized so that startsWith compares resolved segments; writing the
		// archive inside the data folder is refused.
		data = data.toAbsolutePath().normalize();
		archive = archive.toAbsolutePath().normalize();
		if (archive.startsWith(data)) throw new IOException("Save the backup outside the rennotec data folder.");
		Files.createDirectories(archive.getParent());
		// The zip is built in a temp file beside the target, so an existing archive is replaced
		// only by the final move and survives any earlier failure.
		Path temporary = Files.createTempFile(archive.getParent(), ".wwbackup-", ".tmp");
		JsonObject files = new JsonObject();
		// Holds lower-cased names, so paths differing only in letter case count as duplicates;
		// these would collide on a case-insensitive file system at restore.
		Set<String> names = new HashSet<>();
		long total = 0;
		try {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
			if (Files.exists(data)) try (Stream<Path> paths = Files.walk(data)) {
				// Only regular files, not followed through links; sorting keeps the entry order
				// stable from run to run.
				for (Path file : paths.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).sorted().toList()) {
					// Separators are converted to "/" so allowed and the manifest see the same
					// form on every platform.
					String name = data.relativize(file).toString().replace('\\', '/');
					// The on-disk keybindings file is skipped because a freshly captured copy is
					// appended after the walk.
					if (name.equals("config/backup-keybindings.json") || !allowed(name)) continue;
					checkParents(data, file);
					if (!names.add(name.toLowerCase(Locale.ROOT)) || names.size() > MAX_FILES)
						throw new IOException("Too many or ambiguous backup files.");
					byte[] bytes;
					// Recovery mode leaves out files that cannot be read or exceed the entry limit.
					try { bytes = readBounded(Files.newInputStream(file), MAX_FILE); }
					catch (IOException unreadable) { if (complete) throw unreadable; continue; }
					// Legacy-looking files with unrecognized content are skipped in both modes,
					// where validateContent would throw for them.
					if (legacyPath(name) && !legacyContent(bytes)) continue;
					total += bytes.length;
					// The total is checked after each file, so the file that crosses 512 MiB
					// aborts the backup in either mode.
					if (total > MAX_TOTAL) throw new IOException("Backup exceeds 512 MiB.");
					// Recovery mode skips content validation, so it keeps files that would fail
					// it.
					if (complete) validateContent(name, bytes);
					writeEntry(zip, files, name, bytes);
				}
			}
			byte[] bindings = BackupKeybindings.capture(data, complete);
			// files.size() counts the entries written so far, and ">=" leaves room for the
			// keybindings entry.
			if (files.size() >= MAX_FILES || total + bindings.length > MAX_TOTAL)
				throw new IOException("Backup exceeds limits.");
			writeEntry(zip, files, "config/backup-keybindings.json", bindings);
			// Runs after the keybindings entry is recorded; recovery archives may lack the core
			// files.
			if (complete) requireCore(files);
			JsonObject manifest = new JsonObject();
			manifest.addProperty("format", "rennotec.backup");
			manifest.addProperty("version", 1);
			// extract refuses archives where this flag is false or absent.
			manifest.addProperty("complete", complete);
			manifest.addProperty("createdAt", Instant.now().toString());
			manifest.add("files", files);
			// Written last, once "files" is full; extract looks it up by name, so its position is
			// irrelevant there.
			zip.putNextEntry(new ZipEntry("manifest.json"));
			byte[] manifestBytes = JSON.toJson(manifest).getBytes(StandardCharsets.UTF_8);
			// Uses the same 4 MiB cap that extract applies when it reads the manifest.
			if (manifestBytes.length > 4 * 1024 * 1024) throw new IOException("Backup manifest exceeds size limit.");
			zip.write(manifestBytes); zip.closeEntry();
		}
		// Runs after the zip stream has closed, so the moved file is a finished archive.
		Files.move(temporary, archive, StandardCopyOption.REPLACE_EXISTING);
		} finally { Files.deleteIfExists(temporary); }
	}
	/**
	 * The stage must not exist yet. Because this check sits outside the cleanup block below, an
	 * existing folder is never deleted.
	 */
	public static void extract(Path archive, Path stage) throws IOException {
		if (Files.exists(stage)) throw new IOException("Restore staging directory already exists.");
		Files.createDirectories(stage);
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			if (zip.size() > MAX_FILES + 1) throw new IOException("Too many archive entries.");
			ZipEntry entry = zip.getEntry("manifest.json");
			if (entry == null) throw new IOException("Missing backup manifest.");
			JsonObject manifest;
			try {
				// Missing or mistyped "format" and "version" fields raise runtime exceptions,
				// which surface as "Invalid backup manifest."
				manifest = JsonParser.parseString(new String(readBounded(zip.getInputStream(entry),
					4L * 1024 * 1024), StandardCharsets.UTF_8)).getAsJsonObject();
				if (!"rennotec.backup".equals(manifest.get("format").getAsString())
					|| manifest.get("version").getAsInt() != 1)
					throw new IOException("Unsupported backup format.");
			} catch (RuntimeException e) { throw new IOException("Invalid backup manifest.", e); }
			if (!manifest.has("complete") || !manifest.get("complete").getAsBoolean())
				throw new IOException("This recovery archive is incomplete; use its preserved original directory for manual recovery.");
			// A manifest without a "files" object yields null here, and requireCore rejects it.
			JsonObject files = manifest.getAsJsonObject("files");
			requireCore(files);
			Set<String> seen = new HashSet<>();
			Set<String> portable = new HashSet<>();
			long total = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				String fullName = entry.getName();
				// seen holds raw entry names, manifest.json included, and catches repeated names
				// in the zip directory.
				if (!seen.add(fullName) || entry.isDirectory())
					throw new IOException("Duplicate or directory entry.");
				if (fullName.equals("manifest.json")) continue;
				if (!fullName.startsWith("data/")) throw new IOException("Unexpected archive entry.");
				// "data/config/rennotec.json" becomes "config/rennotec.json".
				String name = fullName.substring(5);
				// Applies the same case-insensitive duplicate rule as create, and rejects any
				// entry absent from the manifest.
				if (!allowed(name) || !portable.add(name.toLowerCase(Locale.ROOT)) || !files.has(name))
					throw new IOException("Invalid backup path: " + name);
				JsonObject info = files.getAsJsonObject(name);
				byte[] bytes = readBounded(zip.getInputStream(entry), MAX_FILE);
				total += bytes.length;
				// Size and hash must both match the manifest record, and the total across all
				// entries stays under MAX_TOTAL.
				if (total > MAX_TOTAL || info.get("size").getAsLong() != bytes.length
					|| !hash(bytes).equals(info.get("sha256").getAsString()))
					throw new IOException("Backup integrity check failed.");
				validateContent(name, bytes);
				// Normalization plus the prefix check keeps every write inside the stage, backing
				// up allowed.
				Path out = stage.resolve(name).normalize();
				if (!out.startsWith(stage)) throw new IOException("Invalid restore path.");
				Files.createDirectories(out.getParent());
				// CREATE_NEW fails if a file already exists at this path.
				Files.write(out, bytes, StandardOpenOption.CREATE_NEW);
			}
			// Each data entry was unique and listed in the manifest, so counts equal to manifest
			// keys plus one (for manifest.json) mean every listed file was present.
			if (seen.size() != files.size() + 1) throw new IOException("Incomplete backup archive.");
		} catch (Exception e) {
			// Any exception removes the partially filled stage; non-IO exceptions are wrapped.
			deleteTree(stage);
			if (e instanceof IOException io) throw io;
			throw new IOException("Invalid backup archive.", e);
		}
	}
	/**
	 * Records the size and lowercase hex hash that extract later compares, then stores the bytes
	 * under "data/".
	 */
	private static void writeEntry(ZipOutputStream zip, JsonObject files, String name, byte[] bytes) throws IOException {
		JsonObject info = new JsonObject();
		info.addProperty("size", bytes.length);
		info.addProperty("sha256", hash(bytes));
		files.add(name, info);
		zip.putNextEntry(new ZipEntry("data/" + name)); zip.write(bytes); zip.closeEntry();
	}
	/**
	 * Besides requiring the core keys, it runs allowed on every manifest key, so an archive entry
	 * can match only a permitted path.
	 */
	private static void requireCore(JsonObject files) throws IOException {
		if (files == null || files.size() > MAX_FILES || !files.keySet().containsAll(REQUIRED))
			throw new IOException("Backup must contain settings, presets and templates.");
		for (String name : files.keySet()) if (!allowed(name)) throw new IOException("Invalid manifest path.");
	}
	/**
	 * Runtime failures from parsing or Gson binding become "Corrupt JSON data"; .bak files get
	 * only the legacy check.
	 */
	private static void validateContent(String name, byte[] bytes) throws IOException {
		if (legacyPath(name) && !legacyContent(bytes)) throw new IOException("Unrecognized legacy waypoint file.");
		if (!name.endsWith(".json")) return;
		try {
			JsonElement value = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			// getAsJsonObject throws on a non-object, which the catch below turns into an
			// IOException.
			if (name.equals("config/backup-keybindings.json"))
				BackupKeybindings.validate(value.getAsJsonObject());
			if (!value.isJsonObject() && !value.isJsonArray())
				throw new IOException("Invalid JSON data: " + name);
			// A .json file outside config/ that is not legacy is save-area data: arrays pass as
			// they are, and objects need an "items" array or a "waypoints" array.
			if (!name.startsWith("config/") && !legacyPath(name) && !value.isJsonArray()) {
				if (!value.isJsonObject() || (!value.getAsJsonObject().has("items")
					&& !value.getAsJsonObject().has("waypoints")))
					throw new IOException("Invalid waypoint dimension: " + name);
				JsonObject dimension = value.getAsJsonObject();
				if (dimension.has("items")) {
					if (!dimension.get("items").isJsonArray())
						throw new IOException("Invalid dimension items.");
					// Called so that a runtime exception while expanding the items fails
					// validation through the catch below.
					WaypointStorageV10Reader.expandedItems(dimension);
				} else if (!dimension.get("waypoints").isJsonArray())
					throw new IOException("Invalid legacy dimension.");
			}
			if (REQUIRED.contains(name) && !value.isJsonObject())
				throw new IOException("Invalid library/settings: " + name);
			if (name.equals("config/rennotec_label_presets.json") && (!value.getAsJsonObject().has("myPresets")
				|| !value.getAsJsonObject().get("myPresets").isJsonArray()))
				throw new IOException("Invalid preset library.");
			if (name.equals("config/rennotec_templates.json") && (!value.getAsJsonObject().has("templates")
				|| !value.getAsJsonObject().get("templates").isJsonArray()))
				throw new IOException("Invalid template library.");
			if (name.equals("config/rennotec.json")) {
				JsonObject config = value.getAsJsonObject();
				// saveMigrationVersion must be a JSON number equal to 1; a string "1" fails the
				// isNumber check.
				if (!config.has("saveMigrationVersion") || !config.get("saveMigrationVersion").isJsonPrimitive()
					|| !config.getAsJsonPrimitive("saveMigrationVersion").isNumber()
					|| config.get("saveMigrationVersion").getAsInt() != 1)
					throw new IOException("Incomplete settings migration state.");
				// Each of the three flags must be the literal boolean true.
				for (String flag : List.of("scaleCurvesTunedV3", "scaleAnchorsInstalledV1", "scaleAnchorsInstalledV2"))
					if (!config.has(flag) || !config.get(flag).isJsonPrimitive()
						|| !config.getAsJsonPrimitive(flag).isBoolean() || !config.get(flag).getAsBoolean())
						throw new IOException("Backup requires completed preset migrations.");
				if (JSON.fromJson(config, ModConfig.class) == null) throw new IOException("Invalid settings.");
			}
			if (name.equals("config/rennotec_label_presets.json")) {
				JsonObject library = value.getAsJsonObject();
				// A non-numeric formatVersion makes getAsInt throw, which is reported as corrupt
				// JSON.
				if (!library.has("formatVersion") || library.get("formatVersion").getAsInt() != 1)
					throw new IOException("Unsupported preset library.");
				Set<String> ids = new HashSet<>();
				for (JsonElement element : library.getAsJsonArray("myPresets")) {
					LabelPreset preset = JSON.fromJson(element, LabelPreset.class);
					// Preset ids must be non-blank and unique within the library.
					if (preset == null || preset.id == null || preset.id.isBlank()
						|| !ids.add(preset.id) || preset.name == null
						|| preset.composition == null || preset.globals == null)
						throw new IOException("Invalid preset entry.");
				}
			}
			if (name.equals("config/rennotec_templates.json")) {
				JsonObject library = value.getAsJsonObject();
				if (!library.has("formatVersion") || library.get("formatVersion").getAsInt() != 1)
					throw new IOException("Unsupported template library.");
				for (JsonElement element : library.getAsJsonArray("templates")) {
					WaypointTemplates.Template template = JSON.fromJson(element, WaypointTemplates.Template.class);
					// A template passes only when normalizeLoadedTemplate returns true.
					if (template == null || !WaypointTemplates.normalizeLoadedTemplate(template))
						throw new IOException("Invalid template entry.");
				}
			}
		} catch (RuntimeException e) { throw new IOException("Corrupt JSON data: " + name, e); }
	}
	static void checkParents(Path root, Path file) throws IOException {
		// Climbs from the file up to the root while still under it, so a link at the root itself
		// is also rejected.
		for (Path p = file; p != null && p.startsWith(root); p = p.getParent())
			if (Files.isSymbolicLink(p)) throw new IOException("Symbolic links are not supported in backups.");
	}
	/**
	 * Closes the stream on every exit and throws as soon as the limit is passed, so buffered data
	 * stays at most the limit plus one read.
	 */
	private static byte[] readBounded(InputStream input, long limit) throws IOException {
		try (InputStream stream = input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192]; int count; long size = 0;
			while ((count = input.read(buffer)) != -1) {
				size += count; if (size > limit) throw new IOException("Archive entry exceeds size limit.");
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		}
	}
	private static String hash(byte[] bytes) {
		// Returns 64 lowercase hex characters; extract compares them to the manifest as exact
		// strings.
		try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
		catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
	}
	static void deleteTree(Path root) throws IOException {
		// A missing root is a no-op.
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
		try (Stream<Path> paths = Files.walk(root)) {
			// Reverse path order puts "stage/a/b" before "stage/a", so children are deleted before
			// their parent folders.
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
		}
	}
}
