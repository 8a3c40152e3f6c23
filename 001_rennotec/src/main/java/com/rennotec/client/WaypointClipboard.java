/*
 * Converts waypoints and their clump, group and folder member data to and from pretty-printed JSON
 * text for the clipboard. toClipboardJson writes a root object with a format tag and a waypoints
 * array that holds one flat object per waypoint, and attaches member lists looked up by waypoint
 * id in the three maps. parse checks the format tag and hands each array element to readWaypoint.
 * readWaypoint builds a Waypoint, applies label, visibility and rendering settings through helper
 * methods, then calls readContainerData to fill fresh id-keyed maps for clumps, groups and
 * folders. Optional settings are written only when set, and the reader treats a missing key as its
 * default, so both directions must agree on key names.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Clipboard exchange for waypoints.
 *
 * <p>The JSON envelope stores one flat snapshot per waypoint, plus the member data of
 * clumps, groups and folders.
 */
public final class WaypointClipboard {

    /**
     * One shared Gson instance serves both directions: it turns label compositions, label globals
     * and block model shapes into JSON trees on export and is passed to BlockModelShape.fromJson
     * on import.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * parse compares the root's format value to this string, ignoring case, and rejects the text
     * otherwise, so changing it makes text exported under the old tag unreadable.
     */
    public static final String FORMAT_ID = "rennotec-waypoint-clipboard";
    /**
     * Written as formatVersion on every export.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Result of parse: the waypoints in array order plus member data keyed by waypoint id, one map
     * per container type; each map holds only ids whose waypoint was read with the matching type.
     */
    public record Parsed(
            List<Waypoint> waypoints,
            Map<String, ClumpData> clumpsById,
            Map<String, GroupData> groupsById,
            Map<String, FolderData> foldersById
    ) {}

    /**
     * Holds only static methods and is never instantiated.
     */
    private WaypointClipboard() {}

    /**
     * Returns null for a null or empty list; otherwise the output keeps the list's order. A null
     * map or a missing map entry just omits the member array for that waypoint. Example: a CLUMP
     * waypoint with id c1 and a clumpsById entry for c1 holding two positioned members gets an
     * open flag plus a members array of two objects.
     */
    public static String toClipboardJson(
            List<Waypoint> orderedWaypoints,
            Map<String, ClumpData> clumpsById,
            Map<String, GroupData> groupsById,
            Map<String, FolderData> foldersById
    ) {
        if (orderedWaypoints == null || orderedWaypoints.isEmpty()) return null;

        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT_ID);
        root.addProperty("formatVersion", FORMAT_VERSION);
        // Export time in milliseconds since the epoch; parse does not read it.
        root.addProperty("exportedAt", System.currentTimeMillis());

