/*
 * Finds another minimap's per-world waypoint folders under a game directory, parses their text
 * waypoint files, and copies the entries into this program's per-world, per-dimension waypoint
 * storage. The scan step (scan or scanAsync) discovers world folders as Profile records, then
 * reads every .txt file under each one, sorting parsed lines by the dimension taken from the
 * folder path and skipping death markers. resolveCurrentSessionProfile picks the profile that best
 * matches the server or singleplayer save in use. importIntoCurrentWorld loads each dimension's
 * stored waypoints into a fresh WaypointManager, adds or overwrites entries by block position,
 * styles them from a label preset, saves, and queues a client reload when the active dimension
 * changed. The ScanResult from the scan is the only data handed from scanning to importing.
 */
package com.rennotec.importers.xaero;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XaeroWaypointImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger("rennoTec");

    /**
     * All scanAsync calls share this one worker thread, so scans run one at a time in submission
     * order. The thread is a daemon, so it does not keep the JVM running at exit.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rennotec-xaero-import");
        t.setDaemon(true);
        return t;
    });

    /**
     * Fixed name and colour values applied by applyDeathWaypointStyle.
     */
    private static final int DEATH_WAYPOINT_COLOR = 0x00C8C8C8; // #C8C8C8
    private static final String LATEST_DEATH_WAYPOINT_NAME = "☠ Latest Death";
    private static final String OLD_DEATH_WAYPOINT_NAME = "☠ Old Death";

    private XaeroWaypointImporter() {}

    /**
     * Decides what the import does when a stored waypoint already occupies the target block. SKIP
     * counts the entry as skipped. OVERWRITE_EXISTING rewrites the existing waypoint, but only if
     * it is of type NORMAL.
     */
    public enum DuplicateMode {
        SKIP,
        OVERWRITE_EXISTING
    }

    /**
     * Chooses the icon source in applyImportStyle: the first letter of the name, a block, or a
     * custom file. It takes effect only when the chosen preset's composition has a visible icon.
     */
    public enum IconMode {
        INITIAL,
        BLOCK,
        CUSTOM
    }

    /**
     * Applies only under IconMode.BLOCK. WAYPOINT_BLOCK samples the world block at each waypoint's
     * position. SET_BLOCK_FOR_ALL uses fixedBlockIconId for every waypoint.
     */
    public enum BlockIconMode {
        WAYPOINT_BLOCK,
        SET_BLOCK_FOR_ALL
    }

    /**
     * XAERO gives the waypoint its own label globals with an eye offset of 1.0. PRESET leaves the
     * waypoint without globals of its own.
     */
    public enum LabelHeightSource {
        XAERO,
        PRESET
    }

    /**
     * Any component may be null or blank. Callers in this class pass the record through
     * normalized() before reading it.
     */
    public record ImportOptions(
            DuplicateMode duplicateMode,
            boolean createImportedFolder,
            String importedFolderName,
            boolean addBlockDisplays,
            String labelPresetId,
            IconMode iconMode,
            BlockIconMode blockIconMode,
            String fixedBlockIconId,
            String customIconFile,
            LabelHeightSource labelHeightSource
    ) {
        /**
         * Builds a copy with defaults filled in. For example, all nulls plus false flags yield
         * SKIP, folder "Xaero Import", the store's default preset id (or "" if there is none),
         * INITIAL, WAYPOINT_BLOCK, "minecraft:grass_block", custom file "", and PRESET, with both
         * booleans unchanged. A folder name of "  Base  " becomes "Base".
         */
        public ImportOptions normalized() {
            DuplicateMode dup = duplicateMode != null ? duplicateMode : DuplicateMode.SKIP;
            String folder = (importedFolderName == null || importedFolderName.trim().isEmpty())
                    ? "Xaero Import"
                    : importedFolderName.trim();
            // An id the store does not find is replaced by the default preset's id. The output
            // therefore names a preset the store knows, or "" when the store has no default.
            com.rennotec.client.label.preset.LabelPreset preset =
                    com.rennotec.client.label.preset.LabelPresetStore.findById(labelPresetId);
            if (preset == null) {
                preset = com.rennotec.client.label.preset.LabelPresetStore.defaultPreset();
            }
            String presetId = preset != null ? preset.id : "";
            IconMode im = iconMode != null ? iconMode : IconMode.INITIAL;
            BlockIconMode bim = blockIconMode != null ? blockIconMode : BlockIconMode.WAYPOINT_BLOCK;
            // The fixed block id is only checked for blankness. Unlike the folder name, it is not
            // trimmed.
            String block = fixedBlockIconId != null && !fixedBlockIconId.isBlank()
                    ? fixedBlockIconId
                    : "minecraft:grass_block";
            String custom = customIconFile != null ? customIconFile : "";
            LabelHeightSource height = labelHeightSource != null
                    ? labelHeightSource
                    : LabelHeightSource.PRESET;
            return new ImportOptions(dup, createImportedFolder, folder, addBlockDisplays, presetId, im, bim, block, custom, height);
        }
    }

    /**
     * One world folder. folderKey is the folder name exactly as on disk; discovery lower-cases it
     * for de-duplication. The record is also the lookup key into ScanResult.scansByProfile, so
     * lookups rely on record equality of all three components.
     */
    public record Profile(Path worldDir, String folderKey, String displayName) {}

    /**
     * scansByProfile holds an entry for each profile in profiles, because scan parses every
     * discovered profile.
     */
    public record ScanResult(
            List<Profile> profiles,
            Map<Profile, ProfileScan> scansByProfile
    ) {}

    /**
     * When built by scanProfile, byDimension has a list, possibly empty, for every DimensionKey.
     * failedLines counts lines the parser rejected, plus one for each file whose reading threw.
     */
    public record ProfileScan(
            Map<WaypointStorage.DimensionKey, List<XaeroWaypointParser.Parsed>> byDimension,
            int failedLines
    ) {
        /**
         * Sums the list sizes across dimensions. For example, 3 overworld entries and 2 nether
         * entries give 5.
         */
        public int total() {
            int n = 0;
            for (List<XaeroWaypointParser.Parsed> list : byDimension.values()) n += list.size();
            return n;
        }
    }

    /**
     * failedLines is carried over from the scan; the import step itself never adds to it.
     */
    public record ImportResult(
            int imported,
            int skippedDuplicates,
            int overwritten,
            int failedLines
    ) {}

    /** Scan a .minecraft directory (including parsing Xaero txt files). */
    public static CompletableFuture<ScanResult> scanAsync(Path minecraftDir) {
        // Runs the blocking scan on the shared worker thread. An exception thrown by scan
        // completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> scan(minecraftDir), EXEC);
    }

    /**
     * Blocking. Every discovered profile is parsed up front, so the cost grows with the number of
     * worlds and files. The map is a HashMap, so iterate the profiles list when order matters.
     */
    public static ScanResult scan(Path minecraftDir) {
        List<Profile> profiles = discoverProfiles(minecraftDir);
        LOGGER.info("Xaero scan: mcDir={} worlds={}", minecraftDir, profiles.size());
        Map<Profile, ProfileScan> scans = new HashMap<>();
        for (Profile p : profiles) {
            scans.put(p, scanProfile(p));
        }
        return new ScanResult(profiles, scans);
    }

    public static List<Profile> discoverProfiles(Path minecraftDir) {
        // A null directory yields no profiles instead of an exception.
        if (minecraftDir == null) return List.of();

        // Xaero Minimap storage roots:
        // 1) <minecraft>/xaero/minimap/
        // 2) <minecraft>/mods/XaeroWaypoints/
        List<Path> storageRoots = new ArrayList<>();

        // Folder names are matched case-insensitively, so "Xaero" or "XAERO" are also found on
        // case-sensitive file systems.
        Path xaeroDir = findChildDirCaseInsensitive(minecraftDir, "xaero");
        if (xaeroDir != null) {
            Path minimapDir = findChildDirCaseInsensitive(xaeroDir, "minimap");
            if (minimapDir != null) {
                storageRoots.add(minimapDir);
            }
        }
        Path modsDir = findChildDirCaseInsensitive(minecraftDir, "mods");
        if (modsDir != null) {
            Path legacy = findChildDirCaseInsensitive(modsDir, "XaeroWaypoints");
            if (legacy != null) {
                storageRoots.add(legacy);
            }
        }

        // Insertion order keeps the discovery order. putIfAbsent on the lower-cased key means a
        // world found under the minimap root wins over one with the same name, ignoring case,
        // under the mods root. For example, "Multiplayer_Foo" in both roots yields only the first.
        Map<String, Profile> byKey = new LinkedHashMap<>();
        for (Path storageRoot : storageRoots) {
            for (Profile p : discoverProfilesInStorageRoot(storageRoot)) {
                if (p != null && p.folderKey != null && !p.folderKey.isBlank()) {
                    byKey.putIfAbsent(p.folderKey.toLowerCase(Locale.ROOT), p);
                }
            }
        }
        return new ArrayList<>(byKey.values());
    }

    /**
     * Returns whatever was collected before a listing error; an IOException is swallowed and never
     * propagated.
     */
    private static List<Profile> discoverProfilesInStorageRoot(Path storageRoot) {
        List<Profile> out = new ArrayList<>();
        if (storageRoot == null || !Files.isDirectory(storageRoot)) return out;

        // Prefer <storageRoot>/worlds/<folder>, fallback to <storageRoot>/<folder>.
        Path worldsDir = findChildDirCaseInsensitive(storageRoot, "worlds");
        // When a worlds folder exists, every subfolder of it becomes a profile without the
        // looksLikeWorldFolder check. The storage root's own children are then not examined at
        // all.
        if (worldsDir != null && Files.isDirectory(worldsDir)) {
            try (Stream<Path> stream = Files.list(worldsDir)) {
                stream.filter(Files::isDirectory)
                        .forEach(dir -> {
                            String key = dir.getFileName() != null ? dir.getFileName().toString() : "";
                            if (key.isBlank()) return;
                            out.add(new Profile(dir, key, displayNameForFolderKey(key)));
                        });
            } catch (IOException ignored) {}
            return out;
        }

        // Only accept direct children that look like Xaero world folders.
        try (Stream<Path> stream = Files.list(storageRoot)) {
            // Without a worlds folder, direct children of the root become profiles only if
            // looksLikeWorldFolder accepts them.
            stream.filter(Files::isDirectory)
                    .forEach(dir -> {
                        String key = dir.getFileName() != null ? dir.getFileName().toString() : "";
                        if (key.isBlank()) return;
                        if (!looksLikeWorldFolder(dir, key)) return;
                        out.add(new Profile(dir, key, displayNameForFolderKey(key)));
                    });
        } catch (IOException ignored) {}
        return out;
    }

    /**
     * The checks run from cheapest to most expensive: the name prefix, then a direct waypoints
     * subfolder, then a walk of depth 3 for any .txt file. Depth 3 reaches files such as
     * dir/a/b/x.txt. A walk error rejects the folder.
     */
    private static boolean looksLikeWorldFolder(Path dir, String folderKey) {
        if (dir == null || folderKey == null) return false;
        String k = folderKey.toLowerCase(Locale.ROOT);
        if (k.startsWith("multiplayer_")) return true;
        // Accept folders with a direct "waypoints" subfolder.
        Path waypoints = findChildDirCaseInsensitive(dir, "waypoints");
        if (waypoints != null && Files.isDirectory(waypoints)) return true;
        // Fallback: any .txt file in a shallow scan.
        try (Stream<Path> walk = Files.walk(dir, 3)) {
            return walk.anyMatch(p -> Files.isRegularFile(p) && p.getFileName() != null
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".txt"));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns the first matching directory in listing order. If two entries differ only in case,
     * the one returned depends on that order. Bad arguments, a missing parent, or a listing error
     * all give null.
     */
    private static Path findChildDirCaseInsensitive(Path parent, String desiredName) {
        if (parent == null || desiredName == null || desiredName.isBlank()) return null;
        if (!Files.isDirectory(parent)) return null;
        String want = desiredName.toLowerCase(Locale.ROOT);
        try (Stream<Path> stream = Files.list(parent)) {
            return stream.filter(Files::isDirectory)
                    .filter(p -> {
                        String n = p.getFileName() != null ? p.getFileName().toString() : "";
                        return n.toLowerCase(Locale.ROOT).equals(want);
                    })
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * The prefix test ignores case, but the suffix keeps its case. For example,
     * "multiplayer_Play.Example.net" becomes "Multiplayer: Play.Example.net". Any other key is
     * returned trimmed.
     */
    private static String displayNameForFolderKey(String folderKey) {
        if (folderKey == null) return "";
        String k = folderKey.trim();
        // Multiplayer is "Multiplayer_<serverAddress>"
        if (k.toLowerCase(Locale.ROOT).startsWith("multiplayer_")) {
            String suffix = k.substring(Math.min(k.length(), "multiplayer_".length()));
            return "Multiplayer: " + suffix;
        }
        return k;
    }

    private static ProfileScan scanProfile(Profile profile) {
        // Every dimension gets a list in advance, so byDim.get(dim) below never returns null.
        // Import code can also read any key.
        Map<WaypointStorage.DimensionKey, List<XaeroWaypointParser.Parsed>> byDim = new EnumMap<>(WaypointStorage.DimensionKey.class);
        for (WaypointStorage.DimensionKey k : WaypointStorage.DimensionKey.values()) {
            byDim.put(k, new ArrayList<>());
        }
        // A one-element array, because the lambda below cannot assign to a captured local
        // variable.
        int[] failed = new int[]{0};

        // A missing or invalid world folder yields an empty scan with zero failures.
        if (profile == null || profile.worldDir == null || !Files.isDirectory(profile.worldDir)) {
            return new ProfileScan(byDim, failed[0]);
        }

        // Every regular .txt file up to 16 levels deep is read, whatever its name. An IOException
        // from the walk itself ends the scan, keeping the entries gathered so far.
        try (Stream<Path> walk = Files.walk(profile.worldDir, 16)) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                String fn = p.getFileName() != null ? p.getFileName().toString().toLowerCase(Locale.ROOT) : "";
                if (!fn.endsWith(".txt")) return;

                // The dimension is resolved once per file from its folder path, and all of the
                // file's waypoints go into that one list.
                WaypointStorage.DimensionKey dim = dimensionFromPath(p);
                try (BufferedReader reader = Files.newBufferedReader(p)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String trimmed = line != null ? line.trim() : "";
                        if (trimmed.isEmpty()) continue;
                        // Blank lines, comment lines and any line not starting with "waypoint"
                        // (ignoring case) are skipped without counting as failures. The parser
                        // receives the untrimmed line.
                        if (trimmed.startsWith("#") || trimmed.startsWith("//")) continue;
                        if (!trimmed.toLowerCase(Locale.ROOT).startsWith("waypoint")) continue;

                        XaeroWaypointParser.Parsed parsed = XaeroWaypointParser.parseLine(line);
                        if (parsed == null) {
                            failed[0]++;
                            continue;
                        }
                        // Death markers are dropped at scan time, so they appear in no count and
                        // never reach the import.
                        if (deathKindForXaeroName(parsed.name()) != null) {
                            continue;
                        }
                        byDim.get(dim).add(parsed);
                    }
                } catch (IOException ex) {
                    failed[0]++;
                } catch (Throwable t) {
                    failed[0]++;
                }
            });
        } catch (IOException ignored) {}

        return new ProfileScan(byDim, failed[0]);
    }

    /**
     * Searches from the file's parent upward through at most 10 folders, and the nearest folder
     * name that maps to a dimension wins. For example, world/dim%-1/waypoints.txt resolves to
     * NETHER. With no match, the result is OVERWORLD.
     */
    private static WaypointStorage.DimensionKey dimensionFromPath(Path file) {
        if (file == null) return WaypointStorage.DimensionKey.OVERWORLD;
        Path p = file.toAbsolutePath().normalize();

        // Walk up to 10 parent folders looking for a dimension folder name.
        Path cur = p.getParent();
        for (int i = 0; i < 10 && cur != null; i++, cur = cur.getParent()) {
            Path name = cur.getFileName();
            String seg = name != null ? name.toString() : "";
            WaypointStorage.DimensionKey dim = parseDimFolderSegment(seg);
            if (dim != null) return dim;
        }

        return WaypointStorage.DimensionKey.OVERWORLD;
    }

    /**
     * Accepts the prefixes "dim%" and "dim". The numeric ids -1, 0 and 1 map to nether, overworld
     * and end. Any other suffix is tried as a namespaced id with "$" as the separator, so
     * "dim%minecraft$the_end" gives END. An unrecognised segment returns null, so
     * dimensionFromPath keeps searching upward.
     */
    private static WaypointStorage.DimensionKey parseDimFolderSegment(String segment) {
        if (segment == null) return null;
        String s = segment.trim();
        if (s.isBlank()) return null;
        String lower = s.toLowerCase(Locale.ROOT);

        // dim%0, dim%-1, dim%1 or dim%<namespace>$<path>
        if (lower.startsWith("dim%")) {
            String rest = lower.substring(4);
            if ("-1".equals(rest)) return WaypointStorage.DimensionKey.NETHER;
            if ("0".equals(rest)) return WaypointStorage.DimensionKey.OVERWORLD;
            if ("1".equals(rest)) return WaypointStorage.DimensionKey.END;
            WaypointStorage.DimensionKey vanilla = parseVanillaDimId(rest);
            if (vanilla != null) return vanilla;
            return null;
        }

        // dim-1, dim0, dim1 or dim<namespace>$<path>
        if (lower.startsWith("dim")) {
            String rest = lower.substring(3);
            if ("-1".equals(rest)) return WaypointStorage.DimensionKey.NETHER;
            if ("0".equals(rest)) return WaypointStorage.DimensionKey.OVERWORLD;
            if ("1".equals(rest)) return WaypointStorage.DimensionKey.END;
            WaypointStorage.DimensionKey vanilla = parseVanillaDimId(rest);
            if (vanilla != null) return vanilla;
        }

        return null;
    }

    /**
     * Matching uses the path after the colon, so any namespace counts. For example,
     * "othermod$nether" gives NETHER and "x$game_world" gives OVERWORLD. A token without a "$",
     * such as "nether", matches nothing and returns null.
     */
    private static WaypointStorage.DimensionKey parseVanillaDimId(String xaeroDimToken) {
        if (xaeroDimToken == null) return null;
        String t = xaeroDimToken.trim();
        if (t.isBlank()) return null;
        String lower = t.toLowerCase(Locale.ROOT);
        String id = lower.replace('$', ':');

        if (id.endsWith(":the_nether") || id.equals("minecraft:the_nether") || id.endsWith(":nether") || id.equals("minecraft:nether")) {
            return WaypointStorage.DimensionKey.NETHER;
        }
        if (id.endsWith(":the_end") || id.equals("minecraft:the_end") || id.endsWith(":end") || id.equals("minecraft:end")) {
            return WaypointStorage.DimensionKey.END;
        }
        if (id.endsWith(":overworld") || id.equals("minecraft:overworld") || id.endsWith(":game_world") || id.equals("minecraft:game_world")) {
            return WaypointStorage.DimensionKey.OVERWORLD;
        }
        return null;
    }

    /**
     * Compares normalized keys by substring and keeps the candidate with the longest match. Ties
     * keep the earlier profile, because the score must be strictly greater. For example, the
     * candidate "Multiplayer_play.example.net" normalizes to 25 characters and scores 25 against
     * an equal key. A short candidate such as "world" can also match a key like "myworld2".
     * Returns null when nothing matches or no session is known.
     */
    public static Profile resolveCurrentSessionProfile(ScanResult scan) {
        if (scan == null || scan.profiles == null || scan.profiles.isEmpty()) return null;

        List<String> candidates = currentXaeroFolderKeyCandidates();
        if (candidates.isEmpty()) return null;

        // Match by normalized substring, choose the longest match (more specific).
        int bestScore = 0;
        Profile best = null;
        for (Profile p : scan.profiles) {
            if (p == null) continue;
            String key = p.folderKey != null ? p.folderKey : "";
            String normKey = normalizeKey(key);
            for (String c : candidates) {
                String normCand = normalizeKey(c);
                if (normCand.isEmpty()) continue;
                if (normKey.contains(normCand)) {
                    int score = normCand.length();
                    if (score > bestScore) {
                        bestScore = score;
                        best = p;
                    }
                }
            }
        }
        return best;
    }

    /**
     * A server connection is checked before the singleplayer server. For "mc.example.org:25565"
     * the four candidates are Multiplayer_ plus "mc.example.org", "mc.example.org",
     * "mc.example.org:25565" and "mc.example.org_25565". Variants that differ only in punctuation
     * normalize to the same key.
     */
    private static List<String> currentXaeroFolderKeyCandidates() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return List.of();

        // Multiplayer
        if (mc.getCurrentServer() != null) {
            String raw = mc.getCurrentServer().ip != null ? mc.getCurrentServer().ip.trim() : "";
            if (raw.isEmpty()) return List.of();

            String hostNoPort = stripPort(raw);
            // Replaces every character other than ASCII letters, digits, '_', '.' and '-' with
            // '_'.
            String safeHost = hostNoPort.replaceAll("[^a-zA-Z0-9_.-]", "_");
            String safeRaw = raw.replaceAll("[^a-zA-Z0-9_.-]", "_");
            return List.of(
                    "Multiplayer_" + hostNoPort,
                    "Multiplayer_" + safeHost,
                    "Multiplayer_" + raw,
                    "Multiplayer_" + safeRaw
            );
        }

        // Singleplayer local server
        if (mc.getSingleplayerServer() != null) {
            String folder = resolveSingleplayerSaveFolderName(mc);
            if (folder != null && !folder.isBlank()) {
                String safeFolder = folder.replaceAll("[^a-zA-Z0-9_.-]", "_");
                return List.of(folder, safeFolder);
            }
            // The level name is used only when no save folder name can be resolved. Any failure
            // here yields no candidates.
            try {
                if (mc.getSingleplayerServer().getWorldData() != null) {
                    String name = mc.getSingleplayerServer().getWorldData().getLevelName();
                    name = name != null ? name.trim() : "";
                    if (!name.isBlank()) {
                        return List.of(name, name.replaceAll("[^a-zA-Z0-9_.-]", "_"));
                    }
                }
            } catch (Throwable ignored) {
                // Level name unavailable; no candidates.
            }
        }

        return List.of();
    }

    /**
     * Examples: "[::1]:25565" gives "::1", "host:25565" gives "host", "host:abc" and "host:" stay
     * unchanged, and a bare "::1" stays whole because it contains more than one colon.
     */
    private static String stripPort(String ip) {
        if (ip == null) return "";
        String s = ip.trim();
        if (s.isEmpty()) return s;

        // Strip "[ipv6]:port", "host:port"
        if (s.startsWith("[") && s.contains("]")) {
            int end = s.indexOf(']');
            // A bracketed address without a port, such as "[::1]", also loses its brackets. "[]"
            // falls through to the colon check unchanged.
            if (end > 1) return s.substring(1, end);
        }
        int colon = s.lastIndexOf(':');
        if (colon > 0 && colon < s.length() - 1) {
            String tail = s.substring(colon + 1);
            // only treat as port if it's all digits and there's only one colon
            if (tail.matches("\\d+") && s.indexOf(':') == colon) {
                return s.substring(0, colon);
            }
        }
        return s;
    }

    /**
     * Lower-cases the text and removes every character outside a-z and 0-9, including non-ASCII
     * letters. For example, "Multiplayer_My-Server" becomes "multiplayermyserver".
     */
    private static String normalizeKey(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Takes the name of the world's root folder. If the normalized path ends in a blank or "."
     * name, the parent folder's name is used instead. Any exception yields null, which makes the
     * caller try the level name.
     */
    private static String resolveSingleplayerSaveFolderName(Minecraft client) {
        if (client == null || client.getSingleplayerServer() == null) return null;
        try {
            java.nio.file.Path root = client.getSingleplayerServer().getWorldPath(LevelResource.ROOT);
            if (root == null) return null;
            java.nio.file.Path normalized = root.toAbsolutePath().normalize();
            java.nio.file.Path folder = normalized.getFileName();
            if (folder == null || folder.toString().isBlank() || ".".equals(folder.toString())) {
                java.nio.file.Path parent = normalized.getParent();
                folder = parent != null ? parent.getFileName() : null;
            }
            return folder != null ? folder.toString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Convenience overload. It fixes block displays off, the default preset, first-letter icons, a
     * grass block as the fixed block, and preset label height.
     */
    public static ImportResult importIntoCurrentWorld(ScanResult scan, Profile sourceProfile, DuplicateMode duplicateMode,
                                                      boolean createImportedFolder, String importedFolderName) {
        return importIntoCurrentWorld(
                scan,
                sourceProfile,
                new ImportOptions(
                        duplicateMode,
                        createImportedFolder,
                        importedFolderName,
                        false,
                        com.rennotec.client.label.preset.LabelPresetStore.defaultPresetId(),
                        IconMode.INITIAL,
                        BlockIconMode.WAYPOINT_BLOCK,
                        "minecraft:grass_block",
                        "",
                        LabelHeightSource.PRESET
                )
        );
    }

    /**
     * Runs synchronously. Storage is read and written on the calling thread, and only the
     * active-dimension reload is handed to the client. All-zero results mean no client, no scan
     * data, no profile, no current world id, or no scan entry for the profile.
     */
    public static ImportResult importIntoCurrentWorld(ScanResult scan, Profile sourceProfile, ImportOptions rawOptions) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return new ImportResult(0, 0, 0, 0);
        if (scan == null || scan.scansByProfile == null || scan.profiles == null) return new ImportResult(0, 0, 0, 0);
        if (sourceProfile == null) return new ImportResult(0, 0, 0, 0);

        // With no options, folder creation is turned on and every other setting takes the
        // normalized defaults.
        final ImportOptions options = (rawOptions != null ? rawOptions : new ImportOptions(
                null,
                true,
                "Xaero Import",
                false,
                null,
                null,
                null,
                null,
                null,
                null
        )).normalized();

        String worldId = getWorldId();
        if (worldId == null || worldId.isBlank()) return new ImportResult(0, 0, 0, 0);

        // The lookup uses record equality, so the profile must match one produced by this same
        // scan.
        ProfileScan psSource = scan.scansByProfile.get(sourceProfile);
        if (psSource == null) return new ImportResult(0, 0, 0, 0);

        LOGGER.info("Xaero import: world={} source={} duplicateMode={} folder={}",
                worldId, sourceProfile.folderKey, options.duplicateMode(), options.createImportedFolder());

        int imported = 0;
        int skipped = 0;
        int overwritten = 0;
        int failed = psSource.failedLines;
        boolean reloadActiveAfter = false;

        for (WaypointStorage.DimensionKey dim : WaypointStorage.DimensionKey.values()) {
            List<XaeroWaypointParser.Parsed> sourceList = psSource.byDimension.get(dim);
            if (sourceList == null || sourceList.isEmpty()) continue;
            // Marks the dimension the client is showing. Only there can block icons be sampled
            // from the loaded level, and only changes there trigger a reload.
            boolean active = dim.id.equals(WaypointsClient.getActiveDimensionId());

            // Load existing waypoints for this dimension.
            WaypointStorage.LoadResult loaded = WaypointStorage.load(worldId, dim);
            // Edits go to a fresh manager built from stored data, not to any live client state.
            // The client sees the result only after the reload below.
            WaypointManager mgr = new WaypointManager();
            mgr.replaceAll(loaded.waypoints(), loaded.clumpsById(), loaded.groupsById(), loaded.foldersById());

            // The folder is created lazily, at most once per dimension, and only when an entry is
            // actually added or overwritten. A dimension where every entry is skipped gets no
            // folder.
            Waypoint importedFolder = null;
            String safeFolderName = options.importedFolderName();
            if (safeFolderName.isEmpty()) safeFolderName = "Xaero Import";

            for (XaeroWaypointParser.Parsed wp : sourceList) {
                if (wp == null) continue;

                // The waypoint is placed one block below the parsed y; for example, y=65 gives
                // block 64. This position drives both the duplicate lookup and block-icon
                // sampling.
                BlockPos pos = new BlockPos(wp.x(), wp.y() - 1, wp.z());
                DeathKind deathKind = deathKindForXaeroName(wp.name());

                // Entries whose name marks a death are left out and not counted in any total.
                if (deathKind != null) {
                    continue;
                }

                // Duplicates are detected only by block position, never by name. A non-NORMAL
                // waypoint at the same block, such as a folder, makes the entry count as skipped
                // even in overwrite mode.
                Waypoint existingAt = mgr.getWaypointAt(pos);
                if (existingAt != null) {
                    if (options.duplicateMode() == DuplicateMode.OVERWRITE_EXISTING
                            && existingAt.getType() == Waypoint.Type.NORMAL) {
                        // Overwriting replaces the name, the colour (when one was parsed) and the
                        // style, but keeps the position. A hidden flag already set is not cleared.
                        applyParsedWaypoint(existingAt, wp, options, active);
                        if (options.createImportedFolder()) {
                            if (importedFolder == null) importedFolder = findOrCreateImportedFolder(mgr, safeFolderName);
                            if (importedFolder != null) {
                                mgr.addMemberToFolder(importedFolder, existingAt);
                            }
                        }
                        overwritten++;
                    } else {
                        skipped++;
                    }
                    continue;
                }

                // The starting colour keeps only the low 24 bits, so 0xFF112233 becomes 0x112233.
                // A missing colour gives white, 0xFFFFFF.
                int rgb = (wp.rgb() != null) ? (wp.rgb() & 0x00FFFFFF) : 0x00FFFFFF;
                // This is the starting icon; applyImportStyle replaces it under block icon mode
                // when a block id is available.
                String iconId = "minecraft:grass_block";
                Waypoint created = mgr.createWaypoint(pos, wp.name(), rgb, iconId, false, Waypoint.Type.NORMAL);
                applyParsedWaypoint(created, wp, options, active);
                if (options.createImportedFolder()) {
                    if (importedFolder == null) importedFolder = findOrCreateImportedFolder(mgr, safeFolderName);
                    if (importedFolder != null) {
                        mgr.addMemberToFolder(importedFolder, created);
                    }
                }
                imported++;
            }

            // Persist
            WaypointStorage.save(
                    worldId,
                    dim,
                    mgr.getInternal(),
                    mgr.getClumpsByIdInternal(),
                    mgr.getGroupsByIdInternal(),
                    mgr.getFoldersByIdInternal(),
                    loaded.foldedGroupIds(),
                    loaded.foldedFolderIds()
            );
            // At this point the dimension's data has been written back with its loaded fold
            // states, even if every entry was skipped.
            if (active) {
                reloadActiveAfter = true;
            }
        }

        // If the active dimension was updated on disk, reload its waypoints on the client thread.
        if (reloadActiveAfter) {
            // The reload runs once, after all dimensions are saved, and is handed to the client's
            // event loop.
            Minecraft.getInstance().execute(WaypointsClient::reloadActiveDimensionWaypoints);
        }

        LOGGER.info("Xaero import done: imported={} skippedDuplicates={} overwritten={} failedLines={}",
                imported, skipped, overwritten, failed);
        return new ImportResult(imported, skipped, overwritten, failed);
    }

    /**
     * Reuses the first FOLDER waypoint whose trimmed name matches ignoring case. For example, an
     * existing "xaero import" is reused for "Xaero Import". Otherwise a new empty folder is
     * created with colour 0xAAAAAA.
     */
    private static Waypoint findOrCreateImportedFolder(WaypointManager mgr, String name) {
        if (mgr == null) return null;
        String n = name != null ? name.trim() : "";
        if (n.isEmpty()) n = "Xaero Import";

        for (Waypoint wp : mgr.getWaypoints()) {
            if (wp == null || wp.getType() != Waypoint.Type.FOLDER) continue;
            String wn = wp.getName() != null ? wp.getName().trim() : "";
            if (!wn.isEmpty() && wn.equalsIgnoreCase(n)) {
                return wp;
            }
        }

        // Create a new empty folder.
        return mgr.createEmptyFolder(n, 0x00AAAAAA);
    }

    private enum DeathKind {
        LATEST,
        OLD
    }

    /**
     * Recognises four fixed names, trimmed and ignoring case. Every other name returns null,
     * including a death marker the user has renamed.
     */
    private static DeathKind deathKindForXaeroName(String xaeroName) {
        if (xaeroName == null) return null;
        String n = xaeroName.trim();
        if (n.equalsIgnoreCase("gui.xaero_deathwaypoint") || n.equalsIgnoreCase("gui.xaero_deathpoint")) {
            return DeathKind.LATEST;
        }
        if (n.equalsIgnoreCase("gui.xaero_deathwaypoint_old") || n.equalsIgnoreCase("gui.xaero_deathpoint_old")) {
            return DeathKind.OLD;
        }
        return null;
    }

    /**
     * The name and colour are set before the style, because block sampling reads the waypoint's
     * position and the label uses its name. A disabled entry is hidden, but the method never
     * un-hides a waypoint.
     */
    private static void applyParsedWaypoint(Waypoint waypoint, XaeroWaypointParser.Parsed wp, ImportOptions options,
                                            boolean activeDimensionLoaded) {
        if (waypoint == null || wp == null) return;

        // Keep the raw Xaero name.
        waypoint.setName(wp.name());

        if (wp.rgb() != null) {
            waypoint.setColor(wp.rgb());
        }

        applyImportStyle(waypoint, options, activeDimensionLoaded);

        if (wp.disabled()) {
            waypoint.setHidden(true);
        }
    }

    private static void applyImportStyle(Waypoint waypoint, ImportOptions options, boolean activeDimensionLoaded) {
        if (waypoint == null) return;
        // Normalizes again so a direct caller's partial options still receive defaults.
        ImportOptions o = options != null ? options.normalized() : null;
        if (o == null) return;

        com.rennotec.client.label.preset.LabelPreset preset =
                com.rennotec.client.label.preset.LabelPresetStore.findById(o.labelPresetId());
        if (preset == null) {
            preset = com.rennotec.client.label.preset.LabelPresetStore.defaultPreset();
        }

        // Block displays need both the option and the preset's blockRender flag. With no preset at
        // all, blockRender counts as true, so the option alone decides.
        boolean blockRender = preset == null || preset.blockRender;
        waypoint.setDisplayMode(o.addBlockDisplays() && blockRender
                ? Waypoint.DisplayMode.BOTH
                : Waypoint.DisplayMode.LABEL_ONLY);
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        waypoint.setLocked(false);
        waypoint.clearPendingBlockIconResolution();

        // With no preset available, preset-derived data is cleared and the icon stays as it was
        // created.
        if (preset == null) {
            waypoint.clearSourcePresetId();
            waypoint.clearLabelComposition();
            waypoint.clearLabelGlobals();
            return;
        }

        waypoint.setSourcePresetId(preset.id);
        waypoint.clearLabelComposition();
        waypoint.clearLabelGlobals();

        com.rennotec.client.label.preset.LabelGlobals globals =
                preset.globals != null
                        ? com.rennotec.client.label.preset.LabelGlobals.copy(preset.globals)
                        : new com.rennotec.client.label.preset.LabelGlobals();
        // Globals are attached only for the XAERO height source. Under PRESET the waypoint keeps
        // no globals of its own after the clear above.
        if (o.labelHeightSource() == LabelHeightSource.XAERO) {
            globals.labelEyeOffset = 1.0f;
            waypoint.setLabelGlobals(globals);
        }

        // Only a preset whose composition shows an icon produces a per-waypoint composition; the
        // icon mode is ignored otherwise.
        if (!presetHasVisibleIcon(preset)) {
            return;
        }

        com.rennotec.client.label.compose.LabelComposition comp = com.rennotec.client.label.compose.LabelCompositions.deepCopy(preset.composition);
        // If deepCopy yields null, no composition is attached.
        if (comp == null) return;
        if (comp.icon == null) comp.icon = new com.rennotec.client.label.compose.IconElement();
        comp.icon.visible = true;

        // In block mode, a fixed id sets both the composition and the waypoint's icon id.
        // Otherwise a block is sampled only in the active dimension within a loaded chunk. Failing
        // that, the icon becomes CUSTOM with an empty file and the pending-resolution flag is set
        // so it can be resolved later. CUSTOM mode uses the normalized file, which may be "".
        switch (o.iconMode()) {
            case INITIAL -> {
                // Use the waypoint's first letter as the icon.
                comp.icon.source = com.rennotec.client.label.compose.IconElement.Source.FIRST_LETTER;
                comp.icon.customIconFile = "";
            }
            case BLOCK -> {
                if (o.blockIconMode() == BlockIconMode.SET_BLOCK_FOR_ALL) {
                    comp.icon.source = com.rennotec.client.label.compose.IconElement.Source.BLOCK;
                    comp.icon.iconId = o.fixedBlockIconId();
                    waypoint.setIconId(o.fixedBlockIconId());
                } else if (activeDimensionLoaded) {
                    String resolved = iconIdForLoadedWorldBlock(waypoint.getPosition());
                    if (resolved != null && !resolved.isBlank()) {
                        comp.icon.source = com.rennotec.client.label.compose.IconElement.Source.BLOCK;
                        comp.icon.iconId = resolved;
                        waypoint.setIconId(resolved);
                    } else {
                        // Block not resolvable now: use an empty CUSTOM source and resolve later.
                        comp.icon.source = com.rennotec.client.label.compose.IconElement.Source.CUSTOM;
                        comp.icon.customIconFile = "";
                        waypoint.setPendingBlockIconResolution(true);
                    }
                } else {
                    // Dimension isn't loaded right now – use custom source with empty file and resolve later.
                    comp.icon.source = com.rennotec.client.label.compose.IconElement.Source.CUSTOM;
                    comp.icon.customIconFile = "";
                    waypoint.setPendingBlockIconResolution(true);
                }
            }
            case CUSTOM -> {
                comp.icon.source = com.rennotec.client.label.compose.IconElement.Source.CUSTOM;
                comp.icon.customIconFile = o.customIconFile();
            }
            default -> {
            }
        }

        waypoint.setLabelComposition(comp);
    }

    /**
     * Returns true only when the preset, its composition and its icon are all non-null and the
     * icon is marked visible.
     */
    public static boolean presetHasVisibleIcon(com.rennotec.client.label.preset.LabelPreset preset) {
        return preset != null
                && preset.composition != null
                && preset.composition.icon != null
                && preset.composition.icon.visible;
    }

    /**
     * Gives a waypoint the fixed death-marker look: the latest or old name, a grey colour, a label
     * without a block, an INITIAL label type, distance shown, no rendering through walls, the
     * death flag set, and unlocked.
     */
    private static void applyDeathWaypointStyle(Waypoint waypoint, DeathKind kind) {
        if (waypoint == null || kind == null) return;

        waypoint.setName(kind == DeathKind.OLD ? OLD_DEATH_WAYPOINT_NAME : LATEST_DEATH_WAYPOINT_NAME);
        waypoint.setColor(DEATH_WAYPOINT_COLOR);
        waypoint.setDisplayMode(Waypoint.DisplayMode.LABEL_ONLY);
        waypoint.setLabelType(Waypoint.LabelType.INITIAL);
        waypoint.setShowDistanceOverride(Boolean.TRUE);
        waypoint.setRenderThroughWallsOverride(Boolean.FALSE);
        waypoint.setDeathWaypoint(true);
        waypoint.setLocked(false);
    }

    /**
     * Returns null when no level exists or the chunk is not loaded, which makes the caller defer
     * resolution. Water and lava, including waterlogged blocks whose fluid state is water, map to
     * the matching bucket. Blocks with no item, such as air, fall back to grass block, and so does
     * any exception.
     */
    private static String iconIdForLoadedWorldBlock(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || pos == null) return null;
        try {
            if (!mc.level.hasChunkAt(pos)) return null;
            BlockState state = mc.level.getBlockState(pos);
            FluidState fluid = state.getFluidState();
            if (fluid != null && !fluid.isEmpty()) {
                if (fluid.is(Fluids.WATER) || fluid.is(Fluids.FLOWING_WATER)) {
                    Identifier id = BuiltInRegistries.ITEM.getKey(Items.WATER_BUCKET);
                    return id != null ? id.toString() : "minecraft:water_bucket";
                }
                if (fluid.is(Fluids.LAVA) || fluid.is(Fluids.FLOWING_LAVA)) {
                    Identifier id = BuiltInRegistries.ITEM.getKey(Items.LAVA_BUCKET);
                    return id != null ? id.toString() : "minecraft:lava_bucket";
                }
            }
            Item item = state.getBlock().asItem();
            if (item == null || item == Items.AIR) {
                item = Items.GRASS_BLOCK;
            }
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            return id != null ? id.toString() : "minecraft:grass_block";
        } catch (Throwable ignored) {
            return "minecraft:grass_block";
        }
    }

    /**
     * A null or blank id makes importIntoCurrentWorld return all zeros before touching storage.
     */
    private static String getWorldId() {
        return WaypointsClient.getCurrentWorldId();
    }
}
