/*
 * Turns waypoints held by a WaypointManager into shareable JSON snapshots, and merges received
 * snapshots back into a manager. The snapshot methods gather ids breadth-first through folder and
 * group members and serialize them with WaypointStorageSerializer. They then write each item's
 * resolved appearance into the JSON, strip folder-local data and record the appearance policy
 * under a "sharing" object. The import methods copy the payload, load it with
 * WaypointStorageV10Reader and hand the result to merge, which rebuilds the manager's whole
 * waypoint list and its clump, group and folder maps and applies them in one replaceAll call. On
 * import, the policy written at snapshot time decides whether new waypoints keep the sender's icon
 * and label or get the recipient's defaults.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.rennotec.WaypointsClient;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPresetResolver;
import com.rennotec.client.sharing.SharingEditAttribution;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

public final class WaypointSharingCodec {
    private static final Gson GSON = new Gson();
    /**
     * Key of the object that snapshot adds to the root to carry sharing metadata; appearancePolicy
     * reads the same key back.
     */
    private static final String SHARING_METADATA = "sharing";
    private static final String APPEARANCE_POLICY = "appearancePolicy";

    /**
     * Wire values are what snapshot writes under sharing.appearancePolicy. RECIPIENT_DEFAULTS
     * makes snapshot strip icons and labels, and makes merge give newly created non-folder
     * waypoints the recipient's default appearance.
     */
    public enum AppearancePolicy {
        SHARE_APPEARANCE("share_appearance"),
        RECIPIENT_DEFAULTS("recipient_defaults");

        private final String wireValue;

        AppearancePolicy(String wireValue) {
            this.wireValue = wireValue;
        }

        /**
         * Matches case-insensitively, so "Recipient_Defaults" resolves to RECIPIENT_DEFAULTS; any
         * unknown value, and null, falls back to SHARE_APPEARANCE rather than failing.
         */
        private static AppearancePolicy fromWireValue(String value) {
            for (AppearancePolicy policy : values()) {
                if (policy.wireValue.equalsIgnoreCase(value)) {
                    return policy;
                }
            }
            return SHARE_APPEARANCE;
        }
    }

    private WaypointSharingCodec() {
    }

    public static JsonObject snapshotWaypoint(WaypointManager manager, Waypoint waypoint) {
        return snapshotWaypoint(manager, waypoint, AppearancePolicy.SHARE_APPEARANCE);
    }

    public static JsonObject snapshotWaypoint(
        WaypointManager manager,
        Waypoint waypoint,
        AppearancePolicy appearancePolicy
    ) {
        // A null waypoint yields a snapshot with no items that still carries the sharing metadata,
        // unlike the bare emptySnapshot returned elsewhere.
        return snapshot(manager, waypoint != null ? List.of(waypoint) : List.of(), appearancePolicy, false);
    }

    public static JsonObject snapshotSelection(
        WaypointManager manager,
        Collection<Waypoint> selection,
        AppearancePolicy appearancePolicy
    ) {
        if (manager == null || selection == null || selection.isEmpty()) return emptySnapshot();
        List<Waypoint> items = new ArrayList<>();
        Set<String> included = new LinkedHashSet<>();
        // Breadth-first walk from the selected ids through folder and group members, so selecting
        // a folder also ships everything nested in it. The included set keeps duplicates and
        // member cycles from being visited twice; ids that no longer resolve are marked included
        // but add no item.
        ArrayDeque<String> queue = new ArrayDeque<>();
        for (Waypoint waypoint : selection) if (waypoint != null) queue.add(waypoint.getId());
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            if (!included.add(id)) continue;
            Waypoint waypoint = manager.getById(id);
            if (waypoint == null) continue;
            items.add(waypoint);
            if (waypoint.getType() == Waypoint.Type.FOLDER) {
                FolderData folder = manager.getFolderData(id);
                if (folder != null) queue.addAll(folder.getMemberIds());
            } else if (waypoint.getType() == Waypoint.Type.GROUP) {
                GroupData group = manager.getGroupData(id);
                if (group != null) queue.addAll(group.getMemberIds());
            }
        }
        // false keeps folders' display.hidden flags in the snapshot, whereas snapshotFolder passes
        // true to drop them.
        return snapshot(manager, items, appearancePolicy, false);
    }

    public static JsonObject snapshotFolder(WaypointManager manager, String folderId) {
        return snapshotFolder(manager, folderId, AppearancePolicy.SHARE_APPEARANCE);
    }

    /**
     * Re-snapshots an owned folder whose given snapshot uses recipient defaults;
     * otherwise returns the given snapshot unchanged.
     */
    public static JsonObject snapshotFolderUpdate(
        WaypointManager manager,
        String folderId,
        boolean owned,
        JsonObject snapshot
    ) {
        // The re-snapshot goes through the two-argument overload, so the returned snapshot carries
        // SHARE_APPEARANCE. Every other case, including an owned folder with a share-appearance
        // snapshot, returns the given object itself, not a copy.
        return owned && appearancePolicy(snapshot) == AppearancePolicy.RECIPIENT_DEFAULTS
            ? snapshotFolder(manager, folderId)
            : snapshot;
    }

    public static JsonObject snapshotFolder(
        WaypointManager manager,
        String folderId,
        AppearancePolicy appearancePolicy
    ) {
        Waypoint folder = manager != null ? manager.getById(folderId) : null;
        FolderData data = manager != null ? manager.getFolderData(folderId) : null;
        // Only a folder with both a waypoint entry and folder data is snapshotted; a null manager,
        // an unknown id or a non-folder id gives the bare emptySnapshot.
        if (folder == null || data == null || folder.getType() != Waypoint.Type.FOLDER) return emptySnapshot();
        List<Waypoint> items = new ArrayList<>();
        Set<String> included = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // Same breadth-first member walk as snapshotSelection, seeded with the folder alone, so
        // the folder itself is always the first item.
        queue.add(folderId);
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            if (!included.add(id)) continue;
            Waypoint waypoint = manager.getById(id);
            if (waypoint == null) continue;
            items.add(waypoint);
            if (waypoint.getType() == Waypoint.Type.FOLDER) {
                FolderData children = manager.getFolderData(id);
                if (children != null) queue.addAll(children.getMemberIds());
            } else if (waypoint.getType() == Waypoint.Type.GROUP) {
                GroupData children = manager.getGroupData(id);
                if (children != null) queue.addAll(children.getMemberIds());
            }
        }
        // true strips the hidden flag from folder display data, so the recipient's own folder
        // visibility is not overwritten by the sender's.
        return snapshot(manager, items, appearancePolicy, true);
    }

    public static Waypoint importOneTime(WaypointManager manager, JsonObject payload, String deliveryId) {
        // The safety check runs before the null checks, on the untouched payload.
        if (!WaypointSharingSafety.acceptsIncoming(payload))
            return null;
        if (manager == null || payload == null || deliveryId == null || deliveryId.isBlank()) return null;
        // The local id is derived from the delivery id, so repeating the same delivery returns the
        // waypoint already imported instead of creating a second copy.
        String localId = "shared-once-" + deliveryId;
        Waypoint existing = manager.getById(localId);
        if (existing != null) return existing;
        JsonObject copy = payload.deepCopy();
        JsonArray items = copy.getAsJsonArray("items");
        // The first item must be an object because it is the one given localId and returned to the
        // caller.
        if (items == null || items.isEmpty() || !items.get(0).isJsonObject()) return null;
        Map<String, String> remappedIds = new HashMap<>();
        // Ids are assigned by array position. With delivery "d1" and items f, a, b the map becomes
        // f→shared-once-d1, a→shared-once-d1-1, b→shared-once-d1-2. Non-object positions still use
        // up an index, and a repeated old id ends up with the id of its last position.
        for (int index = 0; index < items.size(); index++) {
            JsonElement element = items.get(index);
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            if (!item.has("id")) continue;
            String oldId = item.get("id").getAsString();
            remappedIds.put(oldId, index == 0 ? localId : localId + "-" + index);
        }
        // The second pass rewrites each item's id and its member list through the map; member ids
        // that name no item in the payload are left unchanged.
        for (JsonElement element : items) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            if (item.has("id")) {
                String oldId = item.get("id").getAsString();
                String newId = remappedIds.get(oldId);
                if (newId != null) item.addProperty("id", newId);
            }
            JsonArray members = item.has("members") && item.get("members").isJsonArray()
                ? item.getAsJsonArray("members") : null;
            if (members == null) continue;
            for (int index = 0; index < members.size(); index++) {
                String newId = remappedIds.get(members.get(index).getAsString());
                if (newId != null) members.set(index, new JsonPrimitive(newId));
            }
        }
        copy.remove("uiState");
        WaypointStorage.LoadResult loaded = WaypointStorageV10Reader.loadV10(copy);
        // An empty removed set means the import only adds waypoints or overwrites ones whose
        // remapped ids already exist. The policy is read from the original payload, whose sharing
        // metadata the remapping did not touch.
        merge(manager, loaded, Set.of(), appearancePolicy(payload));
        ReceivedWaypointHighlights.mark(manager, remappedIds.values());
        // Returns the manager's instance under localId, or null if the loaded result held no
        // waypoint with that id.
        return manager.getById(localId);
    }

    public static String replaceSharedFolder(WaypointManager manager, String previousFolderId, JsonObject payload) {
        if (!WaypointSharingSafety.acceptsIncoming(payload))
            return null;
        if (manager == null || payload == null) return null;
        JsonObject sharedPayload = payload.deepCopy();
        // Keybinds and folder hidden flags are removed from the received copy. The local values
        // then come from overwrite and preserveLocalFolderVisibility rather than from the sender.
        stripLocalOnlyFolderProperties(sharedPayload);
        stripFolderVisibility(sharedPayload);
        SharingEditAttribution.accept(sharedPayload);
        WaypointStorage.LoadResult loaded = WaypointStorageV10Reader.loadV10(sharedPayload);
        // The first folder in load order becomes the replacement root; a payload with no folder
        // changes nothing and returns null.
        String incomingFolderId = loaded.waypoints().stream()
            .filter(waypoint -> waypoint != null && waypoint.getType() == Waypoint.Type.FOLDER)
            .map(Waypoint::getId).findFirst().orElse(null);
        if (incomingFolderId == null) return null;
        // removed starts as the whole previous tree, so local items missing from the new payload
        // are dropped. receivedIds holds only ids not yet present locally, so only new items are
        // highlighted. Example: previous tree {F, a, b}, payload {F, a, c}: b is deleted, F and a
        // are overwritten in place, and c is added and highlighted.
        Set<String> removed = collectContainerTree(manager, previousFolderId);
        Set<String> receivedIds = new HashSet<>();
        for (Waypoint incoming : loaded.waypoints())
            if (incoming != null) {
                if (manager.getById(incoming.getId()) == null)
                    receivedIds.add(incoming.getId());
                removed.add(incoming.getId());
            }
        // Must run before merge: it sets each incoming folder's hidden flag from the local folder,
        // or false for a new folder, and overwrite then copies that flag onto the existing object.
        preserveLocalFolderVisibility(manager, loaded);
        merge(manager, loaded, removed, appearancePolicy(sharedPayload));
        ReceivedWaypointHighlights.mark(manager, receivedIds);
        manager.removeWaypointFromFolder(incomingFolderId);
        WaypointDataRevision.markExternalChange();
        // The returned id is the received root folder's, which need not equal previousFolderId.
        return incomingFolderId;
    }

    public static Set<String> containerTreeIds(WaypointManager manager, String folderId) {
        // Returns an unmodifiable copy; the set contains the start id and every member id reached,
        // even ids that resolve to no waypoint.
        return Set.copyOf(collectContainerTree(manager, folderId));
    }

    public static void removeFolderTree(WaypointManager manager, String folderId) {
        if (manager == null || folderId == null || folderId.isBlank()) return;
        Set<String> removed = collectContainerTree(manager, folderId);
        if (removed.isEmpty()) return;
        SharingEditAttribution.remove(removed);
        // An empty LoadResult makes merge a pure deletion: every waypoint and every clump, group
        // and folder entry whose id is in the tree is dropped and nothing is added. The policy
        // argument has no effect when there are no incoming waypoints.
        merge(manager, new WaypointStorage.LoadResult(List.of(), Map.of(), Map.of(), Map.of(),
            Set.of(), Set.of(), List.of()), removed, AppearancePolicy.SHARE_APPEARANCE);
        WaypointDataRevision.markExternalChange();
    }

    /**
     * Hex SHA-256 of payload.toString(). Gson keeps key insertion order, so payloads with equal
     * content but different key order hash differently. Each byte becomes two lowercase hex
     * digits, giving 64 characters.
     */
    public static String hash(JsonObject payload) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(payload.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(digest.length * 2);
            for (byte part : digest) value.append(String.format("%02x", part));
            return value.toString();
        } catch (Exception ignored) {
            // Used only if the digest cannot be computed; the hex of String.hashCode is at most 8
            // characters, so callers cannot rely on a fixed length.
            return Integer.toHexString(payload.toString().hashCode());
        }
    }

    public static AppearancePolicy appearancePolicy(JsonObject payload) {
        // Missing, non-object or unreadable metadata all count as SHARE_APPEARANCE.
        if (payload == null || !payload.has(SHARING_METADATA) || !payload.get(SHARING_METADATA).isJsonObject())
            return AppearancePolicy.SHARE_APPEARANCE;
        JsonObject sharing = payload.getAsJsonObject(SHARING_METADATA);
        if (!sharing.has(APPEARANCE_POLICY)) return AppearancePolicy.SHARE_APPEARANCE;
        try {
            // getAsString throws for arrays, objects and JSON null; the catch turns that into the
            // default.
            return AppearancePolicy.fromWireValue(sharing.get(APPEARANCE_POLICY).getAsString());
        } catch (Exception ignored) {
            return AppearancePolicy.SHARE_APPEARANCE;
        }
    }

    private static JsonObject snapshot(WaypointManager manager, List<Waypoint> waypoints, AppearancePolicy appearancePolicy, boolean localFolderVisibility) {
        if (manager == null) return emptySnapshot();
        AppearancePolicy policy = appearancePolicy != null ? appearancePolicy : AppearancePolicy.SHARE_APPEARANCE;
        // Order matters: appearance is written from the live waypoints first, so under
        // RECIPIENT_DEFAULTS the strip then removes the labels of non-folder items but folder
        // labels survive. Compaction runs last, on the fully edited item list.
        JsonObject root = WaypointStorageSerializer.buildLegacyRoot(
            waypoints,
            manager.getClumpsByIdInternal(),
            manager.getGroupsByIdInternal(),
            manager.getFoldersByIdInternal()
        );
        materializeAppearance(root, waypoints);
        stripLocalOnlyFolderProperties(root);
        // Set only by snapshotFolder.
        if (localFolderVisibility) stripFolderVisibility(root);
        if (policy == AppearancePolicy.RECIPIENT_DEFAULTS) {
            stripSharedAppearance(root);
        }
        compactSnapshot(root);
        JsonObject sharing = new JsonObject();
        // A null policy argument is recorded as SHARE_APPEARANCE. The metadata is added after
        // compaction, so compactSnapshot never sees it.
        sharing.addProperty(APPEARANCE_POLICY, policy.wireValue);
        root.add(SHARING_METADATA, sharing);
        SharingEditAttribution.decorate(root);
        return root;
    }

    /**
     * Expects every entry in items to be an object with a string "type", since those are read
     * without checks.
     */
    public static void compactSnapshot(JsonObject root) {
        // The reader's expanded item list replaces the stored one, and the separate v11Clumps data
        // is removed.
        root.add("items", WaypointStorageV10Reader.expandedItems(root));
        root.remove("v11Clumps");
        for (JsonElement element : root.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (!"clump".equals(item.get("type").getAsString())) continue;
            try {
                JsonObject encoded = ClumpCuboidCodec.encode(item.getAsJsonArray("blocks"));
                item.add("blocks", encoded.get("blocks"));
                item.add("cuboids", encoded.get("cuboids"));
                // The root is marked format 11 as soon as any clump encodes. If there are no
                // clumps, or every clump's encoding throws, the format already on the root is
                // kept.
                root.addProperty("format", 11);
            } catch (IllegalArgumentException ignored) {
                // The block list is left unencoded.
            }
        }
    }

    /**
     * Non-folder items lose icon and label while folders keep theirs; every block object inside a
     * blocks array loses its icon whatever the item type.
     */
    private static void stripSharedAppearance(JsonObject root) {
        JsonArray items = root.getAsJsonArray("items");
        if (items == null) return;
        for (JsonElement element : items) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            if (!"folder".equals(item.has("type") ? item.get("type").getAsString() : "")) {
                item.remove("icon");
                item.remove("label");
            }
            JsonArray blocks = item.has("blocks") && item.get("blocks").isJsonArray()
                ? item.getAsJsonArray("blocks") : null;
            if (blocks == null) continue;
            for (JsonElement block : blocks) if (block.isJsonObject()) block.getAsJsonObject().remove("icon");
        }
    }

    private static void materializeAppearance(JsonObject root, List<Waypoint> waypoints) {
        // Maps snapshot waypoints by id so JSON items can be matched back to the live object;
        // items whose id is absent or unmatched are left as serialized.
        Map<String, Waypoint> byId = new HashMap<>();
        for (Waypoint waypoint : waypoints) if (waypoint != null) byId.put(waypoint.getId(), waypoint);
        JsonArray items = root.getAsJsonArray("items");
        if (items == null) return;
        for (JsonElement element : items) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            Waypoint waypoint = byId.get(item.has("id") ? item.get("id").getAsString() : "");
            if (waypoint == null) continue;
            ModConfig config = WaypointsClient.getConfig();
            // Folders get no block properties; every other type gets the values
            // WaypointSettingsResolver resolves from the waypoint and the current config, written
            // out explicitly.
            if (waypoint.getType() != Waypoint.Type.FOLDER)
                materializeBlockProperties(item, WaypointSettingsResolver.resolve(waypoint, config));
            LabelComposition composition = LabelPresetResolver.storedComposition(waypoint, config);
            LabelGlobals globals = LabelPresetResolver.storedGlobals(waypoint);
            // Missing composition and missing globals are filled separately from the built-in
            // preset for the label type. For example, a TEXT label with stored globals but no
            // composition takes only the composition of builtin.text.
            String legacyBuiltIn = legacyBuiltInId(waypoint);
            if (composition == null && legacyBuiltIn != null)
                composition = BuiltInPresets.compositionFor(legacyBuiltIn);
            if (globals == null && legacyBuiltIn != null) globals = BuiltInPresets.globalsFor(legacyBuiltIn);
            // With neither found, the item's label is left exactly as serialized.
            if (composition == null && globals == null) continue;
            JsonObject label = item.has("label") && item.get("label").isJsonObject()
                ? item.getAsJsonObject("label") : new JsonObject();
            // The preset is set to JSON null and customized to true, and the label is carried by
            // the new customizations object, which replaces any earlier one; other keys of an
            // existing label object are kept.
            label.add("preset", JsonNull.INSTANCE);
            JsonObject customizations = new JsonObject();
            if (composition != null) customizations.add("composition", GSON.toJsonTree(composition));
            if (globals != null) customizations.add("globals", GSON.toJsonTree(globals));
            label.addProperty("customized", true);
            label.add("customizations", customizations);
            item.add("label", label);
        }
    }


    private static void materializeBlockProperties(JsonObject item, ResolvedWaypointSettings settings) {
        JsonObject properties = item.has("properties") && item.get("properties").isJsonObject()
            ? item.getAsJsonObject("properties") : new JsonObject();
        // Removing before re-adding moves properties, and each of the four keys, to the end of the
        // object's key order, which changes the payload string that hash digests; other properties
        // keep their values.
        item.remove("properties");
        properties.remove("outlineOpacity");
        properties.remove("fillOpacity");
        properties.remove("outlineThickness");
        properties.remove("renderThroughWalls");
        properties.addProperty("outlineOpacity", settings.outlineOpacityPercent);
        properties.addProperty("fillOpacity", settings.fillOpacityPercent);
        properties.addProperty("outlineThickness", settings.outlineThickness);
        properties.addProperty("renderThroughWalls", settings.renderThroughWalls);
        item.add("properties", properties);
    }

    private static String legacyBuiltInId(Waypoint waypoint) {
        // TEXT maps to builtin.text, ICON and INITIAL to builtin.icon; every other label type has
        // no built-in fallback.
        return switch (waypoint.getLabelType()) {
            case TEXT -> "builtin.text";
            case ICON, INITIAL -> "builtin.icon";
            default -> null;
        };
    }

    private static void stripLocalOnlyFolderProperties(JsonObject root) {
        JsonArray items = root.getAsJsonArray("items");
        if (items == null) return;
        for (JsonElement element : items) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            // Only folder items are touched: folderKeybind is removed, and a properties object
            // left empty is dropped entirely.
            if (!"folder".equals(item.has("type") ? item.get("type").getAsString() : "")) continue;
            JsonObject properties = item.getAsJsonObject("properties");
            if (properties == null) continue;
            properties.remove("folderKeybind");
            if (properties.size() == 0) item.remove("properties");
        }
    }

    /**
     * Removes display.hidden from folder items only; other items keep their hidden state, and
     * folders without a display object are skipped.
     */
    private static void stripFolderVisibility(JsonObject root) {
        JsonArray items = root.getAsJsonArray("items");
        if (items == null) return;
        for (JsonElement element : items) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            if (!"folder".equals(item.has("type") ? item.get("type").getAsString() : "")) continue;
            JsonObject display = item.getAsJsonObject("display");
            if (display != null) display.remove("hidden");
        }
    }

    private static void preserveLocalFolderVisibility(
        WaypointManager manager, WaypointStorage.LoadResult loaded
    ) {
        for (Waypoint incoming : loaded.waypoints()) {
            if (incoming == null || incoming.getType() != Waypoint.Type.FOLDER) continue;
            Waypoint existing = manager.getById(incoming.getId());
            // A folder not yet known locally comes in visible; an existing folder keeps its local
            // hidden state, and a local waypoint of another type with the same id counts as not
            // hidden.
            incoming.setHidden(existing != null && existing.getType() == Waypoint.Type.FOLDER
                && existing.isHidden());
        }
    }

    /**
     * Bare format-10 root with no sharing metadata, which appearancePolicy reads as
     * SHARE_APPEARANCE.
     */
    private static JsonObject emptySnapshot() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "rennotec.dimension");
        root.addProperty("format", Integer.valueOf(10));
        root.add("items", new JsonArray());
        return root;
    }

    /**
     * Ids are added before lookup, so the start id and unresolved members are in the result even
     * without a waypoint; the set also stops member cycles.
     */
    private static Set<String> collectContainerTree(WaypointManager manager, String folderId) {
        Set<String> result = new HashSet<>();
        if (folderId == null || folderId.isBlank()) return result;
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(folderId);
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            if (!result.add(id)) continue;
            Waypoint waypoint = manager.getById(id);
            if (waypoint == null) continue;
            if (waypoint.getType() == Waypoint.Type.FOLDER) {
                FolderData data = manager.getFolderData(id);
                if (data != null) queue.addAll(data.getMemberIds());
            } else if (waypoint.getType() == Waypoint.Type.GROUP) {
                GroupData data = manager.getGroupData(id);
                if (data != null) queue.addAll(data.getMemberIds());
            }
        }
        return result;
    }

    private static void merge(
        WaypointManager manager, WaypointStorage.LoadResult loaded, Set<String> removed,
        AppearancePolicy appearancePolicy
    ) {
        // Anything but RECIPIENT_DEFAULTS, null included, shares appearance.
        boolean shareAppearance = appearancePolicy != AppearancePolicy.RECIPIENT_DEFAULTS;
        Set<String> incomingIds = new HashSet<>();
        List<Waypoint> incomingWaypoints = new ArrayList<>();
        for (Waypoint waypoint : loaded.waypoints()) {
            if (waypoint == null) continue;
            incomingIds.add(waypoint.getId());
            Waypoint existing = manager.getById(waypoint.getId());
            // An existing waypoint of the same type is updated in place and keeps its object
            // identity. One of a different type is replaced by the incoming object, because its id
            // is in incomingIds and is filtered out below.
            if (existing != null && existing.getType() == waypoint.getType()) {
                overwrite(existing, waypoint, shareAppearance);
                incomingWaypoints.add(existing);
            } else {
                // Recipient defaults apply only to waypoints created here; overwritten ones keep
                // their local appearance because overwrite skips those fields.
                if (!shareAppearance) applyRecipientDefaultAppearance(waypoint);
                incomingWaypoints.add(waypoint);
            }
        }
        // Local waypoints keep their order, and all incoming ones are appended after them in load
        // order.
        List<Waypoint> waypoints = new ArrayList<>();
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (waypoint != null && !removed.contains(waypoint.getId()) && !incomingIds.contains(waypoint.getId()))
                waypoints.add(waypoint);
        }
        waypoints.addAll(incomingWaypoints);
        // filtered builds new maps, so the manager's internal maps stay untouched until
        // replaceAll. Entries for incoming ids are dropped first, so only the loaded data for
        // those ids survives.
        Map<String, ClumpData> clumps = filtered(manager.getClumpsByIdInternal(), removed, incomingIds);
        Map<String, GroupData> groups = filtered(manager.getGroupsByIdInternal(), removed, incomingIds);
        Map<String, FolderData> folders = filtered(manager.getFoldersByIdInternal(), removed, incomingIds);
        clumps.putAll(loaded.clumpsById());
        groups.putAll(loaded.groupsById());
        folders.putAll(loaded.foldersById());
        manager.replaceAll(waypoints, clumps, groups, folders);
    }

    private static void overwrite(Waypoint target, Waypoint source, boolean shareAppearance) {
        // Read before any field is copied so the local navigation keybind survives; shared
        // snapshots have it stripped.
        String folderKeybind = target.getType() == Waypoint.Type.FOLDER
            ? target.getFolderNavigationKeybind() : null;
        target.setName(source.getName());
        target.setPosition(source.getPosition());
        target.setColorHsv(source.getHueDeg(), source.getSaturation(), source.getValue());
        target.setDisplayMode(source.getDisplayMode());
        // Folders always take the sender's icon and label fields, even under RECIPIENT_DEFAULTS.
        if (shareAppearance || target.getType() == Waypoint.Type.FOLDER) {
            target.setIconId(source.getIconId());
            target.setLabelType(source.getLabelType());
            target.setIconLabelMode(source.getIconLabelMode());
        }
        // When called from replaceSharedFolder, a folder source already holds the local hidden
        // state set by preserveLocalFolderVisibility.
        target.setHidden(source.isHidden());
        target.setLocked(source.isLocked());
        // Each override is mirrored exactly: present on the source means set, absent means
        // cleared, so a local override the sender lacks is removed.
        copyIntOverride(source.hasOutlineOpacityPercentOverride(), source.getOutlineOpacityPercentOverride(),
            target::setOutlineOpacityPercentOverride, target::clearOutlineOpacityPercentOverride);
        copyIntOverride(source.hasFillOpacityPercentOverride(), source.getFillOpacityPercentOverride(),
            target::setFillOpacityPercentOverride, target::clearFillOpacityPercentOverride);
        if (source.hasOutlineThicknessOverride())
            target.setOutlineThicknessOverride(source.getOutlineThicknessOverride());
        else target.clearOutlineThicknessOverride();
        if (source.hasIconScaleOverride())
            target.setIconScaleOverride(source.getIconScaleOverride());
        else target.clearIconScaleOverride();
        if (source.hasShowDistanceOverride())
            target.setShowDistanceOverride(source.getShowDistanceOverride());
        else target.clearShowDistanceOverride();
        if (source.hasRenderThroughWallsOverride())
            target.setRenderThroughWallsOverride(source.getRenderThroughWallsOverride());
        else target.clearRenderThroughWallsOverride();
        if (source.hasLabelFadeRangeOverride())
            target.setLabelFadeRangeOverride(source.getLabelFadeStartBlocksOverride(),
                source.getLabelFadeEndBlocksOverride());
        else target.clearLabelFadeRangeOverride();
        if (source.hasGroupCollapseDistanceOverride()) {
            target.setGroupCollapseDistanceOverride(source.getGroupCollapseDistanceOverride());
        } else {
            target.clearGroupCollapseDistanceOverride();
        }
        target.setAutoSupplyDrop(source.isAutoSupplyDrop());
        target.setAutoPickWaypoint(source.isAutoPickWaypoint());
        target.setDeathWaypoint(source.isDeathWaypoint());
        if (source.hasDeleteOnArrivalOverride()) {
            target.setDeleteOnArrivalOverride(source.getDeleteOnArrivalOverride());
        } else {
            target.clearDeleteOnArrivalOverride();
        }
        if (shareAppearance || target.getType() == Waypoint.Type.FOLDER) {
            target.setSourcePresetId(source.getSourcePresetId());
            target.setLabelComposition(source.getLabelComposition());
            target.setLabelGlobals(source.getLabelGlobals());
            target.setPendingBlockIconResolution(source.hasPendingBlockIconResolution());
        }
        target.setDynamicY(source.isDynamicY());
        target.setDynamicYOffset(source.getDynamicYOffset());
        target.setBlockModelShape(source.getBlockModelShape());
        if (target.getType() == Waypoint.Type.FOLDER)
            target.setFolderNavigationKeybind(folderKeybind);
    }

    private static void applyRecipientDefaultAppearance(Waypoint target) {
        if (target == null || target.getType() == Waypoint.Type.FOLDER) return;
        // A scratch waypoint with a fixed id and icon, carrying the target's position, name, color
        // and type, lets the defaults service compute defaults without touching the target; it is
        // never added to the manager.
        Waypoint defaults = new Waypoint(
            "sharing-recipient-defaults", target.getPosition(), target.getName(), target.getColor(),
            "minecraft:grass_block", false, target.getType()
        );
        WaypointDefaultsService.applyDefaultsToNewWaypoint(
            target.getPosition(), defaults, WaypointsClient.getConfig(), null,
            WorldBlockIconService::iconIdForWorldBlock, WaypointsClient::saveConfig
        );
        target.setIconId(defaults.getIconId());
        target.setLabelType(defaults.getLabelType());
        target.setIconLabelMode(defaults.getIconLabelMode());
        target.setSourcePresetId(defaults.getSourcePresetId());
        // Composition and globals are copied so the target shares no mutable instance with the
        // scratch waypoint.
        target.setLabelComposition(LabelCompositions.deepCopy(defaults.getLabelComposition()));
        target.setLabelGlobals(LabelGlobals.copy(defaults.getLabelGlobals()));
        target.setPendingBlockIconResolution(defaults.hasPendingBlockIconResolution());
    }

    private static void copyIntOverride(
        boolean present,
        int value,
        IntConsumer setter,
        Runnable clearer
    ) {
        // Shared by the two int overrides whose setters take an int: set when present, otherwise
        // clear.
        if (present) setter.accept(value);
        else clearer.run();
    }

    /**
     * Keeps entries whose id is neither removed nor incoming, in a fresh HashMap the caller may
     * extend.
     */
    private static <T> Map<String, T> filtered(Map<String, T> source, Set<String> removed, Set<String> incoming) {
        Map<String, T> result = new HashMap<>();
        for (Map.Entry<String, T> entry : source.entrySet()) {
            if (!removed.contains(entry.getKey()) && !incoming.contains(entry.getKey())) result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
