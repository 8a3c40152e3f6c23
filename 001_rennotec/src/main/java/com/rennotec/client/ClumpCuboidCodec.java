/*
 * Compresses a list of JSON block records, each with a three-integer "pos", into a form where runs
 * of identical records become axis-aligned cuboids, and expands that form back. encode sorts
 * members by x, then y, then z. It grows a box from the lowest remaining position while the
 * neighbouring records carry the same properties, and anything that cannot grow stays in "blocks".
 * Both directions go through validateSize, which checks coordinates and bounds the expanded member
 * count and an estimated byte size before any cell is produced. Records whose blockModelShape is
 * anything other than one full unit box are never merged.
 */
package com.rennotec.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ClumpCuboidCodec {
  static final int MAX_MEMBERS = 10_000;
  static final long MAX_EXPANDED_BYTES = 16L * 1024L * 1024L;

  /**
   * Accepted coordinate ranges are signed 26-bit for x and z and signed 12-bit for y, and
   * position() rejects anything outside them.
   */
  private static final int MIN_HORIZONTAL = -33_554_432;
  private static final int MAX_HORIZONTAL = 33_554_431;
  private static final int MIN_Y = -2048;
  private static final int MAX_Y = 2047;

  private ClumpCuboidCodec() {}

  /**
   * Throws IllegalArgumentException for null input, more than MAX_MEMBERS entries, a non-object
   * entry, a bad pos or two entries at one position. "cuboids" entries hold inclusive corners a
   * and b plus the shared properties.
   */
  static JsonObject encode(JsonArray member) {
    if (member == null || member.size() > MAX_MEMBERS) {
      throw invalid("Too many clump members");
    }
    // firstEntry is the lowest remaining position by x, then y, then z, and each box grows only
    // toward higher coordinates from it.
    TreeMap<Position, JsonObject> remaining = new TreeMap<>();
    for (JsonElement entry : member) {
      JsonObject block = object(entry, "block");
      Position pos = position(block.get("pos"));
      if (remaining.put(pos, block) != null) {
        throw invalid("Duplicate clump position");
      }
    }

    JsonArray blocks = new JsonArray();
    JsonArray cuboids = new JsonArray();
    while (!remaining.isEmpty()) {
      Map.Entry<Position, JsonObject> first = remaining.firstEntry();
      Position min = first.getKey();
      // This pos-less copy is the template that every cell of the box must equal exactly.
      JsonObject properties = first.getValue().deepCopy();
      properties.remove("pos");
      // Records with a partial or malformed model shape stay single blocks, because decode and
      // validateSize reject them inside a cuboid.
      if (specialShape(properties)) {
        blocks.add(remaining.remove(min).deepCopy());
        continue;
      }
      // Growth runs along x first, then y one row at a time across [min.x, maxX], then z one x-y
      // slab at a time. For same-property cells (0,0,0), (1,0,0), (0,1,0), (1,1,0), x grows to 1,
      // the row at y=1 matches so maxY=1, and z=1 is empty, giving a=[0,0,0], b=[1,1,0].
      int maxX = min.x;
      int maxY = min.y;
      int maxZ = min.z;
      while (maxX < MAX_HORIZONTAL && matches(remaining, new Position(maxX + 1, min.y, min.z), properties)) maxX++;
      while (maxY < MAX_Y && planeMatches(remaining, min.x, maxX, maxY + 1, maxY + 1, min.z, properties)) maxY++;
      while (maxZ < MAX_HORIZONTAL && planeMatches(remaining, min.x, maxX, min.y, maxY, maxZ + 1, properties)) maxZ++;
      if (maxX == min.x && maxY == min.y && maxZ == min.z) {
        blocks.add(remaining.remove(min).deepCopy());
        continue;
      }
      JsonObject cube = new JsonObject();
      cube.add("a", min.json());
      cube.add("b", new Position(maxX, maxY, maxZ).json());
      cube.add("properties", properties);
      cuboids.add(cube);
      // Every cell of the box was matched in remaining, so removing them keeps any later box or
      // block from reusing a position.
      for (int x = min.x; x <= maxX; x++) {
        for (int y = min.y; y <= maxY; y++) {
          for (int z = min.z; z <= maxZ; z++) {
            remaining.remove(new Position(x, y, z));
          }
        }
      }
    }
    JsonObject codec = new JsonObject();
    codec.add("blocks", blocks);
    codec.add("cuboids", cuboids);
    validateSize(codec);
    return codec;
  }

  /**
   * Returns plain blocks first in stored order, then each cuboid's cells in x, y, z nesting order,
   * each a fresh copy of the properties plus its pos. Overlapping members or more than MAX_MEMBERS
   * cells throw.
   */
  static JsonArray decode(JsonObject codec) {
    if (codec == null) throw invalid("Missing clump");
    validateSize(codec);
    JsonArray blocks = array(codec, "blocks");
    JsonArray cuboids = array(codec, "cuboids");
    if (blocks.size() > MAX_MEMBERS || cuboids.size() > MAX_MEMBERS) throw invalid("Too many clump entries");
    JsonArray expanded = new JsonArray();
    Set<Position> occupied = new HashSet<>();
    for (JsonElement entry : blocks) {
      JsonObject block = object(entry, "block");
      add(expanded, occupied, position(block.get("pos")), block);
    }
    for (JsonElement entry : cuboids) {
      JsonObject cube = object(entry, "cuboid");
      Position min = position(cube.get("a"));
      Position max = position(cube.get("b"));
      if (min.x > max.x || min.y > max.y || min.z > max.z) throw invalid("Reversed cuboid bounds");
      long volume = 1;
      for (long extent : new long[] {
          (long) max.x - min.x + 1,
          (long) max.y - min.y + 1,
          (long) max.z - min.z + 1,
      }) {
        // The budget is checked by division so the running product cannot overflow. With 10 slots
        // left and extents 3, 3, 2, it passes 3 ≤ 10 and 3 ≤ 10/3 = 3, then 2 > 10/9 = 1 throws.
        if (extent > (MAX_MEMBERS - expanded.size()) / volume) {
          throw invalid("Too many expanded clump members");
        }
        volume *= extent;
      }
      JsonObject properties = object(cube.get("properties"), "cuboid properties");
      if (properties.has("pos") || specialShape(properties)) {
        throw invalid("Invalid cuboid properties");
      }
      for (int x = min.x; x <= max.x; x++) {
        for (int y = min.y; y <= max.y; y++) {
          for (int z = min.z; z <= max.z; z++) {
            Position pos = new Position(x, y, z);
            JsonObject block = properties.deepCopy();
            block.add("pos", pos.json());
            add(expanded, occupied, pos, block);
          }
        }
      }
    }
    return expanded;
  }

  /**
   * Walks the encoded form without expanding it and returns {member count, estimated bytes}.
   */
  static long[] validateSize(JsonObject codec) {
    long blockCount = 0;
    long estimatedBytes = 0;
    for (JsonElement entry : array(codec, "blocks")) {
      position(object(entry, "block").get("pos"));
      blockCount++;
      estimatedBytes += entry.toString().getBytes(StandardCharsets.UTF_8).length;
    }
    for (JsonElement entry : array(codec, "cuboids")) {
      JsonObject cube = object(entry, "cuboid");
      Position min = position(cube.get("a"));
      Position max = position(cube.get("b"));
      long volume = 1;
      for (long extent : new long[] {
          (long) max.x - min.x + 1,
          (long) max.y - min.y + 1,
          (long) max.z - min.z + 1,
      }) {
        // A non-positive extent means reversed corners, and the division caps one cuboid at
        // MAX_MEMBERS cells without overflowing volume.
        if (extent <= 0 || extent > MAX_MEMBERS / volume) throw invalid("Invalid or oversized cuboid");
        volume *= extent;
      }
      JsonObject properties = object(cube.get("properties"), "cuboid properties");
      if (properties.has("pos") || specialShape(properties)) {
        throw invalid("Invalid cuboid properties");
      }
      // Each expanded cell is estimated as the properties text plus 64 bytes. Properties {"a":1}
      // give 7 + 64 = 71 bytes, so a 10×10×10 cuboid counts 71,000.
      long propertyBytes = properties.toString().getBytes(StandardCharsets.UTF_8).length + 64L;
      // If plain blocks already exceed the budget, the right side is negative and any cuboid fails
      // here.
      if (volume > (MAX_EXPANDED_BYTES - estimatedBytes) / propertyBytes) {
        throw invalid("Clump expands beyond 16 MiB");
      }
      blockCount += volume;
      estimatedBytes += volume * propertyBytes;
    }
    // This catches totals pushed over the limits by plain blocks, which the loops do not check.
    if (blockCount > MAX_MEMBERS || estimatedBytes > MAX_EXPANDED_BYTES) {
      throw invalid("Oversized expanded clump");
    }
    return new long[] {blockCount, estimatedBytes};
  }

  /**
   * True only when every cell of the x-y rectangle at depth z is present and matches; encode
   * passes minY = maxY to test a single row.
   */
  private static boolean planeMatches(Map<Position, JsonObject> remaining, int minX, int maxX, int minY, int maxY, int z, JsonObject properties) {
    for (int x = minX; x <= maxX; x++) {
      for (int y = minY; y <= maxY; y++) {
        if (!matches(remaining, new Position(x, y, z), properties)) return false;
      }
    }
    return true;
  }

  /**
   * Returns false when blockModelShape is absent or is exactly one box with min 0 and max 1 on
   * every axis. The bounds compare numerically, so 1.0 counts as 1.
   */
  private static boolean specialShape(JsonObject properties) {
    if (!properties.has("blockModelShape")) return false;
    JsonElement element = properties.get("blockModelShape");
    if (!element.isJsonObject()) return true;
    JsonElement boxes = element.getAsJsonObject().get("boxes");
    if (boxes == null || !boxes.isJsonArray() || boxes.getAsJsonArray().size() != 1 || !boxes.getAsJsonArray().get(0).isJsonObject()) {
      return true;
    }
    JsonObject box = boxes.getAsJsonArray().get(0).getAsJsonObject();
    for (String axis : new String[] {"X", "Y", "Z"}) {
      for (String edge : new String[] {"min", "max"}) {
        JsonElement value = box.get(edge + axis);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
            || value.getAsBigDecimal().compareTo(BigDecimal.valueOf(edge.equals("min") ? 0 : 1)) != 0) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean matches(Map<Position, JsonObject> remaining, Position pos, JsonObject properties) {
    JsonObject block = remaining.get(pos);
    // Every stored record has pos, so one extra key over the template means pos is the only extra;
    // values compare by JSON text.
    if (block == null || block.size() != properties.size() + 1) return false;
    for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
      JsonElement value = block.get(property.getKey());
      if (value == null || !property.getValue().toString().equals(value.toString())) return false;
    }
    return true;
  }

  /**
   * The cap is checked before adding, so expanded stays at or under MAX_MEMBERS.
   */
  private static void add(JsonArray expanded, Set<Position> occupied, Position pos, JsonObject block) {
    if (!occupied.add(pos)) throw invalid("Overlapping clump members");
    if (expanded.size() >= MAX_MEMBERS) throw invalid("Too many expanded clump members");
    expanded.add(block.deepCopy());
  }

  private static JsonArray array(JsonObject object, String name) {
    if (!object.has(name)) return new JsonArray();
    if (!object.get(name).isJsonArray()) throw invalid("Invalid " + name);
    return object.getAsJsonArray(name);
  }

  private static JsonObject object(JsonElement value, String name) {
    if (value == null || !value.isJsonObject()) throw invalid("Invalid " + name);
    return value.getAsJsonObject();
  }

  private static Position position(JsonElement value) {
    if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 3) {
      throw invalid("Invalid position");
    }
    JsonArray pos = value.getAsJsonArray();
    return new Position(
        coordinate(pos.get(0), MIN_HORIZONTAL, MAX_HORIZONTAL),
        coordinate(pos.get(1), MIN_Y, MAX_Y),
        coordinate(pos.get(2), MIN_HORIZONTAL, MAX_HORIZONTAL));
  }

  private static int coordinate(JsonElement value, int min, int max) {
    try {
      if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
        throw invalid("Non-numeric coordinate");
      }
      // intValueExact throws ArithmeticException for fractions like 1.5 or values beyond int, and
      // the catch reports these as IllegalArgumentException.
      int coordinate = value.getAsBigDecimal().intValueExact();
      if (coordinate < min || coordinate > max) {
        throw invalid("Coordinate outside packed BlockPos range");
      }
      return coordinate;
    } catch (ArithmeticException | NumberFormatException e) {
      throw invalid("Non-integral or out-of-range coordinate");
    }
  }

  private static IllegalArgumentException invalid(String message) {
    return new IllegalArgumentException(message);
  }

  /**
   * Ordering by x, then y, then z drives encode's TreeMap, and record equality lets decode's
   * HashSet match positions by value.
   */
  private record Position(int x, int y, int z) implements Comparable<Position> {
    @Override
    public int compareTo(Position other) {
      int result = Integer.compare(x, other.x);
      if (result == 0) result = Integer.compare(y, other.y);
      if (result == 0) result = Integer.compare(z, other.z);
      return result;
    }

    JsonArray json() {
      JsonArray pos = new JsonArray();
      pos.add(x);
      pos.add(y);
      pos.add(z);
      return pos;
    }
  }
}
