/*
 * Checks a shared waypoint snapshot's JSON and throws IllegalArgumentException, with a message for
 * the user, at the first rule it breaks. validate walks the items array once and sums blocks,
 * decoded bytes and custom model boxes across all items against snapshot-wide budgets. It checks
 * each position and model shape along the way, and only after every total passes does it decode
 * the compact cuboid items. acceptsIncoming turns validate into a logged true/false answer, while
 * validateRequest applies validate to each snapshot embedded in a request and lets the exception
 * propagate.
 */
package com.rennotec.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsMod;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Sanity checks for shared waypoint snapshots before they are accepted. */
public final class WaypointSharingSafety {

    /** Upper bound on clump blocks in one shared snapshot. */
    public static final int MAX_CLUMP_BLOCKS = 1000000;

    public static final int MAX_SNAPSHOT_BLOCKS = 1000000;

    /** Maximum serialized size of a shared snapshot. */
    public static final int MAX_SNAPSHOT_BYTES = 1024 * 1024;

    /** Maximum boxes in a single shared block model. */
    public static final int MAX_SHAPE_BOXES = 64;

    /** Maximum custom model boxes across a whole shared snapshot. */
    public static final int MAX_SNAPSHOT_SHAPE_BOXES = 2048;

    /**
     * Deepest allowed nesting level: the root is level 0, so a value found at level 65 fails the
     * check.
     */
    private static final int MAX_DEPTH = 64;

    private WaypointSharingSafety() {}

    /**
     * Catches any RuntimeException, not only the ones from invalid, so a malformed field whose
     * getAs call throws also ends as a logged rejection instead of an exception.
     */
    public static boolean acceptsIncoming(JsonObject snapshot) {
        try {
            validate(snapshot);
            return true;
        } catch (RuntimeException saved) {
            WaypointsMod.LOGGER.warn("Rejected unsafe sharing snapshot: {}", saved.getMessage());
            return false;
        }
    }

    /**
     * A null request passes, and each of the three keys is optional, but a key that is present
     * must hold an object.
     */
    public static void validateRequest(JsonObject request) {
        if (request == null) return;
        for (String key : new String[]{"waypoint", "folder", "folder_snapshot"}) {
            if (!request.has(key)) continue;
            if (!request.get(key).isJsonObject()) throw invalid("Invalid shared snapshot.");
            validate(request.getAsJsonObject(key));
        }
    }

    public static void validate(JsonObject snapshot) {
        // The depth check runs first, before toString serializes the whole tree for the size
        // check.
        if (snapshot == null || !boundedDepth(snapshot, 0)) throw invalid("Shared snapshot is nested too deeply.");
        if (snapshot.has("v11Clumps")) throw invalid("Disk-only clumps are not a sharing payload.");
        // Measures the UTF-8 bytes of the compact JSON text, so non-ASCII names count for more
        // than one byte per character.
        if (snapshot.toString().getBytes(StandardCharsets.UTF_8).length > MAX_SNAPSHOT_BYTES)
            throw invalid("Shared snapshot exceeds the 1 MiB transfer limit. Split the selection into smaller sends.");
        JsonElement itemsElement = snapshot.get("items");
        if (itemsElement == null || !itemsElement.isJsonArray()) throw invalid("Invalid shared item list.");
        int blocks = 0;
        int shapeBoxes = 0;
        long decodedClumpBlueprintBytes = 0;
        for (JsonElement element : itemsElement.getAsJsonArray()) {
            if (!element.isJsonObject()) throw invalid("Invalid shared item.");
            JsonObject item = element.getAsJsonObject();
            validatePosition(item, false); shapeBoxes += validateShape(item);
            if (item.has("cuboids")) {
                // Compact cuboid items are accepted only in format 11 snapshots and only on clump
                // items, and a missing or non-string type field throws while being read.
                if (!snapshot.has("format") || snapshot.get("format").getAsInt() != 11
                        || !"clump".equals(item.get("type").getAsString()))
                    throw invalid("Invalid compact sharing format.");
                // The first returned value is added to the block count and the second to the
                // running decoded-byte total.
                long[] shape = ClumpCuboidCodec.validateSize(item);
                // Written as a subtraction so the sum cannot overflow: with 999,990 blocks already
                // counted, an item of 20 gives 20 > 10 and is rejected.
                if (shape[0] > MAX_CLUMP_BLOCKS - blocks) throw invalid("Too many shared blocks.");
                blocks += (int) shape[0];
                decodedClumpBlueprintBytes += shape[1];
                if (decodedClumpBlueprintBytes > 16777216L)
                    throw invalid("Shared snapshot expands beyond 16 MiB.");
            }
            JsonElement blockElement = item.get("blocks");
            if (blockElement == null) continue;
            if (!blockElement.isJsonArray()) throw invalid("Invalid shared clump blocks.");
            JsonArray encodedBlocks = blockElement.getAsJsonArray();
            // Cuboid items already counted their blocks above.
            if (encodedBlocks.size() > MAX_CLUMP_BLOCKS
                    || (!item.has("cuboids") && encodedBlocks.size() > MAX_CLUMP_BLOCKS - blocks))
                throw invalid("Sharing supports at most 1,000,000 clump blocks per snapshot;"
                        + " the 1 MiB limit also applies.");
            if (!item.has("cuboids")) {
                blocks += encodedBlocks.size();
                decodedClumpBlueprintBytes += encodedBlocks.toString().getBytes(StandardCharsets.UTF_8).length;
            }
            // Each block is either a bare coordinate triple or an object that may carry a position
            // and its own model shape.
            for (JsonElement block : encodedBlocks) {
                if (block.isJsonArray()) validateCoordinates(block.getAsJsonArray());
                else if (block.isJsonObject()) {
                    validatePosition(block.getAsJsonObject(), true);
                    shapeBoxes += validateShape(block.getAsJsonObject());
                }
                else throw invalid("Invalid shared clump block.");
                // Checked inside the loop so an oversized snapshot stops at the first block that
                // crosses the box budget.
                if (shapeBoxes > MAX_SNAPSHOT_SHAPE_BOXES)
                    throw invalid("Shared snapshot exceeds 2,048 custom model boxes. Split the selection.");
            }
        }
        if (shapeBoxes > MAX_SNAPSHOT_SHAPE_BOXES)
            throw invalid("Shared snapshot exceeds 2,048 custom model boxes. Split the selection.");
        if (decodedClumpBlueprintBytes > 16777216L)
            throw invalid("Shared snapshot expands beyond 16 MiB.");
        // Decoding runs only after every budget above has passed, and its return value is unused,
        // so only an exception it throws rejects the snapshot.
        for (JsonElement element : itemsElement.getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            if (item.has("cuboids")) ClumpCuboidCodec.decode(item);
        }
    }

