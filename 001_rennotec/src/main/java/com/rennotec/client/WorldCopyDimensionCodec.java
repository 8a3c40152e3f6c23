/*
 * Turns a projection holding a "waypoints" array into a dimension document with schema, format and
 * any uiState copied over. Each point either reuses its stored native item or is parsed by
 * WaypointStorage and rebuilt by WaypointStorageSerializer, and its items are appended in order.
 */
package com.rennotec.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WorldCopyDimensionCodec {
	private WorldCopyDimensionCodec() {
	}

	public static JsonObject encode(JsonObject projection) {
		JsonObject root = new JsonObject();
		root.addProperty("schema", "rennotec.dimension");
		root.addProperty("format", 10);
		if (projection.has("uiState")) {
			root.add("uiState", projection.get("uiState").deepCopy());
		}
		JsonArray items = new JsonArray();
		for (JsonElement element : projection.getAsJsonArray("waypoints")) {
			JsonObject point = element.getAsJsonObject();
			// A point without an id gets a random UUID, so encoding it twice gives different ids.
			String id = point.has("id") ? point.get("id").getAsString() : UUID.randomUUID().toString();
			if (point.has("_nativeCopyItem")) {
				JsonObject item = point.getAsJsonObject("_nativeCopyItem").deepCopy();
				item.addProperty("id", id);
				item.remove("cuboids");
				String type = item.has("type") ? item.get("type").getAsString() : "waypoint";
				// A "folder" reads folderMembers, a "group" reads groupMembers, and other types
				// copy no members.
				String members = "folder".equals(type) ? "folderMembers" : "groupMembers";
				if ("group".equals(type) || "folder".equals(type)) {
					if (point.has(members)) {
						item.add("members", point.get(members).deepCopy());
					}
				}
				items.add(item);
			} else {
				// Fresh maps for each point mean the converted items hold only that point's data.
				List<Waypoint> waypoints = new ArrayList<>();
				Map<String, ClumpData> clumps = new HashMap<>();
				Map<String, GroupData> groups = new HashMap<>();
				Map<String, FolderData> folders = new HashMap<>();
				WaypointStorage.readWaypointInto(id, point, waypoints, clumps, groups, folders, true);
				JsonObject converted = WaypointStorageSerializer.buildLegacyRoot(waypoints, clumps, groups, folders);
				for (JsonElement item : converted.getAsJsonArray("items")) {
					items.add(item);
				}
			}
		}
		root.add("items", items);
		return root;
	}
}
