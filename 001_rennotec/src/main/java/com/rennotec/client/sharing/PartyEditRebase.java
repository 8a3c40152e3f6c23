/*
 * Three-way merges a party's waypoint snapshot, with the last acknowledged snapshot as the base
 * and the local and server copies as the two sides. acknowledged stores that base for a party id
 * and context epoch, and rebase merges only while both still match. merge pairs items by id and
 * merges each item field by field. It then settles which folder each item belongs to and drops
 * items the root can no longer reach. The result keeps the remote snapshot's other fields and is
 * compacted again when any input was format 11.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.WaypointSharingCodec;
import com.rennotec.client.WaypointStorageV10Reader;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class PartyEditRebase
{
  private String partyId = "";
  private long contextEpoch;
  /**
   * Deep copy of the last acknowledged snapshot; while it is null there is no base and rebase does
   * nothing.
   */
  private JsonObject baseline;

  void clear()
  {
    this.baseline = null;
    this.partyId = "";
    this.contextEpoch = 0L;
  }

  void acknowledged(String id, long epoch, JsonObject payload)
  {
    this.partyId = id;
    this.contextEpoch = epoch;
    this.baseline = payload.deepCopy();
  }

  record Checkpoint(String partyId, long contextEpoch, JsonObject payload) {}

  Checkpoint checkpoint()
  {
    return this.baseline == null ? null
        : new Checkpoint(this.partyId, this.contextEpoch, this.baseline.deepCopy());
  }

  void restore(Checkpoint checkpoint)
  {
    if (checkpoint == null) this.clear();
    else this.acknowledged(checkpoint.partyId(), checkpoint.contextEpoch(), checkpoint.payload());
  }

  /**
   * Returns null when no base exists for this party id and epoch, or when the merge equals remote,
   * meaning no local change is left to apply.
   */
  JsonObject rebase(String id, long epoch, JsonObject local, JsonObject remote)
  {
    if (this.baseline == null || !this.partyId.equals(id) || this.contextEpoch != epoch) return null;
    JsonObject merged = merge(this.baseline, local, remote);
    return merged.equals(remote) ? null : merged;
  }

  static JsonObject merge(JsonObject base, JsonObject local, JsonObject remote)
  {
    boolean compact = compactFormat(base) | compactFormat(local) | compactFormat(remote);
    Map<String, JsonElement> before = items(base);
    Map<String, JsonElement> ours = items(local);
    Map<String, JsonElement> theirs = items(remote);
    Map<String, JsonElement> merged = mergeEntries(before, ours, theirs);
    Map<String, String> oldParents = parents(before);
    Map<String, String> localParents = parents(ours);
    Map<String, String> remoteParents = parents(theirs);
    Map<String, String> chosenParents = new LinkedHashMap<>();
    for (String id : merged.keySet())
    {
      String oldParent = oldParents.get(id);
      String localParent = localParents.get(id);
      String remoteParent = remoteParents.get(id);
      // The local parent wins only when the item exists locally and the remote kept the base
      // parent. Base A, remote A, local B gives B; remote C gives C whatever local did. Items
      // without a parent, such as the root, get no entry.
      String chosen = ours.containsKey(id) && Objects.equals(oldParent, remoteParent) ? localParent : remoteParent;
      if (chosen != null) chosenParents.put(id, chosen);
    }
    for (Map.Entry<String, JsonElement> entry : merged.entrySet())
    {
      JsonObject item = entry.getValue().getAsJsonObject();
      if (!item.has("members") || !item.get("members").isJsonArray()) continue;
      JsonArray members = new JsonArray();
      Set<String> included = new LinkedHashSet<>();
      // Rebuilds each members list so a child stays only under its chosen parent, only if it
      // survived the merge, and only once; every item thus ends up with at most one parent.
      for (JsonElement member : item.getAsJsonArray("members"))
      {
        String child = member.getAsString();
        if (entry.getKey().equals(chosenParents.get(child)) && merged.containsKey(child) && included.add(child))
          members.add(child);
      }
      item.add("members", members);
    }
    // The root is the first remote item. Items it cannot reach through members lists, such as an
    // item whose only parent was deleted, are left out of the output.
    String root = theirs.keySet().stream().findFirst().orElse("");
    Set<String> reachable = reachable(root, merged);
    JsonArray output = new JsonArray();
    for (Map.Entry<String, JsonElement> entry : merged.entrySet())
      if (reachable.contains(entry.getKey())) output.add(entry.getValue());
    JsonObject result = remote.deepCopy();
    result.add("items", output);
    // v11Clumps is removed because the items array was rebuilt from expanded items.
    result.remove("v11Clumps");
    if (compact) WaypointSharingCodec.compactSnapshot(result);
    return result;
  }

  private static boolean compactFormat(JsonObject snapshot)
  {
    // A missing format means not compact; any format other than the number 10 or 11 throws
    // IllegalArgumentException.
    if (!snapshot.has("format")) return false;
    JsonElement format = snapshot.get("format");
    if (!format.isJsonPrimitive() || !format.getAsJsonPrimitive().isNumber() || !"10".equals(format.getAsString())
        && !"11".equals(format.getAsString())) throw new IllegalArgumentException("Unsupported party snapshot format");
    return format.getAsInt() == 11;
  }

  private static Map<String, JsonElement> mergeEntries(Map<String, JsonElement> base,
                                                       Map<String, JsonElement> local,
                                                       Map<String, JsonElement> remote)
  {
    Map<String, JsonElement> result = new LinkedHashMap<>();
    // Remote keys come first, so merged entries follow the remote order with local-only entries
    // appended.
    Set<String> keys = new LinkedHashSet<>(remote.keySet());
    keys.addAll(local.keySet());
    for (String key : keys)
    {
      JsonElement merged = mergeValue(base.get(key), local.get(key), remote.get(key), "");
      if (merged != null) result.put(key, merged);
    }
    return result;
  }

  private static JsonElement mergeValue(JsonElement base, JsonElement local, JsonElement remote, String key)
  {
    // A side that kept the base takes the other side's value, including a deletion (null). If both
    // sides changed and one deleted, the remote value wins. Two changed objects merge per
    // property: base {name:"a",x:1}, local {name:"b",x:1}, remote {name:"a",x:2} gives
    // {name:"b",x:2}.
    if (Objects.equals(base, local)) return copy(remote);
    if (Objects.equals(base, remote)) return copy(local);
    if (local == null || remote == null) return copy(remote);
    if ((base == null || base.isJsonObject()) && local.isJsonObject() && remote.isJsonObject())
    {
      JsonObject before = base == null ? new JsonObject() : base.getAsJsonObject();
      JsonObject ours = local.getAsJsonObject();
      JsonObject theirs = remote.getAsJsonObject();
      JsonObject result = new JsonObject();
      Set<String> keys = new LinkedHashSet<>(theirs.keySet());
      keys.addAll(ours.keySet());
      for (String property : keys)
      {
        JsonElement value = mergeValue(before.get(property), ours.get(property), theirs.get(property), property);
        if (value != null) result.add(property, value);
      }
      // If the merged object differs from remote in more than sharingEdit, local edits survived,
      // so the local attribution is kept.
      if (ours.has("sharingEdit")
          && !withoutAttribution(result).equals(withoutAttribution(theirs)))
        result.add("sharingEdit", ours.get("sharingEdit").deepCopy());
      return result;
    }
    // Only members and blocks arrays merge as sets; any other conflicting value takes the remote
    // one.
    if ((base == null || base.isJsonArray()) && local.isJsonArray() && remote.isJsonArray()
        && ("members".equals(key) || "blocks".equals(key)))
      return mergeArray(base == null ? new JsonArray() : base.getAsJsonArray(),
          local.getAsJsonArray(), remote.getAsJsonArray(), "blocks".equals(key));
    return copy(remote);
  }

  /**
   * Elements are matched by identity, so base [1,2], local [1,2,3] and remote [2] give [2,3]: 1
   * was removed remotely and 3 added locally.
   */
  private static JsonArray mergeArray(JsonArray base, JsonArray local, JsonArray remote, boolean blocks)
  {
    Map<String, JsonElement> merged = mergeEntries(index(base, blocks), index(local, blocks), index(remote, blocks));
    JsonArray result = new JsonArray();
    merged.values().forEach(result::add);
    return result;
  }

  private static Map<String, JsonElement> index(JsonArray values, boolean blocks)
  {
    Map<String, JsonElement> result = new LinkedHashMap<>();
    for (JsonElement value : values)
    {
      // Blocks are matched by their pos value and other elements by their whole JSON text; a block
      // object without pos is skipped and so dropped from the merged array.
      JsonElement identity = blocks && value.isJsonObject() ? value.getAsJsonObject().get("pos") : value;
      if (identity != null) result.put(identity.toString(), value);
    }
    return result;
  }

  /**
   * Maps item id to item over the expanded item list; items without an id are ignored, and for a
   * repeated id the last item wins.
   */
  private static Map<String, JsonElement> items(JsonObject snapshot)
  {
    Map<String, JsonElement> result = new LinkedHashMap<>();
    JsonArray items = WaypointStorageV10Reader.expandedItems(snapshot);
    if (items != null) for (JsonElement value : items)
      if (value.isJsonObject() && value.getAsJsonObject().has("id"))
        result.put(value.getAsJsonObject().get("id").getAsString(), value);
    return result;
  }

  private static Map<String, String> parents(Map<String, JsonElement> items)
  {
    Map<String, String> result = new LinkedHashMap<>();
    items.forEach((id, value) -> {
      JsonObject item = value.getAsJsonObject();
      JsonArray members = item.has("members") && item.get("members").isJsonArray()
          ? item.getAsJsonArray("members") : null;
      if (members == null) return;
      // If several items list the same child, the first of them is taken as its parent.
      for (JsonElement member : members) result.putIfAbsent(member.getAsString(), id);
    });
    return result;
  }

  private static Set<String> reachable(String root, Map<String, JsonElement> items)
  {
    Set<String> visited = new LinkedHashSet<>();
    ArrayDeque<String> pending = new ArrayDeque<>();
    pending.add(root);
    while (!pending.isEmpty())
    {
      String id = pending.removeFirst();
      // Ids missing from items or already visited are skipped, so cycles in members lists cannot
      // loop forever.
      if (!items.containsKey(id) || !visited.add(id)) continue;
      JsonObject item = items.get(id).getAsJsonObject();
      if (item.has("members") && item.get("members").isJsonArray())
        for (JsonElement member : item.getAsJsonArray("members")) pending.add(member.getAsString());
    }
    return visited;
  }

  /** Copy of the value without its sharingEdit attribution. */
  private static JsonObject withoutAttribution(JsonObject value)
  {
    JsonObject result = value.deepCopy();
    result.remove("sharingEdit");
    return result;
  }

  private static JsonElement copy(JsonElement value)
  {
    return value == null ? null : value.deepCopy();
  }
}
