/*
 * Turns a parsed waypoint save object into a WaypointStorage.LoadResult. loadV10 first reads
 * optional UI state (folded group and folder ids and a navigation stack), then takes a flat,
 * ordered item array from expandedItems, which decodes inline cuboid clumps and appends the
 * separate "v11Clumps" entries. Each item is rewritten into the older flat waypoint JSON shape by
 * v10ItemToLegacyWaypointJson and passed to WaypointStorage.readWaypointInto, which fills the
 * shared list and the clump, group and folder maps. Finally each loaded clump is registered with
 * WaypointStorageSerializer, together with its raw stored object and whether it was stored in
 * compact cuboid form.
 */
package com.rennotec.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WaypointStorageV10Reader {
    private WaypointStorageV10Reader() {}

    /**
     * Requires an "items" array on rootObj, since it is read with no presence check; a repeated
     * waypoint id anywhere in the expanded items aborts the whole load with
     * IllegalArgumentException.
     */
    static WaypointStorage.LoadResult loadV10(JsonObject rootObj) {
        List<Waypoint> list = new ArrayList<>();
        Map<String, ClumpData> clumpData = new HashMap<>();
        Map<String, GroupData> groupData = new HashMap<>();
        Map<String, FolderData> folderData = new HashMap<>();
        Set<String> foldedGroups = new HashSet<>();
        Set<String> foldedFolders = new HashSet<>();
        List<WaypointMenuNavigation.Entry> navigationStack = new ArrayList<>();

        // Without a "uiState" object, both folded sets and the navigation stack stay empty.
        JsonObject uiState = rootObj.has("uiState") && rootObj.get("uiState").isJsonObject() ? rootObj.getAsJsonObject("uiState") : null;
        if (uiState != null) {
            JsonObject collapsed = uiState.has("collapsed") && uiState.get("collapsed").isJsonObject() ? uiState.getAsJsonObject("collapsed") : null;
            // Falls back to an "expanded" object when "collapsed" is absent; ids read from it
            // still go into the folded sets.
            if (collapsed == null)
                collapsed = uiState.has("expanded") && uiState.get("expanded").isJsonObject() ? uiState.getAsJsonObject("expanded") : null;
            if (collapsed != null) {
                readCollapsedIds(collapsed, "groups", foldedGroups);
                readCollapsedIds(collapsed, "folders", foldedFolders);
            }
            if (uiState.has("navStack") && uiState.get("navStack").isJsonArray()) {
                for (JsonElement e : uiState.getAsJsonArray("navStack")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject nav = e.getAsJsonObject();
                    String typeRaw = nav.has("type") ? nav.get("type").getAsString() : null;
                    String id = nav.has("id") ? nav.get("id").getAsString() : null;
                    // Entries missing a type or with a blank id are skipped rather than failing
                    // the load.
                    if (typeRaw == null || id == null || id.isBlank()) continue;
                    try {
                        // "folder" and "group" match in any case; any other name goes through
                        // valueOf in upper case, and an unknown name throws, which the catch below
                        // swallows so that single entry is dropped.
                        WaypointMenuNavigation.ScopeType type = switch (typeRaw.trim().toLowerCase(Locale.ROOT)) {
                            case "folder" -> WaypointMenuNavigation.ScopeType.FOLDER;
                            case "group" -> WaypointMenuNavigation.ScopeType.GROUP;
                            default -> WaypointMenuNavigation.ScopeType.valueOf(typeRaw.trim().toUpperCase());
                        };
                        // ROOT entries are not pushed, so the stack holds only nested scopes.
                        if (type != WaypointMenuNavigation.ScopeType.ROOT)
                            navigationStack.add(new WaypointMenuNavigation.Entry(type, id));
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        JsonArray items = expandedItems(rootObj);
        // Compact clumps are found from the raw rootObj, because expandedItems removes "cuboids"
        // from its copy; both inline cuboid items and every "v11Clumps" entry count as compact.
        Set<String> compactClumpIds = new HashSet<>();
        for (JsonElement e : rootObj.getAsJsonArray("items")) {
            if (e.isJsonObject() && e.getAsJsonObject().has("cuboids"))
                compactClumpIds.add(e.getAsJsonObject().get("id").getAsString());
        }
        if (rootObj.has("v11Clumps")) {
            for (JsonElement e : rootObj.getAsJsonArray("v11Clumps"))
                compactClumpIds.add(e.getAsJsonObject().get("id").getAsString());
        }
        Set<String> seenIds = new HashSet<>();
        for (JsonElement e : items) {
            if (!e.isJsonObject()) continue;
            JsonObject item = e.getAsJsonObject();
            // An item without an id gets a random UUID, so it never clashes but receives a new id
            // on each load.
            String idStr = item.has("id") ? item.get("id").getAsString() : UUID.randomUUID().toString();
            if (!seenIds.add(idStr)) throw new IllegalArgumentException("Duplicate waypoint ID");
            JsonObject legacy = v10ItemToLegacyWaypointJson(item);
            WaypointStorage.readWaypointInto(idStr, legacy, list, clumpData, groupData, folderData, false);
        }
        // Runs once, after every waypoint has been read into the list.
        WaypointStorage.repairBuiltInPresetReferences(list);
        // Maps each id to its object as stored, before cuboid decoding, for handing to the
        // serializer.
        Map<String, JsonObject> sourceObjects = new HashMap<>();
        for (JsonElement e : rootObj.getAsJsonArray("items")) if (e.isJsonObject() && e.getAsJsonObject().has("id")) sourceObjects.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        if (rootObj.has("v11Clumps")) for (JsonElement e : rootObj.getAsJsonArray("v11Clumps")) sourceObjects.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        // Only waypoints that readWaypointInto gave a ClumpData entry are remembered.
        for (Waypoint loadedWaypoint : list) {
            ClumpData loadedClump = clumpData.get(loadedWaypoint.getId());
            if (loadedClump != null) WaypointStorageSerializer.rememberLoaded(loadedWaypoint, loadedClump, sourceObjects.get(loadedWaypoint.getId()), compactClumpIds.contains(loadedWaypoint.getId()));
        }
        return new WaypointStorage.LoadResult(list, clumpData, groupData, folderData, foldedGroups, foldedFolders, navigationStack);
    }

    /**
     * Returns a new array and leaves rootObj unchanged, since items are deep-copied before
     * "blocks" is added. Inline "cuboids" are allowed only when "format" is 11 and the item type
     * is "clump"; otherwise IllegalArgumentException.
     */
    public static JsonArray expandedItems(JsonObject rootObj) {
        JsonArray items = rootObj.getAsJsonArray("items").deepCopy();
        for (JsonElement element : items) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has("cuboids")) continue;
            JsonObject item = element.getAsJsonObject();
            if (rootObj.get("format").getAsInt() != 11 || !"clump".equals(item.get("type").getAsString()))
                throw new IllegalArgumentException("Invalid inline cuboid item");
            item.add("blocks", ClumpCuboidCodec.decode(item));
            item.remove("cuboids");
        }
        // Local set that rejects a repeated id within "v11Clumps".
        Set<String> compactClumpIds = new HashSet<>();
        if (rootObj.has("v11Clumps")) {
            if (!rootObj.has("format") || rootObj.get("format").getAsInt() != 11 || !rootObj.get("v11Clumps").isJsonArray())
                throw new IllegalArgumentException("Invalid v11 clumps");
            for (JsonElement element : rootObj.getAsJsonArray("v11Clumps")) {
                // Copied so that adding "blocks" does not alter the entry inside rootObj.
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (!"clump".equals(item.get("type").getAsString()) || !compactClumpIds.add(item.get("id").getAsString()))
                    throw new IllegalArgumentException("Invalid v11 clump identity");
                item.add("blocks", ClumpCuboidCodec.decode(item));
                items.add(item);
            }
        }
        // With no "itemOrder" array, the order is the items first, then the v11 clumps, each in
        // file order.
        if (!rootObj.has("itemOrder") || !rootObj.get("itemOrder").isJsonArray()) return items;
        Map<String, Integer> order = new HashMap<>();
        // putIfAbsent with order.size() gives each id the position of its first listing; for
        // ["b","a","b"] the map is b=0, a=1.
        for (JsonElement id : rootObj.getAsJsonArray("itemOrder")) order.putIfAbsent(id.getAsString(), order.size());
        List<JsonElement> sorted = new ArrayList<>();
        items.forEach(sorted::add);
        // Ids not listed, and elements without an id, sort as Integer.MAX_VALUE; List.sort is
        // stable, so with the map above items a, c, b become b, a, c.
        sorted.sort(Comparator.comparingInt(e -> e.isJsonObject() && e.getAsJsonObject().has("id") ? order.getOrDefault(e.getAsJsonObject().get("id").getAsString(), Integer.MAX_VALUE) : Integer.MAX_VALUE));
        items = new JsonArray();
        for (JsonElement element : sorted) items.add(element);
        return items;
    }

    /**
     * Null in gives null out; unlike the internal conversion, this copies the item's id onto the
     * legacy object.
     */
    public static JsonObject toLegacyItem(JsonObject item) {
        if (item == null) return null;
        JsonObject legacy = v10ItemToLegacyWaypointJson(item);
        if (item.has("id")) legacy.add("id", item.get("id"));
        return legacy;
    }

    /**
     * A missing or non-array key adds nothing; non-primitive and blank entries are skipped.
     */
    private static void readCollapsedIds(JsonObject collapsed, String key, Set<String> out) {
        if (!collapsed.has(key) || !collapsed.get(key).isJsonArray()) return;
        for (JsonElement element : collapsed.getAsJsonArray(key)) {
            if (!element.isJsonPrimitive()) continue;
            String id = element.getAsString();
            if (id != null && !id.isBlank()) out.add(id);
        }
    }

    /**
     * Flattens a nested item: "pos" becomes x/y/z, "color" h/s/v move to the top level, "icon"
     * becomes "iconId", display and properties fields are copied out, and label data becomes
     * sourcePresetId, labelComposition and labelGlobals.
     */
    private static JsonObject v10ItemToLegacyWaypointJson(JsonObject item) {
        JsonObject o = new JsonObject();
        String type = (item.has("type") ? item.get("type").getAsString() : "waypoint");
        // Type matches in any case; a missing or unknown type becomes "NORMAL".
        type = switch (type.trim().toLowerCase(Locale.ROOT)) {
            case "clump" -> "CLUMP";
            case "group" -> "GROUP";
            case "folder" -> "FOLDER";
            default -> "NORMAL";
        };
        o.addProperty("type", type);
        if (item.has("name")) o.add("name", item.get("name"));

        // A missing, non-array or short "pos" gives 0 for each absent axis.
        JsonArray pos = item.has("pos") && item.get("pos").isJsonArray() ? item.getAsJsonArray("pos") : null;
        o.addProperty("x", intAt(pos, 0, 0));
        o.addProperty("y", intAt(pos, 1, 0));
        o.addProperty("z", intAt(pos, 2, 0));

        JsonObject color = item.has("color") && item.get("color").isJsonObject() ? item.getAsJsonObject("color") : null;
        if (color != null) {
            if (color.has("h")) o.add("h", color.get("h"));
            if (color.has("s")) o.add("s", color.get("s"));
            if (color.has("v")) o.add("v", color.get("v"));
        }
        if (item.has("icon")) o.add("iconId", item.get("icon"));

        JsonObject display = item.has("display") && item.get("display").isJsonObject() ? item.getAsJsonObject("display") : null;
        if (display != null) {
            // The mode string is upper-cased with the ROOT locale before storing.
            if (display.has("mode")) o.addProperty("displayMode", display.get("mode").getAsString().toUpperCase(Locale.ROOT));
            if (display.has("hidden")) o.add("hidden", display.get("hidden"));
            if (display.has("locked")) o.add("locked", display.get("locked"));
        }

        JsonObject properties = item.has("properties") && item.get("properties").isJsonObject() ? item.getAsJsonObject("properties") : null;
        if (properties != null) {
            copyIfPresent(properties, o, "autoSupplyDrop");
            copyIfPresent(properties, o, "autoPickWaypoint");
            copyIfPresent(properties, o, "deathWaypoint");
            copyIfPresent(properties, o, "deleteOnArrival");
            copyIfPresent(properties, o, "outlineOpacity");
            copyIfPresent(properties, o, "fillOpacity");
            copyIfPresent(properties, o, "outlineThickness");
            copyIfPresent(properties, o, "iconScale");
            copyIfPresent(properties, o, "showDistance");
            copyIfPresent(properties, o, "renderThroughWalls");
            copyIfPresent(properties, o, "labelFadeStart");
            copyIfPresent(properties, o, "labelFadeEnd");
            copyIfPresent(properties, o, "collapseDistance");
            copyIfPresent(properties, o, "folderKeybind");
            copyIfPresent(properties, o, "dynamicY");
            copyIfPresent(properties, o, "dynamicYOffset");
        }

        JsonObject label = item.has("label") && item.get("label").isJsonObject() ? item.getAsJsonObject("label") : null;
        if (label != null) {
            // An explicit JSON null preset is skipped, so no sourcePresetId is written.
            if (label.has("preset") && !label.get("preset").isJsonNull()) o.add("sourcePresetId", label.get("preset"));
            if (label.has("pendingBlockIconResolution")) o.add("pendingBlockIconResolution", label.get("pendingBlockIconResolution"));
            JsonObject customizations = label.has("customizations") && label.get("customizations").isJsonObject() ? label.getAsJsonObject("customizations") : null;
            if (customizations != null) {
                if (customizations.has("composition")) o.add("labelComposition", customizations.get("composition"));
                if (customizations.has("globals")) o.add("labelGlobals", customizations.get("globals"));
            }
        }

        if (item.has("blockModelShape")) o.add("blockModelShape", item.get("blockModelShape"));

        // Blocks may be plain [x,y,z] arrays or objects; for objects, "pos" indices take priority
        // and separate x/y/z fields fill in, so {"pos":[1,2],"z":5} gives x=1, y=2, z=5. Other
        // element kinds are skipped.
        if ("CLUMP".equals(type) && item.has("blocks") && item.get("blocks").isJsonArray()) {
            JsonArray members = new JsonArray();
            for (JsonElement element : item.getAsJsonArray("blocks")) {
                if (element.isJsonArray()) {
                    JsonArray bp = element.getAsJsonArray();
                    JsonObject member = new JsonObject();
                    member.addProperty("x", intAt(bp, 0, 0));
                    member.addProperty("y", intAt(bp, 1, 0));
                    member.addProperty("z", intAt(bp, 2, 0));
                    members.add(member);
                    continue;
                }
                if (!element.isJsonObject()) continue;
                JsonObject src = element.getAsJsonObject();
                JsonObject member = new JsonObject();
                JsonArray memberPos = src.has("pos") && src.get("pos").isJsonArray() ? src.getAsJsonArray("pos") : null;
                member.addProperty("x", intAt(memberPos, 0, src.has("x") ? src.get("x").getAsInt() : 0));
                member.addProperty("y", intAt(memberPos, 1, src.has("y") ? src.get("y").getAsInt() : 0));
                member.addProperty("z", intAt(memberPos, 2, src.has("z") ? src.get("z").getAsInt() : 0));
                if (src.has("name")) member.add("name", src.get("name"));
                if (src.has("color")) member.add("color", src.get("color"));
                // "icon" takes priority over "iconId" when both are present.
                if (src.has("icon")) member.add("iconId", src.get("icon")); else if (src.has("iconId")) member.add("iconId", src.get("iconId"));
                if (src.has("blockModelShape")) member.add("blockModelShape", src.get("blockModelShape"));
                members.add(member);
            }
            o.add("members", members);
            if (item.has("open")) o.add("open", item.get("open"));
        }
        // Member arrays are copied as they are, under a key chosen by the type.
        if (("GROUP".equals(type) || "FOLDER".equals(type)) && item.has("members") && item.get("members").isJsonArray()) {
            o.add("GROUP".equals(type) ? "groupMembers" : "folderMembers", item.get("members"));
        }
        return o;
    }

    /**
     * Returns def for a null array, an index out of range, or an element that getAsInt cannot
     * read.
     */
    private static int intAt(JsonArray a, int idx, int def) {
        try { return a == null || idx < 0 || idx >= a.size() ? def : a.get(idx).getAsInt(); } catch (Exception e) { return def; }
    }

    private static void copyIfPresent(JsonObject src, JsonObject dst, String key) { if (src.has(key)) dst.add(key, src.get(key)); }
}
