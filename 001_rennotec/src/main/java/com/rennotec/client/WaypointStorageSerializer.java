/*
 * Turns one dimension's waypoints, plus their clump, group and folder data and the menu UI state,
 * into a `rennotec.dimension` JSON root. Each waypoint is first built in the format-10 item shape
 * by `buildV10Item`. Clumps are then re-encoded through `ClumpCuboidCodec` into a compact
 * `v11Clumps` array; when any clump lands there the root's format becomes 11 and an `itemOrder`
 * array lists every written id. `rememberLoaded` must be called when a clump is loaded: it caches
 * that clump's format-10 form and the JSON it was read from, so `buildRoot` can write an unchanged
 * clump back exactly as it was read. `buildLegacyRoot` writes every item in plain format-10 form
 * with no UI state.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPresetResolver;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds the "rennotec.dimension" JSON document for one dimension's waypoints.
 */
final class WaypointStorageSerializer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Base format written to every root; `buildRoot` raises it to 11 only when the compact clump
     * array is non-empty.
     */
    private static final int FORMAT_VERSION = 10;

    private WaypointStorageSerializer() {
    }

    static JsonObject buildRoot(List<Waypoint> waypoints,
                                Map<String, ClumpData> clumpsById,
                                Map<String, GroupData> groupsById,
                                Map<String, FolderData> foldersById,
                                Set<String> foldedGroupIds,
                                Set<String> foldedFolderIds,
                                List<WaypointMenuNavigation.Entry> waypointMenuNavStack) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "rennotec.dimension");
        root.addProperty("format", FORMAT_VERSION);
        root.add("uiState", buildUiState(foldedGroupIds, foldedFolderIds, waypointMenuNavStack));
        JsonArray items = new JsonArray();
        JsonArray compact = new JsonArray();
        // Ids go here in input order for every written item, whichever array it ends up in, so the
        // interleaving of `items` and `v11Clumps` is not lost.
        JsonArray itemOrder = new JsonArray();
        if (waypoints != null) {
            for (Waypoint waypoint : waypoints) {
                JsonObject item = buildV10Item(waypoint, clumpsById, groupsById, foldersById);
                if (item == null) {
                    continue;
                }
                itemOrder.add(waypoint.getId());
                ClumpData clump = clumpsById != null ? clumpsById.get(waypoint.getId()) : null;
                if (waypoint.getType() == Waypoint.Type.CLUMP && clump != null) {
                    // A clump whose fresh format-10 form equals the one cached by `rememberLoaded`
                    // is written as its stored original, into the array it was loaded from. If
                    // nothing was cached, `savedComparison` is null, the comparison is false and
                    // the clump is re-encoded.
                    if (item.equals(clump.savedComparison)) {
                        (clump.savedCompact ? compact : items).add(clump.savedItem.deepCopy());
                        continue;
                    }
                    try {
                        // The codec swaps the member list for its compact `blocks` plus `cuboids`
                        // pair. If it throws `IllegalArgumentException`, the item is left in
                        // format-10 form and goes to `items` instead.
                        JsonObject encoded = ClumpCuboidCodec.encode(item.getAsJsonArray("blocks"));
                        item.add("blocks", encoded.get("blocks"));
                        item.add("cuboids", encoded.get("cuboids"));
                        compact.add(item);
                    } catch (IllegalArgumentException outsideCompactLimits) {
                        items.add(item);
                    }
                } else {
                    items.add(item);
                }
            }
        }
        root.add("items", items);
        // With no compact clumps the root stays at format 10 and has neither `v11Clumps` nor
        // `itemOrder`, so `items` alone carries the order.
        if (!compact.isEmpty()) {
            root.addProperty("format", 11);
            root.add("v11Clumps", compact);
            root.add("itemOrder", itemOrder);
        }
        return root;
    }

    /**
     * Unlike `buildRoot`, the waypoint list must not be null here, and no `uiState`, compact
     * clumps or order array are written.
     */
    static JsonObject buildLegacyRoot(List<Waypoint> waypoints,
                                      Map<String, ClumpData> clumps,
                                      Map<String, GroupData> groups,
                                      Map<String, FolderData> folders) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "rennotec.dimension");
        root.addProperty("format", FORMAT_VERSION);
        JsonArray items = new JsonArray();
        for (Waypoint waypoint : waypoints) {
            JsonObject item = buildV10Item(waypoint, clumps, groups, folders);
            if (item != null) {
                items.add(item);
            }
        }
        root.add("items", items);
        return root;
    }

    /**
     * The comparison form is built with only this clump in the map and empty group and folder
     * maps; a clump item reads nothing else. The original is deep-copied so later edits to the
     * loaded tree can't change the saved output. With no original, the comparison form is what
     * gets written back.
     */
    static void rememberLoaded(Waypoint waypoint, ClumpData clump, JsonObject original, boolean wasV11Clump) {
        clump.savedComparison = buildV10Item(waypoint, Map.of(waypoint.getId(), clump), Map.of(), Map.of());
        clump.savedItem = original != null ? original.deepCopy() : clump.savedComparison.deepCopy();
        clump.savedCompact = wasV11Clump;
    }

    /**
     * Produces `{collapsed:{groups,folders}, navStack:[{type,id}]}`. Navigation entries that are
     * null, have no type, have the ROOT type or have a blank id are dropped, and each kept type is
     * written as its enum name in lower case.
     */
    private static JsonObject buildUiState(Set<String> foldedGroupIds,
                                           Set<String> foldedFolderIds,
                                           List<WaypointMenuNavigation.Entry> waypointMenuNavStack) {
        JsonObject ui = new JsonObject();
        JsonObject collapsed = new JsonObject();
        collapsed.add("groups", stringArray(foldedGroupIds));
        collapsed.add("folders", stringArray(foldedFolderIds));
        ui.add("collapsed", collapsed);

        JsonArray nav = new JsonArray();
        if (waypointMenuNavStack != null) {
            for (WaypointMenuNavigation.Entry entry : waypointMenuNavStack) {
                if (entry == null || entry.type() == null || entry.type() == WaypointMenuNavigation.ScopeType.ROOT) {
                    continue;
                }
                String id = entry.id();
                if (id == null || id.isBlank()) {
                    continue;
                }
                JsonObject obj = new JsonObject();
                obj.addProperty("type", entry.type().name().toLowerCase(Locale.ROOT));
                obj.addProperty("id", id);
                nav.add(obj);
            }
        }
        ui.add("navStack", nav);
        return ui;
    }

    /**
     * Keeps the set's iteration order and drops null and blank strings, so an empty or null set
     * gives `[]`.
     */
    private static JsonArray stringArray(Set<String> values) {
        JsonArray out = new JsonArray();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    out.add(value);
                }
            }
        }
        return out;
    }

    /**
     * Builds the format-10 item: id, type tag, name, `pos` as `[x,y,z]`, HSV `color`, icon,
     * `display`, and the label. Optional `properties` and `blockModelShape` are added only when
     * present. Type-specific data follows: clumps get `open` and `blocks`, while groups and
     * folders get `members`.
     */
    private static JsonObject buildV10Item(Waypoint waypoint,
                                           Map<String, ClumpData> clumpsById,
                                           Map<String, GroupData> groupsById,
                                           Map<String, FolderData> foldersById) {
        if (waypoint == null) {
            return null;
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", waypoint.getId());
        // The switch covers all four types, so every non-null waypoint gets a type tag.
        item.addProperty("type", switch (waypoint.getType()) {
            case CLUMP -> "clump";
            case GROUP -> "group";
            case FOLDER -> "folder";
            case NORMAL -> "waypoint";
        });
        item.addProperty("name", waypoint.getName());

        JsonArray pos = new JsonArray();
        pos.add(waypoint.getX());
        pos.add(waypoint.getY());
        pos.add(waypoint.getZ());
        item.add("pos", pos);

        JsonObject color = new JsonObject();
        color.addProperty("h", waypoint.getHueDeg());
        color.addProperty("s", waypoint.getSaturation());
        color.addProperty("v", waypoint.getValue());
        item.add("color", color);
        item.addProperty("icon", waypoint.getIconId());

        JsonObject display = new JsonObject();
        display.addProperty("mode", waypoint.getDisplayMode().name().toLowerCase(Locale.ROOT));
        display.addProperty("hidden", waypoint.isHidden());
        display.addProperty("locked", waypoint.isLocked());
        item.add("display", display);

        JsonObject properties = buildV10Properties(waypoint);
        if (properties.size() > 0) {
            item.add("properties", properties);
        }

        item.add("label", buildV10Label(waypoint));

        if (waypoint.getBlockModelShape() != null) {
            item.add("blockModelShape", GSON.toJsonTree(waypoint.getBlockModelShape()));
        }

        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            ClumpData clump = clumpsById != null ? clumpsById.get(waypoint.getId()) : null;
            // A clump with no `ClumpData` entry is written as open, with an empty block list.
            item.addProperty("open", clump == null || clump.isOpen());
            JsonArray blocks = new JsonArray();
            if (clump != null) {
                // Members with a null entry or position are skipped. Color is always written,
                // while name, icon and shape appear only when non-null.
                for (ClumpData.Member member : clump.getMembersByPos().values()) {
                    if (member == null || member.pos() == null) {
                        continue;
                    }
                    JsonObject block = new JsonObject();
                    JsonArray blockPos = new JsonArray();
                    blockPos.add(member.pos().getX());
                    blockPos.add(member.pos().getY());
                    blockPos.add(member.pos().getZ());
                    block.add("pos", blockPos);
                    if (member.name() != null) {
                        block.addProperty("name", member.name());
                    }
                    block.addProperty("color", member.color());
                    if (member.iconId() != null) {
                        block.addProperty("icon", member.iconId());
                    }
                    if (member.blockModelShape() != null) {
                        block.add("blockModelShape", GSON.toJsonTree(member.blockModelShape()));
                    }
                    blocks.add(block);
                }
            }
            item.add("blocks", blocks);
        } else if (waypoint.getType() == Waypoint.Type.GROUP) {
            GroupData group = groupsById != null ? groupsById.get(waypoint.getId()) : null;
            // Missing group or folder data gives an empty member array, not an absent key.
            item.add("members", idListArray(group != null ? group.getMemberIds() : List.of()));
        } else if (waypoint.getType() == Waypoint.Type.FOLDER) {
            FolderData folder = foldersById != null ? foldersById.get(waypoint.getId()) : null;
            item.add("members", idListArray(folder != null ? folder.getMemberIds() : List.of()));
        }

        return item;
    }

    private static JsonArray idListArray(List<String> ids) {
        JsonArray out = new JsonArray();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !id.isBlank()) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /**
     * Writes only values that differ from defaults, so a plain waypoint yields `{}` and the caller
     * omits `properties` altogether.
     */
    private static JsonObject buildV10Properties(Waypoint waypoint) {
        JsonObject props = new JsonObject();
        if (waypoint.isAutoSupplyDrop()) {
            props.addProperty("autoSupplyDrop", true);
        }
        if (waypoint.isAutoPickWaypoint()) {
            props.addProperty("autoPickWaypoint", true);
        }
        if (waypoint.isDeathWaypoint()) {
            props.addProperty("deathWaypoint", true);
        }
        // The delete-on-arrival override is only kept for death, supply-drop and auto-pick
        // waypoints; for any other waypoint it is not written.
        if ((waypoint.isDeathWaypoint() || waypoint.isAutoSupplyDrop() || waypoint.isAutoPickWaypoint()) && waypoint.hasDeleteOnArrivalOverride()) {
            props.addProperty("deleteOnArrival", waypoint.isDeleteOnArrival());
        }
        if (waypoint.hasOutlineOpacityPercentOverride()) {
            props.addProperty("outlineOpacity", waypoint.getOutlineOpacityPercentOverride());
        }
        if (waypoint.hasFillOpacityPercentOverride()) {
            props.addProperty("fillOpacity", waypoint.getFillOpacityPercentOverride());
        }
        if (waypoint.hasOutlineThicknessOverride()) {
            props.addProperty("outlineThickness", waypoint.getOutlineThicknessOverride());
        }
        if (waypoint.hasIconScaleOverride()) {
            props.addProperty("iconScale", waypoint.getIconScaleOverride());
        }
        if (waypoint.hasShowDistanceOverride() && waypoint.getShowDistanceOverride() != null) {
            props.addProperty("showDistance", waypoint.getShowDistanceOverride());
        }
        if (waypoint.hasRenderThroughWallsOverride() && waypoint.getRenderThroughWallsOverride() != null) {
            props.addProperty("renderThroughWalls", waypoint.getRenderThroughWallsOverride());
        }
        // Fade start and end are written as a pair under one override flag.
        if (waypoint.hasLabelFadeRangeOverride()) {
            props.addProperty("labelFadeStart", waypoint.getLabelFadeStartBlocksOverride());
            props.addProperty("labelFadeEnd", waypoint.getLabelFadeEndBlocksOverride());
        }
        if (waypoint.isDynamicY()) {
            props.addProperty("dynamicY", true);
            // Offsets within 1e-7 of zero are treated as none. For example, 0.0 is omitted and 0.5
            // is written.
            if (Math.abs(waypoint.getDynamicYOffset()) > 1.0e-7) {
                props.addProperty("dynamicYOffset", waypoint.getDynamicYOffset());
            }
        }
        // Collapse distance is written only for groups, and the folder keybind only for folders,
        // even if another type carries one.
        if (waypoint.getType() == Waypoint.Type.GROUP && waypoint.hasGroupCollapseDistanceOverride()) {
            props.addProperty("collapseDistance", waypoint.getGroupCollapseDistanceOverride());
        }
        if (waypoint.getType() == Waypoint.Type.FOLDER && waypoint.hasFolderNavigationKeybind()) {
            props.addProperty("folderKeybind", waypoint.getFolderNavigationKeybind());
        }
        return props;
    }

    /**
     * Writes `preset` as the preset id or JSON null. `customized` is true exactly when
     * `customizations` holds at least one key; otherwise `customizations` is JSON null.
     */
    private static JsonObject buildV10Label(Waypoint waypoint) {
        JsonObject label = new JsonObject();
        String sourcePresetId = waypoint.getSourcePresetId();
        if (sourcePresetId != null && !sourcePresetId.isBlank()) {
            label.addProperty("preset", sourcePresetId);
        } else {
            label.add("preset", JsonNull.INSTANCE);
        }
        if (waypoint.hasPendingBlockIconResolution()) {
            label.addProperty("pendingBlockIconResolution", true);
        }

        LabelComposition wpComp = waypoint.getLabelComposition();
        LabelGlobals wpGlobals = waypoint.getLabelGlobals();
        // Special waypoints with no label composition or globals of their own get deep copies of
        // the resolver's stored values. This way their label is written out in full.
        if (isSpecialWaypoint(waypoint)) {
            if (wpComp == null) {
                LabelComposition effective = LabelPresetResolver.storedComposition(waypoint, WaypointsClient.getConfig());
                wpComp = effective != null ? LabelCompositions.deepCopy(effective) : null;
            }
            if (wpGlobals == null) {
                LabelGlobals effective = LabelPresetResolver.storedGlobals(waypoint);
                wpGlobals = effective != null ? LabelGlobals.copy(effective) : null;
            }
        }
        JsonObject customizations = new JsonObject();
        if (sourcePresetId != null && !sourcePresetId.isBlank()) {
            LabelPresetStore.getCompositionForPresetId(sourcePresetId);
            LabelGlobals presetGlobals = LabelPresetStore.getGlobalsForPresetId(sourcePresetId);
            if (wpComp != null) {
                customizations.add("composition", GSON.toJsonTree(wpComp));
            }
            // With a preset, globals are stored only when the preset has none or they differ from
            // the preset's, so a label that matches its preset's globals writes no `globals` key.
            // The composition is written whenever one is present.
            if (wpGlobals != null && (presetGlobals == null || !LabelGlobals.equals(wpGlobals, presetGlobals))) {
                customizations.add("globals", GSON.toJsonTree(wpGlobals));
            }
        } else {
            if (wpComp != null) {
                customizations.add("composition", GSON.toJsonTree(wpComp));
            }
            if (wpGlobals != null) {
                customizations.add("globals", GSON.toJsonTree(wpGlobals));
            }
        }
        boolean customized = customizations.size() > 0;
        label.addProperty("customized", customized);
        label.add("customizations", customized ? customizations : JsonNull.INSTANCE);
        return label;
    }

    /**
     * Only NORMAL waypoints count as special: death, supply-drop, or auto-pick, either by the
     * waypoint's own flag or as reported by `WaypointsClient.isAutoPickWaypoint`.
     */
    private static boolean isSpecialWaypoint(Waypoint waypoint) {
        return waypoint != null
            && waypoint.getType() == Waypoint.Type.NORMAL
            && (waypoint.isDeathWaypoint() || waypoint.isAutoSupplyDrop() || waypoint.isAutoPickWaypoint() || WaypointsClient.isAutoPickWaypoint(waypoint));
    }
}