        JsonArray waypoints = new JsonArray();
        for (Waypoint wp : orderedWaypoints) {
            if (wp == null) continue;
            // Only these four types are exported and any other waypoint is dropped, so a list made
            // only of such waypoints still yields an envelope, but with an empty array, which
            // parse then rejects.
            if (wp.getType() != Waypoint.Type.NORMAL && wp.getType() != Waypoint.Type.CLUMP
                    && wp.getType() != Waypoint.Type.GROUP && wp.getType() != Waypoint.Type.FOLDER) {
                continue;
            }

            JsonObject obj = new JsonObject();
            // Core fields are always written; color goes out as hue, saturation and value, which
            // readWaypoint applies only when all three are present.
            obj.addProperty("id", wp.getId());
            obj.addProperty("name", wp.getName());
            obj.addProperty("x", wp.getX());
            obj.addProperty("y", wp.getY());
            obj.addProperty("z", wp.getZ());
            obj.addProperty("h", wp.getHueDeg());
            obj.addProperty("s", wp.getSaturation());
            obj.addProperty("v", wp.getValue());
            obj.addProperty("iconId", wp.getIconId());
            // Enums are stored by name; the reader upper-cases the name and keeps the waypoint's
            // current value when the name is unknown.
            obj.addProperty("displayMode", wp.getDisplayMode().name());
            obj.addProperty("labelType", wp.getLabelType().name());
            obj.addProperty("locked", wp.isLocked());
            obj.addProperty("type", wp.getType().name());
            // The optional keys from here on are written only when set, and readWaypoint leaves
            // each absent key at whatever the Waypoint constructor produced.
            if (wp.hasSourcePresetId()) {
                obj.addProperty("sourcePresetId", wp.getSourcePresetId());
            }
            if (wp.hasPendingBlockIconResolution()) {
                obj.addProperty("pendingBlockIconResolution", true);
            }
            if (wp.hasLabelComposition()) {
                obj.add("labelComposition", GSON.toJsonTree(wp.getLabelComposition()));
            }
            if (wp.hasLabelGlobals()) {
                obj.add("labelGlobals", GSON.toJsonTree(wp.getLabelGlobals()));
            }
            if (wp.getBlockModelShape() != null) {
                obj.add("blockModelShape", GSON.toJsonTree(wp.getBlockModelShape()));
            }
            if (wp.isHidden()) {
                obj.addProperty("hidden", true);
            }
            if (wp.isAutoSupplyDrop()) {
                obj.addProperty("autoSupplyDrop", true);
            }
            if (wp.isAutoPickWaypoint()) {
                obj.addProperty("autoPickWaypoint", true);
            }
            if (wp.isDeathWaypoint()) {
                obj.addProperty("deathWaypoint", true);
            }
            // The delete-on-arrival override is written only for death, supply-drop and auto-pick
            // waypoints; on import it is applied whatever the flags, with an absent key giving
            // null.
            if ((wp.isDeathWaypoint() || wp.isAutoSupplyDrop() || wp.isAutoPickWaypoint()) && wp.hasDeleteOnArrivalOverride()) {
                obj.addProperty("deleteOnArrival", wp.isDeleteOnArrival());
            }
            // iconLabelMode is written only for icon labels whose mode is not BLOCK, so an icon
            // label without the key was BLOCK when exported.
            if (wp.getLabelType() == Waypoint.LabelType.ICON && wp.getIconLabelMode() != Waypoint.IconLabelMode.BLOCK) {
                obj.addProperty("iconLabelMode", wp.getIconLabelMode().name());
            }
            if (wp.hasOutlineOpacityPercentOverride()) {
                obj.addProperty("outlineOpacity", wp.getOutlineOpacityPercentOverride());
            }
            if (wp.hasFillOpacityPercentOverride()) {
                obj.addProperty("fillOpacity", wp.getFillOpacityPercentOverride());
            }
            if (wp.hasOutlineThicknessOverride()) {
                obj.addProperty("outlineThickness", wp.getOutlineThicknessOverride());
            }
            if (wp.hasIconScaleOverride()) {
                obj.addProperty("iconScale", wp.getIconScaleOverride());
            }
            if (wp.hasShowDistanceOverride()) {
                // Both the has-override check and the null check must pass; a null value writes
                // nothing, which the reader sees as no override.
                Boolean v = wp.getShowDistanceOverride();
                if (v != null) obj.addProperty("showDistance", v);
            }
            if (wp.hasRenderThroughWallsOverride()) {
                Boolean v = wp.getRenderThroughWallsOverride();
                if (v != null) obj.addProperty("renderThroughWalls", v);
            }
            if (wp.hasLabelFadeRangeOverride()) {
                // Start and end are written as a pair because applyRenderingOverrides requires
                // both keys before applying either.
                obj.addProperty("labelFadeStart", wp.getLabelFadeStartBlocksOverride());
                obj.addProperty("labelFadeEnd", wp.getLabelFadeEndBlocksOverride());
            }
            if (wp.isDynamicY()) {
                obj.addProperty("dynamicY", true);
                // Offsets within 1e-7 of zero are omitted: 0.00000005 is dropped while 0.5 is
                // written.
                if (Math.abs(wp.getDynamicYOffset()) > 1.0e-7) {
                    obj.addProperty("dynamicYOffset", wp.getDynamicYOffset());
                }
            }
            // Written only for GROUP waypoints; readContainerData clamps it to 0..128 on import.
            if (wp.getType() == Waypoint.Type.GROUP && wp.hasGroupCollapseDistanceOverride()) {
                obj.addProperty("collapseDistance", wp.getGroupCollapseDistanceOverride());
            }

            // Member data is looked up by the waypoint's own id, so the maps must be keyed by the
            // same ids the waypoints carry.
            if (wp.getType() == Waypoint.Type.CLUMP && clumpsById != null) {
                ClumpData clump = clumpsById.get(wp.getId());
                if (clump != null) {
                    obj.addProperty("open", clump.isOpen());
                    JsonArray members = new JsonArray();
                    // Members are written in the iteration order of getMembersByPos; entries
                    // without a position are skipped because x, y and z cannot be written for
                    // them.
                    for (ClumpData.Member m : clump.getMembersByPos().values()) {
                        if (m == null || m.pos() == null) continue;
                        JsonObject mo = new JsonObject();
                        mo.addProperty("x", m.pos().getX());
                        mo.addProperty("y", m.pos().getY());
                        mo.addProperty("z", m.pos().getZ());
                        mo.addProperty("name", m.name());
                        mo.addProperty("color", m.color());
                        mo.addProperty("iconId", m.iconId());
                        if (m.blockModelShape() != null) {
                            mo.add("blockModelShape", GSON.toJsonTree(m.blockModelShape()));
                        }
                        members.add(mo);
                    }
                    obj.add("members", members);
                }
            }

            if (wp.getType() == Waypoint.Type.GROUP && groupsById != null) {
                GroupData group = groupsById.get(wp.getId());
                if (group != null) {
                    JsonArray members = new JsonArray();
                    // Null or blank ids are skipped; the rest are written as given, without
                    // checking that the named waypoints are also in the exported list.
                    for (String memberId : group.getMemberIds()) {
                        if (memberId == null || memberId.isBlank()) continue;
                        members.add(memberId);
                    }
                    obj.add("groupMembers", members);
                }
            }

            if (wp.getType() == Waypoint.Type.FOLDER && foldersById != null) {
                FolderData folder = foldersById.get(wp.getId());
                if (folder != null) {
                    JsonArray members = new JsonArray();
                    for (String memberId : folder.getMemberIds()) {
                        if (memberId == null || memberId.isBlank()) continue;
                        members.add(memberId);
                    }
                    obj.add("folderMembers", members);
                }
            }

            waypoints.add(obj);
        }

