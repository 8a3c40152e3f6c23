/*
 * Validates, reads, draws, filters and pastes the values of the waypoint list screen's three
 * coordinate edit boxes. Y may hold a "~" offset, parsed by parseDynamicYOffset, while X and Z
 * take only integers; empty fields can fall back to create-hint text. readPos runs
 * hasValidCoordinates before parsing and also catches NumberFormatException, so bad input yields
 * null rather than an exception. Pasting reads the clipboard, splits it into one to three parts
 * placed by which field has focus, and writes them with the screen's suppressFieldUpdates flag
 * raised, then calls onCoordsChanged and updateActionButtons once.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

final class WaypointListCoordinateFields {

    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private WaypointListCoordinateFields() {
    }

    /**
     * True if X and Z parse as integers and Y parses as an integer or a ~ offset.
     * When {@code fallbackFromCreateHints} is true, empty fields use the create hint text.
     */
    static boolean hasValidCoordinates(EditBox xField, EditBox yField, EditBox zField,
                                       boolean fallbackFromCreateHints,
                                       String createHintX, String createHintY, String createHintZ) {
        try {
            // With hints off an empty string is passed, so an empty field stays blank and fails
            // the check below; otherwise valueOrHint returns the trimmed field text or the hint.
            String xString = valueOrHint(xField, fallbackFromCreateHints ? createHintX : "");
            String yString = valueOrHint(yField, fallbackFromCreateHints ? createHintY : "");
            String zString = valueOrHint(zField, fallbackFromCreateHints ? createHintZ : "");

            if (xString.isBlank() || yString.isBlank() || zString.isBlank()) {
                return false;
            }

            // Parse results are discarded; the calls only test that the text fits in an int, so a
            // value such as 3000000000 makes the method return false.
            Integer.parseInt(xString);
            if (isDynamicYValue(yString)) {
                parseDynamicYOffset(yString);
                // With hint fallback on, a "~" Y is rejected unless a Y hint exists, even if a
                // caller of readPos would pass dynamicYFallback.
                if (fallbackFromCreateHints && (createHintY == null || createHintY.isBlank())) {
                    return false;
                }
            } else {
                Integer.parseInt(yString);
            }
            Integer.parseInt(zString);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads block coordinates. When {@code fallbackFromCreateHints} is true, empty fields
     * use the create hint text. Y may be a literal integer or a ~ offset, which resolves to
     * {@code dynamicYFallback} or the Y hint.
     */
    static BlockPos readPos(EditBox xField, EditBox yField, EditBox zField,
                            boolean fallbackFromCreateHints,
                            String createHintX, String createHintY, String createHintZ) {
        // Passing null for dynamicYFallback means a "~" Y resolves only from the Y hint; with
        // hints off or no hint, dynamicYOrHintY throws and the result is null.
        return readPos(xField, yField, zField, fallbackFromCreateHints, createHintX, createHintY, createHintZ, null);
    }

    static BlockPos readPos(EditBox xField, EditBox yField, EditBox zField,
                            boolean fallbackFromCreateHints,
                            String createHintX, String createHintY, String createHintZ,
                            Integer dynamicYFallback) {
        if (!hasValidCoordinates(
                xField, yField, zField,
                fallbackFromCreateHints, createHintX, createHintY, createHintZ
        )) {
            return null;
        }
        try {
            int x = Integer.parseInt(valueOrHint(xField, fallbackFromCreateHints ? createHintX : ""));
            String yString = valueOrHint(yField, fallbackFromCreateHints ? createHintY : "");
            // The offset is not added here: Y "~3" with dynamicYFallback 64 gives y = 64, and with
            // no fallback but Y hint "70" gives y = 70.
            int y = isDynamicYValue(yString)
                    ? dynamicYOrHintY(dynamicYFallback, fallbackFromCreateHints ? createHintY : "")
                    : Integer.parseInt(yString);
            int z = Integer.parseInt(valueOrHint(zField, fallbackFromCreateHints ? createHintZ : ""));
            return new BlockPos(x, y, z);
        } catch (NumberFormatException e) {
            // Reached when dynamicYOrHintY has neither a fallback nor a hint, or its hint is not
            // an integer.
            return null;
        }
    }

    /**
     * Draws placeholder text only while the field is empty or blank, so typed text is never
     * overdrawn.
     */
    static void renderCenteredHint(GuiGraphics guiGraphics, Font font, EditBox field, String text, int color) {
        if (guiGraphics == null || font == null || field == null || text == null || text.isBlank()) {
            return;
        }
        String value = field.getValue();
        if (value != null && !value.isBlank()) {
            return;
        }

        // Bordered boxes inset their text by 4 pixels; unbordered boxes start at the field's own
        // X.
        int textX = field.getX() + (CompatEditBox.isBordered(field) ? 4 : 0);
        int textWidth = field.getInnerWidth();
        // Centers within the inner width, e.g. inner width 60 and text width 20 gives an offset of
        // 20; text wider than the box is clamped to offset 0.
        int x = textX + Math.max(0, (textWidth - font.width(text)) / 2);
        // Centers an 8-pixel line vertically in bordered boxes, e.g. height 20 puts text 6 pixels
        // below the top.
        int y = CompatEditBox.isBordered(field) ? field.getY() + (field.getHeight() - 8) / 2 : field.getY();
        guiGraphics.drawString(font, Component.literal(text), x, y, color, false);
    }

    static void renderCreateHints(GuiGraphics guiGraphics, Font font,
                                  boolean hasSelectedWaypoint, boolean coordinateHintsActive,
                                  EditBox xField, EditBox yField, EditBox zField,
                                  String createHintX, String createHintY, String createHintZ,
                                  int color) {
        // Hints are drawn only while creating, meaning no waypoint is selected and the caller
        // marks hints active.
        if (guiGraphics == null || font == null || hasSelectedWaypoint || !coordinateHintsActive) {
            return;
        }
        // Only the X field's visibility is checked; it gates all three hints.
        if (xField == null || yField == null || zField == null || !xField.visible) {
            return;
        }

        renderCenteredHint(guiGraphics, font, xField, createHintX, color);
        renderCenteredHint(guiGraphics, font, yField, createHintY, color);
        renderCenteredHint(guiGraphics, font, zField, createHintZ, color);
    }

    /**
     * Clears each field's inline suggestion and returns the inactive Hints value, the same as
     * hintsFor(null).
     */
    static Hints clearHints(EditBox xField, EditBox yField, EditBox zField) {
        if (xField != null) {
            xField.setSuggestion("");
        }
        if (yField != null) {
            yField.setSuggestion("");
        }
        if (zField != null) {
            zField.setSuggestion("");
        }
        return new Hints(false, null, null, null);
    }

    /**
     * Turns a position into decimal strings, e.g. (12, 64, -30) gives "12", "64", "-30"; null
     * yields inactive hints.
     */
    static Hints hintsFor(BlockPos pos) {
        if (pos == null) {
            return new Hints(false, null, null, null);
        }
        return new Hints(
                true,
                Integer.toString(pos.getX()),
                Integer.toString(pos.getY()),
                Integer.toString(pos.getZ())
        );
    }

    /**
     * A per-character filter, not a number check: "" and "1-2" both return true.
     */
    static boolean isCoordinateFieldValue(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isCoordinateFieldCharacter(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean isCoordinateFieldCharacter(int codepoint) {
        return codepoint == '-' || (codepoint >= '0' && codepoint <= '9');
    }

    /**
     * "~", "+" and "." are allowed only in the focused Y field, so X and Z take only digits and
     * minus signs.
     */
    static boolean isAllowedFocusedCoordinateFieldCharacter(WaypointListScreen screen, int codepoint) {
        if (isCoordinateFieldCharacter(codepoint)) {
            return true;
        }
        return (codepoint == '~' || codepoint == '+' || codepoint == '.')
                && focusedCoordinateField(screen) == screen.yField;
    }

    /**
     * Accepts plain integer characters or a "~" offset, including one still being typed.
     */
    static boolean isYCoordinateFieldValue(String text) {
        return isCoordinateFieldValue(text) || isDynamicYInputValue(text);
    }

    static boolean isDynamicYValue(EditBox yField) {
        return yField != null && isDynamicYValue(yField.getValue());
    }

    static boolean isDynamicYValue(String yValue) {
        return parseDynamicYOffset(yValue) != null;
    }

    /**
     * Returns 0.0 both for a bare "~" and for a field that holds no offset or is null.
     */
    static double dynamicYOffset(EditBox yField) {
        Double offset = yField != null ? parseDynamicYOffset(yField.getValue()) : null;
        return offset != null ? offset : 0.0;
    }

    /**
     * Formats an offset back into field text: 2.0 gives "~2", 2.5 gives "~2.5", and NaN,
     * infinities or values within 1e-7 of zero give "~".
     */
    static String formatDynamicYValue(double offset) {
        if (!Double.isFinite(offset) || Math.abs(offset) < 0.0000001) {
            return "~";
        }
        // Whole numbers within int range print without a decimal part via Math.round.
        if (Math.rint(offset) == offset && offset >= Integer.MIN_VALUE && offset <= Integer.MAX_VALUE) {
            return "~" + Long.toString(Math.round(offset));
        }
        String text = Double.toString(offset);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return "~" + text;
    }

    static boolean focusedCoordinateFieldExists(WaypointListScreen screen) {
        return focusedCoordinateField(screen) != null;
    }

    /**
     * Replaces the Y field's content with a bare "~", puts the cursor at the end and collapses the
     * selection; it does nothing unless Y is focused, visible and active.
     */
    static boolean setFocusedYFieldDynamic(WaypointListScreen screen) {
        EditBox focused = focusedCoordinateField(screen);
        if (focused != screen.yField || !focused.visible || !focused.active) {
            return false;
        }
        focused.setValue("~");
        focused.setCursorPosition(focused.getValue().length());
        focused.setHighlightPos(focused.getCursorPosition());
        return true;
    }

    /**
     * Focus moves X to Y to Z; from Z, or when the next field is hidden or inactive, it returns
     * false and focus stays.
     */
    static boolean focusNextCoordinateField(WaypointListScreen screen) {
        EditBox focused = focusedCoordinateField(screen);
        EditBox next = focused == screen.xField
                ? screen.yField
                : focused == screen.yField ? screen.zField : null;
        if (focused == null || next == null || !next.visible || !next.active) {
            return false;
        }
        // The old box is unfocused first, then the screen and the new box are told, so only one
        // coordinate box reports focus.
        focused.setFocused(false);
        screen.setFocused(next);
        next.setFocused(true);
        // The cursor goes to the end with no selection, so typing appends rather than replacing.
        next.setCursorPosition(next.getValue().length());
        next.setHighlightPos(next.getCursorPosition());
        return true;
    }

    /**
     * Returns true whenever a coordinate field has focus, even when the paste fails and only a
     * toast is shown; false means no coordinate field was focused.
     */
    static boolean tryPasteIntoFocusedCoordinateField(WaypointListScreen screen) {
        EditBox focused = focusedCoordinateField(screen);
        if (focused == null) {
            return false;
        }

        String pasted;
        try {
            // Without a client the text is empty, which parseCoordinateFieldPaste rejects, so the
            // format toast appears.
            pasted = screen.minecraftClient() != null ? screen.minecraftClient().keyboardHandler.getClipboard() : "";
        } catch (Exception e) {
            screen.showStatusToast("Clipboard read failed.");
            return true;
        }

        CoordinateFieldPaste values = parseCoordinateFieldPaste(screen, pasted, focused);
        if (values == null) {
            screen.showStatusToast("Use only numbers, minus signs, and spaces.");
            return true;
        }

        applyCoordinateFieldPaste(screen, values);
        return true;
    }

    /**
     * A null field gives "", a blank value gives the hint or "", and any other value is trimmed.
     */
    private static String valueOrHint(EditBox field, String hint) {
        if (field == null) {
            return "";
        }

        String value = field.getValue();
        if (value == null || value.isBlank()) {
            return hint == null || hint.isBlank() ? "" : hint;
        }

        return value.trim();
    }

    /**
     * Throwing NumberFormatException lets readPos's catch turn a missing fallback into a null
     * result.
     */
    private static int dynamicYOrHintY(Integer dynamicYFallback, String hint) {
        if (dynamicYFallback != null) {
            return dynamicYFallback;
        }
        if (hint != null && !hint.isBlank()) {
            return Integer.parseInt(hint.trim());
        }
        throw new NumberFormatException("Missing dynamic Y fallback");
    }

    /**
     * Checks X, then Y, then Z; a hidden field counts as unfocused.
     */
    private static EditBox focusedCoordinateField(WaypointListScreen screen) {
        if (screen.xField != null && screen.xField.visible && screen.xField.isFocused()) {
            return screen.xField;
        }
        if (screen.yField != null && screen.yField.visible && screen.yField.isFocused()) {
            return screen.yField;
        }
        if (screen.zField != null && screen.zField.visible && screen.zField.isFocused()) {
            return screen.zField;
        }
        return null;
    }

    /**
     * Allows only spaces, digits and "-", "+", ".", "~"; tabs and commas fail, so "1,2,3" is
     * rejected.
     */
    private static boolean isCoordinatePasteText(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '-' && c != '+' && c != '.' && c != '~' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    private static CoordinateFieldPaste parseCoordinateFieldPaste(WaypointListScreen screen, String pasted, EditBox focused) {
        if (pasted == null || !isCoordinatePasteText(pasted)) {
            return null;
        }

        String trimmed = pasted.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        // Runs of spaces separate parts after trimming, so "1   2" gives two parts.
        String[] parts = trimmed.split(" +");
        if (parts.length < 1 || parts.length > 3) {
            return null;
        }

        try {
            // A single value goes into the focused field; only Y accepts a "~" offset.
            if (parts.length == 1) {
                String value = focused == screen.yField
                        ? parseYPart(parts[0])
                        : parseIntPart(parts[0]);
                if (focused == screen.xField) {
                    return new CoordinateFieldPaste(value, null, null);
                }
                if (focused == screen.yField) {
                    return new CoordinateFieldPaste(null, value, null);
                }
                if (focused == screen.zField) {
                    return new CoordinateFieldPaste(null, null, value);
                }
                return null;
            }

            // Two values fill the focused field and Z: X focus fills X and Z and skips Y, Y focus
            // fills Y and Z, and Z focus rejects the paste.
            if (parts.length == 2) {
                if (focused == screen.xField) {
                    return new CoordinateFieldPaste(parseIntPart(parts[0]), null, parseIntPart(parts[1]));
                }
                if (focused == screen.yField) {
                    return new CoordinateFieldPaste(null, parseYPart(parts[0]), parseIntPart(parts[1]));
                }
                return null;
            }

            // Three values fill all fields whatever has focus, e.g. "100 ~2.5 -40" gives "100",
            // "~2.5" and "-40".
            return new CoordinateFieldPaste(parseIntPart(parts[0]), parseYPart(parts[1]), parseIntPart(parts[2]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Normalises through int, so "+007" becomes "7"; out-of-range or decimal values throw and end
     * the paste.
     */
    private static String parseIntPart(String value) {
        return Integer.toString(Integer.parseInt(value));
    }

    /**
     * Offsets are reformatted, so "~2.0" becomes "~2"; anything else must be an integer.
     */
    private static String parseYPart(String value) {
        Double dynamicY = parseDynamicYOffset(value);
        return dynamicY != null ? formatDynamicYValue(dynamicY) : Integer.toString(Integer.parseInt(value));
    }

    private static boolean isDynamicYInputValue(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        if (!trimmed.startsWith("~")) {
            return false;
        }

        // Partially typed offsets are accepted while editing
        String offset = trimmed.substring(1);
        // Partially typed offsets are accepted while editing, even though some, such as "~-", fail
        // parseDynamicYOffset.
        if (offset.isEmpty() || offset.equals("-") || offset.equals("+")
                || offset.equals(".") || offset.equals("-.") || offset.equals("+.")) {
            return true;
        }
        // The pattern also admits partial forms such as "~1.", and "~." is caught above.
        return parseDynamicYOffset(trimmed) != null || offset.matches("[+-]?[0-9]*\\.?[0-9]*");
    }

    private static Double parseDynamicYOffset(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (!trimmed.startsWith("~")) {
            return null;
        }

        // Whitespace after "~" is trimmed, so "~ 3" gives 3.0 and a bare "~" gives 0.0.
        String offset = trimmed.substring(1).trim();
        if (offset.isEmpty()) {
            return 0.0;
        }

        try {
            double parsed = Double.parseDouble(offset);
            // "~Infinity" and "~NaN" parse but are rejected as non-finite, returning null.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static void applyCoordinateFieldPaste(WaypointListScreen screen, CoordinateFieldPaste values) {
        // The flag lets the screen skip per-field update handling while up to three values are
        // written; the change handlers then run once after it is cleared.
        screen.suppressFieldUpdates = true;
        if (values.x() != null && screen.xField != null) {
            screen.xField.setValue(values.x());
        }
        if (values.y() != null && screen.yField != null) {
            screen.yField.setValue(values.y());
        }
        if (values.z() != null && screen.zField != null) {
            screen.zField.setValue(values.z());
        }
        screen.suppressFieldUpdates = false;

        screen.onCoordsChanged();
        screen.updateActionButtons();
    }

    /**
     * An inactive value carries null strings and means no create hints are shown.
     */
    record Hints(boolean active, String x, String y, String z) {
    }

    /**
     * A null component leaves that field's current text unchanged.
     */
    private record CoordinateFieldPaste(String x, String y, String z) {
    }
}