    /**
     * Returns how many boxes count against the snapshot-wide budget: 0 when there is no shape, and
     * also 0 for a single box spanning 0..1 on all three axes, because that box is just a full
     * cube.
     */
    private static int validateShape(JsonObject item) {
        JsonElement shape = item.get("blockModelShape");
        if (shape == null || shape.isJsonNull()) return 0;
        if (!shape.isJsonObject()) throw invalid("Invalid shared block model.");
        JsonElement boxes = shape.getAsJsonObject().get("boxes");
        if (boxes == null || boxes.isJsonNull()) return 0;
        if (!boxes.isJsonArray()) throw invalid("Invalid shared block model boxes.");
        JsonArray array = boxes.getAsJsonArray();
        if (array.size() > MAX_SHAPE_BOXES) throw invalid("A shared block model may contain at most 64 boxes.");
        for (JsonElement element : array) {
            if (!element.isJsonObject()) throw invalid("Invalid shared block model box.");
            for (String axis : new String[]{"X", "Y", "Z"}) {
                double low = shapeNumber(element.getAsJsonObject().get("min" + axis));
                double high = shapeNumber(element.getAsJsonObject().get("max" + axis));
                // Rejects equal bounds as well, so each box has positive size on every axis; for
                // example minX 0.5 with maxX 0.5 fails.
                if (low >= high) throw invalid("Shared block model bounds must increase within the block.");
            }
        }
        if (array.size() == 1) {
            JsonObject only = array.get(0).getAsJsonObject();
            boolean fullCube = true;
            for (String axis : new String[]{"X", "Y", "Z"})
                fullCube &= only.get("min" + axis).getAsDouble() == 0.0
                        && only.get("max" + axis).getAsDouble() == 1.0;
            if (fullCube) return 0;
        }
        return array.size();
    }

    private static double shapeNumber(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw invalid("Invalid shared model coordinate.");
        double number = value.getAsDouble();
        if (!Double.isFinite(number) || number < 0.0 || number > 1.0)
            throw invalid("Shared model coordinates must be finite and within 0..1.");
        return number;
    }

    private static boolean boundedDepth(JsonElement element, int depth) {
        if (depth > MAX_DEPTH) return false;
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
                if (!boundedDepth(entry.getValue(), depth + 1)) return false;
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray())
                if (!boundedDepth(child, depth + 1)) return false;
        }
        return true;
    }

    /**
     * A pos array takes precedence, and separate x, y and z fields are checked only for blocks; an
     * item without pos has no position check.
     */
    private static void validatePosition(JsonObject object, boolean block) {
        if (object.has("pos")) {
            if (!object.get("pos").isJsonArray()) throw invalid("Invalid shared block position.");
            validateCoordinates(object.getAsJsonArray("pos"));
            return;
        }
        if (block)
            for (String key : new String[]{"x", "y", "z"})
                if (object.has(key)) validateCoordinate(object.get(key));
    }

    private static void validateCoordinates(JsonArray array) {
        if (array.size() != 3) throw invalid("Shared block positions need three integer coordinates.");
        for (JsonElement coordinate : array) validateCoordinate(coordinate);
    }

    /**
     * intValueExact rejects both fractions and values outside int range, so 1.5 and 2147483648
     * fail while 3.0 passes. The non-number case throws ArithmeticException only to reach the same
     * catch and message.
     */
    private static void validateCoordinate(JsonElement coordinate) {
        try {
            if (!coordinate.isJsonPrimitive() || !coordinate.getAsJsonPrimitive().isNumber())
                throw new ArithmeticException();
            coordinate.getAsBigDecimal().intValueExact();
        } catch (RuntimeException saved) {
            throw invalid("Shared block coordinates must be finite 32-bit integers.");
        }
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }
}
