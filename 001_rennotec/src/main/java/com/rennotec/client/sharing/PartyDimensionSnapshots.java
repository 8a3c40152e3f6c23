/*
 * Caches the last party payload for each dimension, with its context epoch, revision, hash and
 * edit checkpoint, storing and handing out deep copies of the payload. When a dimension has
 * nothing cached, restoreView falls back to a folder shell derived from a template payload.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class PartyDimensionSnapshots
{
  private final Map<String, View> byDimension = new HashMap<>();

  void clear()
  {
    this.byDimension.clear();
  }

  record View(JsonObject payload, long contextEpoch, long revision, String hash,
              PartyEditRebase.Checkpoint edits) {}

  void remember(String dimension, JsonObject payload)
  {
    // Records a payload with no version data: epoch and revision 0, an empty hash and no
    // checkpoint.
    if (dimension == null || dimension.isBlank() || payload == null) return;
    this.remember(dimension, payload, 0L, 0L, "", null);
  }

  JsonObject restore(String dimension, JsonObject template)
  {
    return this.restoreView(dimension, template).payload();
  }

  void remember(String dimension, JsonObject payload, long epoch, long revision,
      String hash, PartyEditRebase.Checkpoint edits)
  {
    if (dimension == null || dimension.isBlank() || payload == null) return;
    this.byDimension.put(dimension, new View(payload.deepCopy(), epoch, revision, hash, edits));
  }

  View restoreView(String dimension, JsonObject template)
  {
    View remembered = dimension == null ? null : this.byDimension.get(dimension);
    // The payload is copied again so callers can edit it freely; the checkpoint object is passed
    // on as it was stored.
    return remembered == null ? new View(folderShell(template), 0L, 0L, "", null)
        : new View(remembered.payload().deepCopy(), remembered.contextEpoch(),
        remembered.revision(), remembered.hash(), remembered.edits());
  }

  /**
   * Keeps only the first folder item, with its members emptied. For items [waypoint w1, folder f1
   * with members [w1], folder f2] the shell holds just f1 with members []. Returns null when the
   * payload is null or has no folder, so restore can return null.
   */
  static JsonObject folderShell(JsonObject payload)
  {
    if (payload == null) return null;
    JsonObject shell = payload.deepCopy();
    JsonArray items = payload.getAsJsonArray("items");
    JsonArray shellItems = new JsonArray();
    if (items != null) for (JsonElement element : items)
    {
      if (!element.isJsonObject()) continue;
      JsonObject item = element.getAsJsonObject();
      if (item.has("type") && "folder".equals(item.get("type").getAsString()))
      {
        JsonObject folder = item.deepCopy();
        folder.add("members", new JsonArray());
        shellItems.add(folder);
        break;
      }
    }
    shell.add("items", shellItems);
    return shellItems.isEmpty() ? null : shell;
  }
}
