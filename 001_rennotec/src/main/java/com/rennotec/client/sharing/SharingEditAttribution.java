/*
 * Tracks, per waypoint id, who last edited a shared item and what kind of edit it was, carried as
 * a "sharingEdit" object on each element of a payload's "items" array. accept stores a
 * metadata-free copy of each received item as a baseline and keeps an attribution only when it
 * passes validation. annotateLocalChanges compares outgoing items against those baselines, credits
 * the given editor for new or changed items, stamps the metadata, then calls accept so the sent
 * state becomes the next baseline. Both maps are plain HashMaps, so every method that touches them
 * synchronizes on the class.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

public final class SharingEditAttribution {

    private static final String METADATA = "sharingEdit";
    private static final String EDITOR = "editor";
    private static final String ACTION = "action";
    /**
     * Matched against the whole editor string, so an empty editor (missing metadata) or "Unknown
     * player" (contains a space) fails.
     */
    private static final Pattern MINECRAFT_USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * Holds every label action() can return, including all four "Created " forms from typeName, so
     * locally computed actions pass accept's check.
     */
    private static final Set<String> ACTIONS = Set.of(
        "Created Waypoint",
        "Created Clump",
        "Created Group",
        "Created Folder",
        "Changed Name",
        "Changed Color",
        "Moved Waypoint",
        "Changed Visibility",
        "Changed Lock",
        "Changed Contents",
        "Changed Appearance",
        "Updated Waypoint"
    );

    /**
     * Latest validated attribution per waypoint id.
     */
    private static final Map<String, Attribution> ATTRIBUTIONS = new HashMap<>();

    /**
     * Last accepted state of each item with sharingEdit stripped, used as the "before" side in
     * annotateLocalChanges.
     */
    private static final Map<String, JsonObject> BASELINES = new HashMap<>();

    private SharingEditAttribution() {
    }

    public static synchronized Attribution get(String waypointId) {
        return waypointId == null ? null : ATTRIBUTIONS.get(waypointId);
    }

    /**
     * Yields an empty string when there is no client or user, which annotateLocalChanges would
     * turn into "Unknown player".
     */
    public static String localUsername() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null || minecraft.getUser() == null
            ? ""
            : minecraft.getUser().getName();
    }

    /**
     * Only items with a stored attribution get metadata; other items are left untouched, including
     * any sharingEdit they already carry.
     */
    public static synchronized void decorate(JsonObject payload) {
        forEachItem(payload, item -> {
            String id = string(item, "id");
            Attribution attribution = ATTRIBUTIONS.get(id);
            if (attribution == null) {
                return;
            }
            JsonObject metadata = new JsonObject();
            metadata.addProperty(EDITOR, attribution.editor());
            metadata.addProperty(ACTION, attribution.action());
            item.add(METADATA, metadata);
        });
    }

    public static synchronized void accept(JsonObject payload) {
        forEachItem(payload, item -> {
            String id = string(item, "id");
            if (id.isBlank()) {
                return;
            }
            // The baseline is stored before the metadata check, so items without valid attribution
            // are still baselined.
            BASELINES.put(id, canonical(item));

            JsonObject metadata = object(item, METADATA);
            String editor = string(metadata, EDITOR);
            String action = string(metadata, ACTION);
            // Invalid or missing metadata removes any earlier attribution, so the incoming item
            // alone decides what is kept.
            if (MINECRAFT_USERNAME.matcher(editor).matches() && ACTIONS.contains(action)) {
                ATTRIBUTIONS.put(id, new Attribution(editor, action));
            } else {
                ATTRIBUTIONS.remove(id);
            }
        });
    }

    public static synchronized void annotateLocalChanges(JsonObject payload, String editor) {
        // Surrounding whitespace is trimmed; null or blank becomes "Unknown player", which the
        // closing accept call then rejects because it fails the username pattern, so that
        // attribution is dropped again.
        String normalizedEditor = editor == null ? "" : editor.trim();
        if (normalizedEditor.isBlank()) {
            normalizedEditor = "Unknown player";
        }
        String finalEditor = normalizedEditor;
        forEachItem(payload, item -> {
            String id = string(item, "id");
            if (id.isBlank()) {
                return;
            }
            JsonObject current = canonical(item);
            JsonObject previous = BASELINES.get(id);
            // Unchanged items keep their earlier attribution, which is re-stamped below so the
            // payload still carries the remote editor.
            if (previous == null || !previous.equals(current)) {
                ATTRIBUTIONS.put(id, new Attribution(finalEditor, action(previous, current)));
            }
            Attribution attribution = ATTRIBUTIONS.get(id);
            if (attribution != null) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty(EDITOR, attribution.editor());
                metadata.addProperty(ACTION, attribution.action());
                item.add(METADATA, metadata);
            }
        });
        // Re-baselines every item at its sent state and re-validates the metadata just written.
        accept(payload);
    }

    public static synchronized void remove(Set<String> waypointIds) {
        if (waypointIds == null) {
            return;
        }
        waypointIds.forEach(id -> {
            ATTRIBUTIONS.remove(id);
            BASELINES.remove(id);
        });
    }

    /**
     * The first difference in this fixed order wins: if name and pos both changed, the result is
     * "Changed Name". A display change other than hidden or locked falls to "Changed Appearance",
     * and any other difference, such as an unlisted key, yields "Updated Waypoint".
     */
    private static String action(JsonObject previous, JsonObject current) {
        if (previous == null) {
            return "Created " + typeName(string(current, "type"));
        }
        if (changed(previous, current, "name")) {
            return "Changed Name";
        }
        if (changed(previous, current, "color")) {
            return "Changed Color";
        }
        if (changed(previous, current, "pos")) {
            return "Moved Waypoint";
        }
        // Either display object may be null; changed treats a missing key on a null object as
        // absent.
        JsonObject beforeDisplay = object(previous, "display");
        JsonObject afterDisplay = object(current, "display");
        if (changed(beforeDisplay, afterDisplay, "hidden")) {
            return "Changed Visibility";
        }
        if (changed(beforeDisplay, afterDisplay, "locked")) {
            return "Changed Lock";
        }
        if (changed(previous, current, "members")
            || changed(previous, current, "blocks")
            || changed(previous, current, "open")) {
            return "Changed Contents";
        }
        if (changed(previous, current, "icon")
            || changed(previous, current, "label")
            || changed(previous, current, "properties")
            || changed(previous, current, "display")
            || changed(previous, current, "blockModelShape")) {
            return "Changed Appearance";
        }
        return "Updated Waypoint";
    }

    /**
     * An empty or unrecognised type, including a missing one, maps to "Waypoint".
     */
    private static String typeName(String type) {
        return switch (type) {
            case "clump" -> "Clump";
            case "group" -> "Group";
            case "folder" -> "Folder";
            default -> "Waypoint";
        };
    }

    /**
     * Gson elements compare structurally, and a key absent on both sides counts as unchanged.
     */
    private static boolean changed(JsonObject before, JsonObject after, String key) {
        JsonElement left = before == null ? null : before.get(key);
        JsonElement right = after == null ? null : after.get(key);
        return !Objects.equals(left, right);
    }

    /**
     * Deep copy, so stripping metadata leaves the payload item intact and later edits to the
     * payload cannot alter a stored baseline.
     */
    private static JsonObject canonical(JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.remove(METADATA);
        return copy;
    }

    private static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonObject()
            ? parent.getAsJsonObject(key)
            : null;
    }

    /**
     * Missing or JSON-null values become ""; non-primitive values go to Gson's getAsString, which
     * may throw.
     */
    private static String string(JsonObject parent, String key) {
        return parent != null && parent.has(key) && !parent.get(key).isJsonNull()
            ? parent.get(key).getAsString() : "";
    }

    /**
     * Without an "items" array this does nothing; non-object elements are skipped.
     */
    private static void forEachItem(JsonObject payload, Consumer<JsonObject> consumer) {
        JsonArray items = payload != null && payload.has("items") && payload.get("items").isJsonArray()
            ? payload.getAsJsonArray("items") : null;
        if (items == null) {
            return;
        }
        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                consumer.accept(element.getAsJsonObject());
            }
        }
    }

    public record Attribution(String editor, String action) {
    }
}