        root.add("waypoints", waypoints);
        // The whole envelope becomes one pretty-printed string.
        return GSON.toJson(root);
    }

    /**
     * Returns null for blank text, text that is not JSON, a root that is not an object, a missing
     * or different format, a missing waypoints array, or an array that yields no waypoints.
     */
    public static Parsed parse(String text) {
        if (text == null || text.isBlank()) return null;

        JsonElement rootEl;
        try {
            // A Gson parse failure is mapped to null, so non-JSON clipboard text is rejected
            // quietly.
            rootEl = GSON.fromJson(text, JsonElement.class);
        } catch (Exception ignored) {
            return null;
        }

        if (rootEl == null || !rootEl.isJsonObject()) return null;
        JsonObject root = rootEl.getAsJsonObject();

        try {
            // getAsString throws when format is an object or array, and the catch turns that into
            // null as well.
            if (!root.has("format") || !FORMAT_ID.equalsIgnoreCase(root.get("format").getAsString())) {
                return null;
            }
        } catch (Exception ignored) {
            return null;
        }

        if (!root.has("waypoints") || !root.get("waypoints").isJsonArray()) return null;

        List<Waypoint> waypoints = new ArrayList<>();
        // Fresh maps filled by readWaypoint while it builds each waypoint, keyed by waypoint id; a
        // duplicate id overwrites the earlier entry.
        Map<String, ClumpData> clumpsById = new HashMap<>();
        Map<String, GroupData> groupsById = new HashMap<>();
        Map<String, FolderData> foldersById = new HashMap<>();

        for (JsonElement el : root.getAsJsonArray("waypoints")) {
            // Elements that are not objects are skipped instead of failing the whole paste.
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            Waypoint wp = readWaypoint(obj, clumpsById, groupsById, foldersById);
            if (wp != null) {
                waypoints.add(wp);
            }
        }

        // An envelope whose elements were all skipped counts as unusable.
        if (waypoints.isEmpty()) return null;
        return new Parsed(waypoints, clumpsById, groupsById, foldersById);
    }

    /**
     * Builds one Waypoint from a flat object, reading each key with a fallback default, then
     * applies the optional settings and registers container data. The order matters: the HSV color
     * is set before readContainerData runs, because readClumpData passes wp.getColor() to every
     * member.
     */
    private static Waypoint readWaypoint(
            JsonObject obj,
            Map<String, ClumpData> clumpsById,
            Map<String, GroupData> groupsById,
            Map<String, FolderData> foldersById
    ) {
        // A missing id gets a random UUID so the waypoint still has a key in the container maps;
        // member lists in other objects cannot name such an id.
        String id = obj.has("id") ? obj.get("id").getAsString() : UUID.randomUUID().toString();
        String name = obj.has("name") ? obj.get("name").getAsString() : "";
        int x = obj.has("x") ? obj.get("x").getAsInt() : 0;
        int y = obj.has("y") ? obj.get("y").getAsInt() : 0;
        int z = obj.has("z") ? obj.get("z").getAsInt() : 0;

        // An RGB integer used when present and white (0xFFFFFF) otherwise; it is passed to the
        // constructor and is also the default color for clump members that lack one.
        int legacyRgb = obj.has("color") ? obj.get("color").getAsInt() : 0xFFFFFF;

        // NaN marks an absent component.
        float hue = obj.has("h") ? obj.get("h").getAsFloat() : Float.NaN;
        float sat = obj.has("s") ? obj.get("s").getAsFloat() : Float.NaN;
        float val = obj.has("v") ? obj.get("v").getAsFloat() : Float.NaN;

        // Default icon when iconId is missing; for clumps it is also the fallback icon of each
        // member.
        String iconId = obj.has("iconId") ? obj.get("iconId").getAsString() : "minecraft:grass_block";
        boolean locked = obj.has("locked") && obj.get("locked").getAsBoolean();
        boolean autoSupplyDrop = obj.has("autoSupplyDrop") && obj.get("autoSupplyDrop").getAsBoolean();
        boolean autoPickWaypoint = obj.has("autoPickWaypoint") && obj.get("autoPickWaypoint").getAsBoolean();
        boolean deathWaypoint = obj.has("deathWaypoint") && obj.get("deathWaypoint").getAsBoolean();
        // Boxed so that an absent key stays null, meaning no override, distinct from an explicit
        // false.
        Boolean deleteOnArrival = obj.has("deleteOnArrival") ? obj.get("deleteOnArrival").getAsBoolean() : null;
        String rawType = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";

        // Type names match ignoring case; NORMAL or any other name, known or not, becomes NORMAL.
        Waypoint.Type type = "CLUMP".equalsIgnoreCase(rawType)
                ? Waypoint.Type.CLUMP
                : "GROUP".equalsIgnoreCase(rawType)
                ? Waypoint.Type.GROUP
                : "FOLDER".equalsIgnoreCase(rawType)
                ? Waypoint.Type.FOLDER
                : Waypoint.Type.NORMAL;

        // GROUP waypoints with collapse disabled become folders.
        if (type == Waypoint.Type.GROUP && obj.has("collapseEnabled")) {
            // A non-boolean collapseEnabled is ignored and the type stays GROUP.
            try {
                boolean collapseEnabled = obj.get("collapseEnabled").getAsBoolean();
                if (!collapseEnabled) {
                    type = Waypoint.Type.FOLDER;
                }
            } catch (Exception ignored) {
            }
        }

        Waypoint wp = new Waypoint(id, new BlockPos(x, y, z), name, legacyRgb, iconId, locked, type);
        if (obj.has("blockModelShape")) {
            wp.setBlockModelShape(BlockModelShape.fromJson(GSON, obj.get("blockModelShape")));
        }
        if (obj.has("dynamicY")) {
            try {
                // Only NORMAL waypoints get dynamic Y; any other type passes false here, and the
                // offset is read only once dynamic Y is on.
                wp.setDynamicY(type == Waypoint.Type.NORMAL && obj.get("dynamicY").getAsBoolean());
                if (wp.isDynamicY() && obj.has("dynamicYOffset")) {
                    wp.setDynamicYOffset(obj.get("dynamicYOffset").getAsDouble());
                }
            } catch (Exception ignored) {
            }
        }

        // Example: h 120, s 1, v 1 replaces the constructor color, while h and s alone leave the
        // color key's RGB, or white, in place.
        if (!Float.isNaN(hue) && !Float.isNaN(sat) && !Float.isNaN(val)) {
            wp.setColorHsv(hue, sat, val);
        }

        applyLabelSettings(obj, wp);
        applyVisibility(obj, wp);
        applyRenderingOverrides(obj, wp);
        // These three flags are set whatever the input, so a missing key gives false.
        wp.setAutoSupplyDrop(autoSupplyDrop);
        wp.setAutoPickWaypoint(autoPickWaypoint);
        wp.setDeathWaypoint(deathWaypoint);
        wp.setDeleteOnArrivalOverride(deleteOnArrival);

        // Runs last so the waypoint's final color is already in place for clump members.
        readContainerData(obj, wp, type, id, legacyRgb, iconId, clumpsById, groupsById, foldersById);

        return wp;
    }

    /**
     * Each key is optional, and a value that fails to read or names no enum constant is ignored,
     * keeping the waypoint's current setting.
     */
    private static void applyLabelSettings(JsonObject obj, Waypoint wp) {
        if (obj.has("displayMode")) {
            try {
                Waypoint.DisplayMode dm = Waypoint.DisplayMode.valueOf(obj.get("displayMode").getAsString().toUpperCase(Locale.ROOT));
                wp.setDisplayMode(dm);
            } catch (Exception ignored) {}
        }
        if (obj.has("labelType")) {
            try {
                wp.setLabelType(Waypoint.LabelType.valueOf(obj.get("labelType").getAsString().toUpperCase(Locale.ROOT)));
            } catch (Exception ignored) {}
        }
        if (obj.has("iconLabelMode")) {
            try {
                wp.setIconLabelMode(Waypoint.IconLabelMode.valueOf(obj.get("iconLabelMode").getAsString().toUpperCase(Locale.ROOT)));
            } catch (Exception ignored) {}
        }
        // A non-blank preset id, a label composition or label globals each force the STYLIST label
        // type; they run after labelType, so they override whatever it set.
        if (obj.has("sourcePresetId")) {
            try {
                String presetId = obj.get("sourcePresetId").getAsString();
                if (presetId != null && !presetId.isBlank()) {
                    wp.setSourcePresetId(presetId);
                    wp.setLabelType(Waypoint.LabelType.STYLIST);
                }
            } catch (Exception ignored) {}
        }
        if (obj.has("pendingBlockIconResolution")) {
            try {
                wp.setPendingBlockIconResolution(obj.get("pendingBlockIconResolution").getAsBoolean());
            } catch (Exception ignored) {}
        }
        if (obj.has("labelComposition") && obj.get("labelComposition").isJsonObject()) {
            try {
                LabelComposition comp = GSON.fromJson(obj.get("labelComposition"), LabelComposition.class);
                if (comp != null) {
                    // The parsed composition is passed through LabelCompositions.migrate and that
                    // result is stored, not the parsed object.
                    wp.setLabelComposition(LabelCompositions.migrate(comp));
                    wp.setLabelType(Waypoint.LabelType.STYLIST);
                }
            } catch (Exception ignored) {}
        }
        if (obj.has("labelGlobals") && obj.get("labelGlobals").isJsonObject()) {
            try {
                LabelGlobals globals = GSON.fromJson(obj.get("labelGlobals"), LabelGlobals.class);
                if (globals != null) {
                    // The stored globals are the result of LabelGlobals.copy, not the parsed
                    // instance.
                    wp.setLabelGlobals(LabelGlobals.copy(globals));
                    wp.setLabelType(Waypoint.LabelType.STYLIST);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Hidden is true when the hidden key is true or when a tags array contains builtin:hidden;
     * setHidden is always called, so a waypoint with neither ends up not hidden.
     */
    private static void applyVisibility(JsonObject obj, Waypoint wp) {
        boolean hidden = false;
        if (obj.has("hidden")) {
            try {
                hidden = obj.get("hidden").getAsBoolean();
            } catch (Exception ignored) {}
        }
        if (!hidden && obj.has("tags") && obj.get("tags").isJsonArray()) {
            for (JsonElement tagEl : obj.getAsJsonArray("tags")) {
                // Non-primitive tags are skipped, and the loop stops at the first match.
                if (tagEl == null || !tagEl.isJsonPrimitive()) continue;
                String tagId = tagEl.getAsString();
                if ("builtin:hidden".equals(tagId)) {
                    hidden = true;
                    break;
                }
            }
        }
        wp.setHidden(hidden);
    }

    /**
     * Each override is applied only when its key is present and readable as the expected kind; a
     * value that fails to read leaves the waypoint unchanged.
     */
    private static void applyRenderingOverrides(JsonObject obj, Waypoint wp) {
        if (obj.has("outlineOpacity")) {
            try {
                wp.setOutlineOpacityPercentOverride(obj.get("outlineOpacity").getAsInt());
            } catch (Exception ignored) {}
        }
        if (obj.has("fillOpacity")) {
            try {
                wp.setFillOpacityPercentOverride(obj.get("fillOpacity").getAsInt());
            } catch (Exception ignored) {}
        }
        if (obj.has("outlineThickness")) {
            try {
                wp.setOutlineThicknessOverride(obj.get("outlineThickness").getAsFloat());
            } catch (Exception ignored) {}
        }
        if (obj.has("iconScale")) {
            try {
                wp.setIconScaleOverride(obj.get("iconScale").getAsFloat());
            } catch (Exception ignored) {}
        }
        if (obj.has("showDistance")) {
            try {
                wp.setShowDistanceOverride(obj.get("showDistance").getAsBoolean());
            } catch (Exception ignored) {}
        }
        if (obj.has("renderThroughWalls")) {
            try {
                wp.setRenderThroughWallsOverride(obj.get("renderThroughWalls").getAsBoolean());
            } catch (Exception ignored) {}
        }
        // Both values are clamped to 0..100 and swapped when needed so start is never below end.
        // Example: start 20, end 150 clamps to 20 and 100, then swaps to start 100, end 20. A
        // non-finite value skips the override entirely.
        if (obj.has("labelFadeStart") && obj.has("labelFadeEnd")) {
            try {
                float start = obj.get("labelFadeStart").getAsFloat();
                float end = obj.get("labelFadeEnd").getAsFloat();
                if (Float.isFinite(start) && Float.isFinite(end)) {
                    start = Math.max(0.0f, Math.min(100.0f, start));
                    end = Math.max(0.0f, Math.min(100.0f, end));
                    if (start < end) {
                        float tmp = start;
                        start = end;
                        end = tmp;
                    }
                    wp.setLabelFadeRangeOverride(start, end);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Registers member data in the map matching the type; a NORMAL waypoint adds nothing.
     */
    private static void readContainerData(
            JsonObject obj,
            Waypoint wp,
            Waypoint.Type type,
            String id,
            int legacyRgb,
            String iconId,
            Map<String, ClumpData> clumpsById,
            Map<String, GroupData> groupsById,
            Map<String, FolderData> foldersById
    ) {
        if (type == Waypoint.Type.CLUMP) {
            clumpsById.put(id, readClumpData(obj, wp, id, legacyRgb, iconId, type));
        }

        if (type == Waypoint.Type.GROUP) {
            groupsById.put(id, readGroupData(obj, id));
            if (obj.has("collapseDistance")) {
                try {
                    float distance = obj.get("collapseDistance").getAsFloat();
                    if (Float.isFinite(distance)) {
                        // Example: 200 is stored as 128 and -5 as 0; infinities and NaN are
                        // skipped.
                        wp.setGroupCollapseDistanceOverride(Math.max(0.0f, Math.min(128.0f, distance)));
                    }
                } catch (Exception ignored) {}
            }
        }

        if (type == Waypoint.Type.FOLDER) {
            foldersById.put(id, readFolderData(obj, id));
        }
    }

    /**
     * Builds the clump's member set from the members array, defaulting coordinates to 0, the name
     * to empty, the color to the color key's RGB and the icon to the waypoint's icon when a member
     * lacks them.
     */
    private static ClumpData readClumpData(
            JsonObject obj,
            Waypoint wp,
            String id,
            int legacyRgb,
            String iconId,
            Waypoint.Type type
    ) {
        ClumpData clumpData = new ClumpData(id);
        if (obj.has("open")) {
            try {
                clumpData.setOpen(obj.get("open").getAsBoolean());
            } catch (Exception ignored) {}
        }
        if (type == Waypoint.Type.GROUP && obj.has("collapseDistance")) {
            try {
                float distance = obj.get("collapseDistance").getAsFloat();
                if (Float.isFinite(distance)) {
                    wp.setGroupCollapseDistanceOverride(Math.max(0.0f, Math.min(128.0f, distance)));
                }
            } catch (Exception ignored) {}
        }

        if (obj.has("members") && obj.get("members").isJsonArray()) {
            for (JsonElement memberEl : obj.getAsJsonArray("members")) {
                if (memberEl == null || !memberEl.isJsonObject()) continue;
                JsonObject m = memberEl.getAsJsonObject();
                // Coordinates are read as integers and become the member's BlockPos.
                int mx = m.has("x") ? m.get("x").getAsInt() : 0;
                int my = m.has("y") ? m.get("y").getAsInt() : 0;
                int mz = m.has("z") ? m.get("z").getAsInt() : 0;
                String mn = m.has("name") ? m.get("name").getAsString() : "";
                int mc = m.has("color") ? m.get("color").getAsInt() : legacyRgb;
                String mi = m.has("iconId") ? m.get("iconId").getAsString() : iconId;
                BlockModelShape mShape = m.has("blockModelShape")
                        ? BlockModelShape.fromJson(GSON, m.get("blockModelShape"))
                        : null;
                clumpData.putMember(new ClumpData.Member(new BlockPos(mx, my, mz), mn, mc, mi, mShape));
            }
        }
        // Apply the clump waypoint's color and icon to all members.
        clumpData.setAllColor(wp.getColor());
        clumpData.setAllIcon(iconId);
        return clumpData;
    }

    /**
     * Collects member ids in array order; non-primitive entries are skipped, but blank strings are
     * passed to addMember as they are.
     */
    private static GroupData readGroupData(JsonObject obj, String id) {
        GroupData groupData = new GroupData(id);
        if (obj.has("groupMembers") && obj.get("groupMembers").isJsonArray()) {
            for (JsonElement memberEl : obj.getAsJsonArray("groupMembers")) {
                if (memberEl == null || !memberEl.isJsonPrimitive()) continue;
                groupData.addMember(memberEl.getAsString());
            }
        }
        return groupData;
    }

    /**
     * Reads folderMembers first and groupMembers otherwise, so a GROUP object turned into a folder
     * by collapseEnabled false still brings its member list.
     */
    private static FolderData readFolderData(JsonObject obj, String id) {
        FolderData folderData = new FolderData(id);
        JsonArray members = null;
        if (obj.has("folderMembers") && obj.get("folderMembers").isJsonArray()) {
            members = obj.getAsJsonArray("folderMembers");
        } else if (obj.has("groupMembers") && obj.get("groupMembers").isJsonArray()) {
            // Fall back to groupMembers when folderMembers is absent.
            members = obj.getAsJsonArray("groupMembers");
        }

        if (members != null) {
            for (JsonElement memberEl : members) {
                if (memberEl == null || !memberEl.isJsonPrimitive()) continue;
                folderData.addMember(memberEl.getAsString());
            }
        }
        return folderData;
    }
}
