/*
 * Test helper that turns a StartHarness session's printed lines into the texts each screen command
 * showed. It also reads a singleplayer world's saved dimension file as JSON objects for the
 * assertions.
 */
package com.rennotec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reads what a list-screen session through the start showed (each "screen" command's texts) and saved. */
final class ListSession {
    private ListSession() {
    }

    /** For each "screen" command, the texts it listed, positions dropped. */
    static List<List<String>> screens(StartHarness.Session session) {
        List<List<String>> screens = new ArrayList<>();
        List<String> current = null;
        for (String line : session.lines()) {
            // Each screen line starts a fresh list. Text lines before the first screen line are
            // dropped, and so are those after a command echo starting with > , which ends the
            // current group.
            if (line.startsWith("[start] screen: ")) {
                current = new ArrayList<>();
                screens.add(current);
            } else if (line.startsWith("> ")) {
                current = null;
            } else if (current != null && line.startsWith("[start] text: ")) {
                // Cuts from the end of the prefix to the last ' @ ', so "Alpha (0, -60, 0) @ 30
                // 55" yields "Alpha (0, -60, 0)". A text line without ' @ ' makes substring throw.
                current.add(line.substring("[start] text: ".length(), line.lastIndexOf(" @ ")));
            }
        }
        return screens;
    }

    /** The saved waypoints and clumps of a singleplayer world's dimension file. */
    static List<JsonObject> saved(StartHarness.Session session, String world, String dimensionFile) throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(
                session.file("rennotec/Worlds/Singleplayer/" + world + "/" + dimensionFile))).getAsJsonObject();
        List<JsonObject> out = new ArrayList<>();
        // Waypoints come first, then clumps. A missing array is skipped, so a file that has only
        // items still reads.
        for (String key : List.of("items", "v11Clumps")) {
            JsonArray array = root.getAsJsonArray(key);
            if (array != null) for (JsonElement e : array) out.add(e.getAsJsonObject());
        }
        return out;
    }

    static JsonObject named(List<JsonObject> saved, String name) {
        // The first entry with that name wins. No match fails with an AssertionError listing all
        // entries, and an entry without a name field throws.
        return saved.stream().filter(o -> name.equals(o.get("name").getAsString())).findFirst()
                .orElseThrow(() -> new AssertionError("no saved waypoint " + name + " in " + saved));
    }

    static String pos(JsonObject waypoint) {
        // JsonElement.toString gives compact JSON, so a position compares as text such as
        // [0,-60,0].
        return waypoint.get("pos").toString();
    }
}
