/*
 * Keeps two editable color palettes, one for waypoints and one for folders, each starting from a
 * built-in list of nine named colors. User changes are stored as plain RGB lists in a JSON file
 * under the config directory. All shared static state is filled lazily by ensureLoaded, which runs
 * before any other use of the working lists. Every change through setPresetRgb is written back
 * straight away. cycle hands out colors in turn with a separate cursor per palette, while next and
 * findClosest look colors up in the waypoint palette.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WaypointColors {

    private static final Logger LOGGER = LoggerFactory.getLogger("rennotec");
    /**
     * Written into every saved file as formatVersion.
     */
    private static final int FORMAT_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public record Entry(String name, int rgb) {}

    /**
     * Slot order matters: the file stores colors by index only, and a slot's name always comes
     * from this list, so reordering these entries reassigns saved colors to different names.
     */
    private static final List<Entry> DEFAULT_WAYPOINT_PRESET = List.of(
            new Entry("White",  0xFFFFFF),
            new Entry("Black",  0x000000),
            new Entry("Red",    0xFF2D20),
            new Entry("Orange", 0xFF9F1C),
            new Entry("Yellow", 0xFFE330),
            new Entry("Green",  0x21D85B),
            new Entry("Aqua",   0x19B7FF),
            new Entry("Blue",   0x5D38FF),
            new Entry("Pink",   0xF044B7)
    );

    private static final List<Entry> DEFAULT_FOLDER_PRESET = List.of(
            new Entry("White",        0xFFFFFF),
            new Entry("Washed Black", 0x2B2A43),
            new Entry("Red",          0xE63232),
            new Entry("Orange",       0xF38C2C),
            new Entry("Yellow",       0xFFC043),
            new Entry("Lime",         0x21D85B),
            new Entry("Aqua",         0x57C4F5),
            new Entry("Purple",       0xB15AE9),
            new Entry("Pink",         0xF050D5)
    );

    /**
     * Earlier folder defaults, used only while loading: a saved folder color equal to this list's
     * color at the same slot counts as never customised, so it is not copied over the current
     * default.
     */
    private static final List<Entry> LEGACY_FOLDER_PRESET = List.of(
            new Entry("Slate",    0x101722),
            new Entry("Graphite", 0x2B313A),
            new Entry("Brick",    0x9D3B35),
            new Entry("Amber",    0xB87919),
            new Entry("Moss",     0x4E8A3A),
            new Entry("Teal",     0x2D8C8C),
            new Entry("Steel",   0x3E6FA8),
            new Entry("Violet",  0x6D55A8),
            new Entry("Rose",    0xA84F75)
    );

    /**
     * Exposes the built-in waypoint defaults, not the user-edited palette that waypointPreset()
     * returns.
     */
    public static final List<Entry> PRESET = Collections.unmodifiableList(DEFAULT_WAYPOINT_PRESET);

    /**
     * Set once ensureLoaded has run. The two lists below are the live working copies and are only
     * read after it.
     */
    private static boolean loaded = false;
    private static final List<Entry> waypointPreset = new ArrayList<>();
    private static final List<Entry> folderPreset = new ArrayList<>();
    /**
     * Per-palette cursors for cycle. reload does not reset them, so cycling continues from where
     * it was.
     */
    private static int nextWaypointCycleIndex = 0;
    private static int nextFolderCycleIndex = 0;

    private WaypointColors() {}

    private static Path getPath() {
        return ModPaths.configDir().resolve("colors").resolve("waypoint_menu_palettes.json");
    }

    public static synchronized List<Entry> waypointPreset() {
        ensureLoaded();
        // Returns a snapshot, so the caller neither sees later edits nor can change the live list.
        return Collections.unmodifiableList(new ArrayList<>(waypointPreset));
    }

    public static synchronized List<Entry> folderPreset() {
        ensureLoaded();
        return Collections.unmodifiableList(new ArrayList<>(folderPreset));
    }

    public static synchronized int presetRgb(boolean folder, int index) {
        ensureLoaded();
        List<Entry> list = folder ? folderPreset : waypointPreset;
        // The mask keeps only the low 24 RGB bits. An out-of-range index falls back to the
        // built-in default with the index clamped: 12 becomes 8 and -3 becomes 0.
        if (index >= 0 && index < list.size()) return list.get(index).rgb() & 0xFFFFFF;
        return defaultPresetRgb(folder, Math.max(0, Math.min(index, DEFAULT_WAYPOINT_PRESET.size() - 1)));
    }

    public static synchronized int defaultPresetRgb(boolean folder, int index) {
        List<Entry> list = folder ? DEFAULT_FOLDER_PRESET : DEFAULT_WAYPOINT_PRESET;
        if (index >= 0 && index < list.size()) return list.get(index).rgb() & 0xFFFFFF;
        // Any index outside the defaults yields 0.
        return 0;
    }

    public static synchronized boolean presetMatchesDefault(boolean folder, int index) {
        return (presetRgb(folder, index) & 0xFFFFFF) == (defaultPresetRgb(folder, index) & 0xFFFFFF);
    }

    public static synchronized void setPresetRgb(boolean folder, int index, int rgb) {
        ensureLoaded();
        List<Entry> list = folder ? folderPreset : waypointPreset;
        List<Entry> defaults = folder ? DEFAULT_FOLDER_PRESET : DEFAULT_WAYPOINT_PRESET;
        // An index past either list is ignored with no save.
        if (index < 0 || index >= list.size() || index >= defaults.size()) return;
        Entry def = defaults.get(index);
        // Only the color is editable; the name is taken from the default slot, and the file is
        // rewritten on each call.
        list.set(index, new Entry(def.name(), rgb & 0xFFFFFF));
        save();
    }

    public static synchronized void resetPresetRgb(boolean folder, int index) {
        // The default value is still saved as an explicit color in the file.
        setPresetRgb(folder, index, defaultPresetRgb(folder, index));
    }

    private static int distSq(int a, int b) {
        // Squared distance over the three 8-bit channels. For 0xFF0000 against 0x000000 only red
        // differs by 255, giving 65025. The largest result, 3 × 65025, fits easily in an int.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int dr = ar - br, dg = ag - bg, db = ab - bb;
        return dr * dr + dg * dg + db * db;
    }

    public static Entry findClosest(int rgb) {
        ensureLoaded();
        int base = rgb & 0xFFFFFF;
        // Because the comparison is strict, a tie keeps the earlier entry.
        Entry best = waypointPreset.get(0);
        int bestDist = Integer.MAX_VALUE;
        for (Entry entry : waypointPreset) {
            int dist = distSq(base, entry.rgb());
            if (dist < bestDist) {
                bestDist = dist;
                best = entry;
            }
        }
        return best;
    }

    public static Entry next(int currentRgb) {
        ensureLoaded();
        if (waypointPreset.isEmpty()) return new Entry("White", 0xFFFFFF);
        int base = currentRgb & 0xFFFFFF;
        for (int i = 0; i < waypointPreset.size(); i++) {
            if ((waypointPreset.get(i).rgb() & 0xFFFFFF) == base) {
                // A match on the last entry wraps around: with nine entries, a match at index 8
                // returns entry 0.
                return waypointPreset.get((i + 1) % waypointPreset.size());
            }
        }
        // A color that is not in the palette restarts at the first entry.
        return waypointPreset.get(0);
    }

    public static synchronized Entry cycle(boolean folder) {
        ensureLoaded();
        List<Entry> list = folder ? folderPreset : waypointPreset;
        if (list.isEmpty()) return new Entry("White", 0xFFFFFF);

        // floorMod keeps a stale or negative cursor inside the list. If the cursor is 8 with nine
        // entries, entry 8 is returned and the cursor becomes 0.
        int index = Math.floorMod(folder ? nextFolderCycleIndex : nextWaypointCycleIndex, list.size());
        Entry entry = list.get(index);

        if (folder) {
            nextFolderCycleIndex = (index + 1) % list.size();
        } else {
            nextWaypointCycleIndex = (index + 1) % list.size();
        }

        return entry;
    }

    /** Drops the loaded palettes, so the next use reads the file again. */
    public static synchronized void reload() {
        loaded = false;
        ensureLoaded();
    }

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        // The flag is set before the file is read, so a failed read is not retried on every call.
        // Defaults are copied in first, so a missing, empty or unreadable file leaves the built-in
        // palettes in place.
        loaded = true;
        waypointPreset.clear();
        folderPreset.clear();
        waypointPreset.addAll(DEFAULT_WAYPOINT_PRESET);
        folderPreset.addAll(DEFAULT_FOLDER_PRESET);

        Path path = getPath();
        if (!Files.exists(path)) return;

        try (BufferedReader reader = Files.newBufferedReader(path)) {
            PaletteFile file = GSON.fromJson(reader, PaletteFile.class);
            // Gson yields null for an empty file.
            if (file == null) return;
            mergePalette(waypointPreset, DEFAULT_WAYPOINT_PRESET, file.waypointColors);
            mergePalette(folderPreset, DEFAULT_FOLDER_PRESET, file.folderColors, LEGACY_FOLDER_PRESET);
        } catch (Exception e) {
            LOGGER.warn("Failed to read waypoint color palettes {}", path, e);
        }
    }

    private static void mergePalette(List<Entry> target, List<Entry> defaults, List<Integer> saved) {
        mergePalette(target, defaults, saved, List.of());
    }

    // Saved colors equal to a legacy default at the same slot are ignored, so the current default stays.
    @SafeVarargs
    private static void mergePalette(List<Entry> target, List<Entry> defaults, List<Integer> saved, List<Entry>... legacyDefaults) {
        // A JSON file without one of the arrays gives a null list here, and that palette keeps its
        // defaults.
        if (target == null || defaults == null || saved == null) return;
        // Only the overlapping slots are merged. Extra saved values are dropped, and slots past
        // the end of the saved list keep their defaults.
        for (int i = 0; i < Math.min(target.size(), saved.size()); i++) {
            Integer rgb = saved.get(i);
            if (rgb == null) continue;
            if (legacyDefaults != null) {
                boolean matchesLegacy = false;
                for (List<Entry> legacy : legacyDefaults) {
                    if (legacy != null && i < legacy.size()
                            && (((int) rgb) & 0xFFFFFF) == (legacy.get(i).rgb() & 0xFFFFFF)) {
                        matchesLegacy = true;
                        break;
                    }
                }
                if (matchesLegacy) continue;
            }
            // The name always comes from the default slot; only the saved color is taken.
            target.set(i, new Entry(defaults.get(i).name(), rgb & 0xFFFFFF));
        }
    }

    /**
     * Both palettes are written together on every change, even when only one of them was edited.
     */
    private static synchronized void save() {
        PaletteFile file = new PaletteFile();
        file.formatVersion = FORMAT_VERSION;
        file.waypointColors = toRgbList(waypointPreset);
        file.folderColors = toRgbList(folderPreset);
        AtomicJsonFile.write(getPath(), GSON, file, LOGGER, "waypoint color palettes");
    }

    private static List<Integer> toRgbList(List<Entry> entries) {
        List<Integer> out = new ArrayList<>();
        // A null entry is written as 0.
        for (Entry entry : entries) out.add(entry != null ? (entry.rgb() & 0xFFFFFF) : 0);
        return out;
    }

    /**
     * Field names become the JSON keys, so renaming a field makes existing files lose that data on
     * load.
     */
    private static final class PaletteFile {
        int formatVersion = FORMAT_VERSION;
        List<Integer> waypointColors;
        List<Integer> folderColors;
    }
}
