/*
 * Turns drags on the fill and outline opacity header bars, and text typed into the two percent
 * fields, into a 0–100 value for block-display waypoints on the list screen. It then stores that
 * value on the bulk selection, on the selected waypoint, or on the create-draft defaults. All
 * state lives on the WaypointListScreen passed in: the header rectangles recorded by the render
 * pass, the two EditBox fields, the suppress flag and the per-row last-save timestamps. A percent
 * equal to the global config value is stored as "no override" (cleared, or -1 in draft defaults).
 * The header getters read back the same precedence, so bars and fields show the effective value.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.util.Mth;

final class WaypointListBlockOpacityController {
    private WaypointListBlockOpacityController() {
    }

    /**
     * Called by the render pass when the block rows are not drawn, so fields placed in an earlier
     * frame are neither shown nor clickable.
     */
    static void hideInlineOpacityFields(WaypointListScreen screen) {
        if (screen.fillOpacityPercentField != null) {
            screen.fillOpacityPercentField.visible = false;
            screen.fillOpacityPercentField.active = false;
        }
        if (screen.outlineOpacityPercentField != null) {
            screen.outlineOpacityPercentField.visible = false;
            screen.outlineOpacityPercentField.active = false;
        }
    }

    /**
     * Removes focus from the percent fields when a click lands outside both of them. Each field is
     * then rewritten with the stored percent, so partly typed or unparsable text is replaced. It
     * returns early when neither field is focused, or when the click hits a visible field, so
     * clicking into the other field keeps normal focus handling.
     */
    static void unfocusOpacityFieldsIfClickAway(WaypointListScreen screen, double mouseX, double mouseY) {
        boolean fillFocused = screen.fillOpacityPercentField != null && screen.fillOpacityPercentField.isFocused();
        boolean outlineFocused = screen.outlineOpacityPercentField != null && screen.outlineOpacityPercentField.isFocused();
        if (!fillFocused && !outlineFocused) {
            return;
        }

        // Only a visible field counts as a hit target, so a hidden field left at an old position
        // cannot stop the unfocus.
        boolean overFill = screen.fillOpacityPercentField != null
                && screen.fillOpacityPercentField.visible
                && WaypointListRules.isMouseOverRect(mouseX, mouseY,
                screen.fillOpacityPercentField.getX(),
                screen.fillOpacityPercentField.getY(),
                screen.fillOpacityPercentField.getWidth(),
                screen.fillOpacityPercentField.getHeight());
        boolean overOutline = screen.outlineOpacityPercentField != null
                && screen.outlineOpacityPercentField.visible
                && WaypointListRules.isMouseOverRect(mouseX, mouseY,
                screen.outlineOpacityPercentField.getX(),
                screen.outlineOpacityPercentField.getY(),
                screen.outlineOpacityPercentField.getWidth(),
                screen.outlineOpacityPercentField.getHeight());
        if (overFill || overOutline) {
            return;
        }

        // Focus must be dropped before syncing, because syncOpacityPercentField skips focused
        // fields and would otherwise leave the typed text in place.
        if (screen.fillOpacityPercentField != null) {
            screen.fillOpacityPercentField.setFocused(false);
            syncOpacityPercentField(screen, screen.fillOpacityPercentField, getFillOpacityHeaderPercent(screen));
        }
        if (screen.outlineOpacityPercentField != null) {
            screen.outlineOpacityPercentField.setFocused(false);
            syncOpacityPercentField(screen, screen.outlineOpacityPercentField, getOutlineOpacityHeaderPercent(screen));
        }
        // The screen's own focus pointer is cleared as well if it still refers to one of the
        // fields, so key input stops going there.
        if (screen.getFocused() == screen.fillOpacityPercentField || screen.getFocused() == screen.outlineOpacityPercentField) {
            screen.setFocused(null);
        }
    }

    /**
     * Skips a focused field so the user's typing is never overwritten, and skips when the text
     * already matches. The suppress flag is raised around setValue; while it is set,
     * applyOpacityPercentField ignores input, so this programmatic update is not written back as
     * an edit.
     */
    static void syncOpacityPercentField(WaypointListScreen screen, EditBox field, int pct) {
        if (field == null || field.isFocused()) {
            return;
        }
        // Clamping keeps the shown text in range, e.g. 130 shows "100" and -5 shows "0".
        String value = Integer.toString(Mth.clamp(pct, 0, 100));
        if (value.equals(field.getValue())) {
            return;
        }
        screen.suppressOpacityFieldUpdate = true;
        field.setValue(value);
        screen.suppressOpacityFieldUpdate = false;
    }

    /**
     * Parses percent-field text and applies it with forceSave true. Surrounding spaces and one
     * trailing "%" are accepted, so " 45% " gives 45, and "250" clamps to 100. Blank or
     * non-numeric text returns without change, so a half-cleared field keeps the stored opacity.
     */
    static void applyOpacityPercentField(WaypointListScreen screen, boolean outline, String raw) {
        if (screen.suppressOpacityFieldUpdate || raw == null) {
            return;
        }
        String trimmed = raw.trim();
        if (trimmed.endsWith("%")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.isBlank()) {
            return;
        }
        try {
            int pct = Mth.clamp(Integer.parseInt(trimmed), 0, 100);
            if (outline) {
                setOutlineOpacityHeaderPercent(screen, pct, true);
            } else {
                setFillOpacityHeaderPercent(screen, pct, true);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Hit test against the outline header rectangle recorded by the last render; edges are
     * inclusive. A zero width or height, which render sets when the rows are hidden, means no hit.
     */
    static boolean isMouseOverOutlineOpacityHeader(WaypointListScreen screen, double mouseX, double mouseY) {
        if (screen.outlineOpacityHeaderW <= 0 || screen.outlineOpacityHeaderH <= 0) {
            return false;
        }
        return mouseX >= screen.outlineOpacityHeaderX
                && mouseX <= screen.outlineOpacityHeaderX + screen.outlineOpacityHeaderW
                && mouseY >= screen.outlineOpacityHeaderY
                && mouseY <= screen.outlineOpacityHeaderY + screen.outlineOpacityHeaderH;
    }

    /**
     * Same inclusive hit test for the fill header; a zero size from the render pass also means no
     * hit.
     */
    static boolean isMouseOverFillOpacityHeader(WaypointListScreen screen, double mouseX, double mouseY) {
        if (screen.fillOpacityHeaderW <= 0 || screen.fillOpacityHeaderH <= 0) {
            return false;
        }
        return mouseX >= screen.fillOpacityHeaderX
                && mouseX <= screen.fillOpacityHeaderX + screen.fillOpacityHeaderW
                && mouseY >= screen.fillOpacityHeaderY
                && mouseY <= screen.fillOpacityHeaderY + screen.fillOpacityHeaderH;
    }

    /**
     * Maps the drag position on the fill header to a percent. A bar wider than tall is horizontal,
     * and t is the fraction across it, taken from screen.opacityDragMouseX rather than a
     * parameter. For example, headerX 100, width 80 and drag x 160 give t 0.75, so 75. Otherwise
     * the bar is vertical with its top at 100%. Math.max(1.0, …) keeps a zero-sized side from
     * dividing by zero.
     */
    static void updateFillOpacityFromHeader(WaypointListScreen screen, double mouseY, boolean forceSave) {
        if (screen.fillOpacityHeaderH <= 0) {
            return;
        }
        double t;
        if (screen.fillOpacityHeaderW > screen.fillOpacityHeaderH) {
            t = (screen.opacityDragMouseX - screen.fillOpacityHeaderX) / Math.max(1.0, (double) screen.fillOpacityHeaderW);
        } else {
            t = 1.0 - ((mouseY - screen.fillOpacityHeaderY) / Math.max(1.0, (double) screen.fillOpacityHeaderH));
        }
        int pct = Mth.clamp((int) Math.round(t * 100.0), 0, 100);
        int global = WaypointsClient.getConfig().fillOpacityPercent;
        // With Shift held, values within 6 points of the global percent snap to it. For global 40,
        // a pct of 45 becomes 40 while 47 stays. The setter then clears the override.
        if (UiInputUtil.isShiftDown() && Math.abs(pct - global) <= 6) {
            pct = global;
        }
        setFillOpacityHeaderPercent(screen, pct, forceSave);
    }

    /**
     * Same mapping as the fill header, but it snaps to the global outline percent.
     */
    static void updateOutlineOpacityFromHeader(WaypointListScreen screen, double mouseY, boolean forceSave) {
        if (screen.outlineOpacityHeaderH <= 0) {
            return;
        }
        double t;
        if (screen.outlineOpacityHeaderW > screen.outlineOpacityHeaderH) {
            t = (screen.opacityDragMouseX - screen.outlineOpacityHeaderX) / Math.max(1.0, (double) screen.outlineOpacityHeaderW);
        } else {
            t = 1.0 - ((mouseY - screen.outlineOpacityHeaderY) / Math.max(1.0, (double) screen.outlineOpacityHeaderH));
        }
        int pct = Mth.clamp((int) Math.round(t * 100.0), 0, 100);
        int global = WaypointsClient.getConfig().outlineOpacityPercent;
        if (UiInputUtil.isShiftDown() && Math.abs(pct - global) <= 6) {
            pct = global;
        }
        setOutlineOpacityHeaderPercent(screen, pct, forceSave);
    }

    /**
     * Gates input on the opacity rows. It returns false for a locked edit or for a display mode
     * without blocks. In a bulk edit, the selection must support blocks. Otherwise only GROUP and
     * FOLDER are excluded, and no selection (create mode) is treated as NORMAL, so it is enabled.
     */
    static boolean blockOpacityControlsEnabled(WaypointListScreen screen) {
        if (screen.isCurrentEditLocked()) {
            return false;
        }
        Waypoint.DisplayMode dm = screen.getCurrentEditDisplayMode();
        if (!dm.includesBlock()) {
            return false;
        }
        EditCollection bulkCollection = screen.currentBulkEditCollection();
        if (bulkCollection != null) {
            return screen.bulkSelectionSupportsBlocks();
        }
        Waypoint.Type type = screen.selected != null ? screen.selected.getType() : Waypoint.Type.NORMAL;
        return type != Waypoint.Type.GROUP && type != Waypoint.Type.FOLDER;
    }

    /**
     * Effective fill percent: the edit anchor's override if it has one, else global. With no
     * anchor, the draft defaults' value is used when ≥ 0; -1 there means "use global".
     */
    static int getFillOpacityHeaderPercent(WaypointListScreen screen) {
        int global = WaypointsClient.getConfig().fillOpacityPercent;
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor != null) {
            return anchor.hasFillOpacityPercentOverride() ? anchor.getFillOpacityPercentOverride() : global;
        }
        ModConfig.TypeDefaults d = screen.createDraftDefaults();
        return (d != null && d.fillOpacityPercent >= 0) ? d.fillOpacityPercent : global;
    }

    /**
     * Effective outline percent with the same anchor, then draft, then global precedence as the
     * fill getter.
     */
    static int getOutlineOpacityHeaderPercent(WaypointListScreen screen) {
        int global = WaypointsClient.getConfig().outlineOpacityPercent;
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor != null) {
            return anchor.hasOutlineOpacityPercentOverride() ? anchor.getOutlineOpacityPercentOverride() : global;
        }
        ModConfig.TypeDefaults d = screen.createDraftDefaults();
        return (d != null && d.outlineOpacityPercent >= 0) ? d.outlineOpacityPercent : global;
    }

    /**
     * Stores a fill percent on every non-null waypoint of the bulk selection, or on the selected
     * waypoint, or else on the draft defaults. The draft branch has no undo and no save. Undo
     * state is pushed under "fill-opacity" before any waypoint is changed. Saves are throttled for
     * drags: one happens only when forceSave is set or more than 250 ms have passed since the last
     * fill save. For example, a save at 0 ms, a call at 200 ms skipped, and a save at 300 ms.
     */
    static void setFillOpacityHeaderPercent(WaypointListScreen screen, int value, boolean forceSave) {
        int global = WaypointsClient.getConfig().fillOpacityPercent;
        int pct = Mth.clamp(value, 0, 100);
        long now = System.currentTimeMillis();

        if (screen.isBulkEditActive()) {
            // A locked bulk edit changes nothing and only refreshes the action buttons.
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }
            screen.pushUndoStateForEditIfNeeded("fill-opacity");
            for (Waypoint w : screen.currentBulkEditSelection()) {
                if (w == null) {
                    continue;
                }
                if (pct == global) {
                    w.clearFillOpacityPercentOverride();
                } else {
                    w.setFillOpacityPercentOverride(pct);
                }
            }
            if (forceSave || (now - screen.lastFillOpacitySaveAtMs) > 250L) {
                screen.lastFillOpacitySaveAtMs = now;
                WaypointsClient.saveWaypoints();
            }
        } else if (screen.selected != null) {
            screen.pushUndoStateForEditIfNeeded("fill-opacity");
            if (pct == global) {
                screen.selected.clearFillOpacityPercentOverride();
            } else {
                screen.selected.setFillOpacityPercentOverride(pct);
            }
            if (forceSave || (now - screen.lastFillOpacitySaveAtMs) > 250L) {
                screen.lastFillOpacitySaveAtMs = now;
                WaypointsClient.saveWaypoints();
            }
        } else {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.fillOpacityPercent = (pct == global) ? -1 : pct;
            }
        }
    }

    /**
     * Mirrors the fill setter for outline, with its own undo key and timestamp, so fill and
     * outline saves are throttled independently.
     */
    static void setOutlineOpacityHeaderPercent(WaypointListScreen screen, int value, boolean forceSave) {
        int global = WaypointsClient.getConfig().outlineOpacityPercent;
        int pct = Mth.clamp(value, 0, 100);
        long now = System.currentTimeMillis();

        if (screen.isBulkEditActive()) {
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }
            screen.pushUndoStateForEditIfNeeded("outline-opacity");
            for (Waypoint w : screen.currentBulkEditSelection()) {
                if (w == null) {
                    continue;
                }
                if (pct == global) {
                    w.clearOutlineOpacityPercentOverride();
                } else {
                    w.setOutlineOpacityPercentOverride(pct);
                }
            }
            if (forceSave || (now - screen.lastOutlineOpacitySaveAtMs) > 250L) {
                screen.lastOutlineOpacitySaveAtMs = now;
                WaypointsClient.saveWaypoints();
            }
        } else if (screen.selected != null) {
            screen.pushUndoStateForEditIfNeeded("outline-opacity");
            if (pct == global) {
                screen.selected.clearOutlineOpacityPercentOverride();
            } else {
                screen.selected.setOutlineOpacityPercentOverride(pct);
            }
            if (forceSave || (now - screen.lastOutlineOpacitySaveAtMs) > 250L) {
                screen.lastOutlineOpacitySaveAtMs = now;
                WaypointsClient.saveWaypoints();
            }
        } else {
            ModConfig.TypeDefaults d = screen.createDraftDefaults();
            if (d != null) {
                d.outlineOpacityPercent = (pct == global) ? -1 : pct;
            }
        }
    }
}
