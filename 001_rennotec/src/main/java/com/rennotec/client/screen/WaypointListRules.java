/*
 * Static helpers for the waypoint list screen. They cover search matching, natural-order sorting
 * of names, fallbacks for missing settings, color brightening, hit-testing and drag thresholds,
 * teleport permission checks and stripping count suffixes from names. Search runs in two stages: a
 * case-insensitive substring test, then a retry on text reduced to letters and digits, so "Base 2"
 * matches the query "base2". Most helpers return a neutral default on null input instead of
 * throwing. isHiddenInList reads shared client state through WaypointsClient.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.label.preset.LabelPreset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Mth;

final class WaypointListRules {
    private WaypointListRules() {
    }

    /**
     * Keeps only letters and digits, lowercased, so "My-Base 2!" becomes "mybase2". Null or blank
     * input gives "", which textMatchesSearchQuery treats as having no normalized query.
     */
    static String normalizeSearchText(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                out.append(Character.toLowerCase(ch));
            }
        }
        return out.toString();
    }

    static String currentSearchQuery(String value) {
        return value == null ? "" : value.trim();
    }

    static boolean searchActive(String value) {
        return !currentSearchQuery(value).isEmpty();
    }

    static boolean isCustomSortOrder(ModConfig cfg) {
        return currentSortOrder(cfg) == ModConfig.WaypointMenuSortOrder.CUSTOM;
    }

    static ModConfig.WaypointMenuSortOrder currentSortOrder(ModConfig cfg) {
        return cfg != null && cfg.waypointMenuSortOrder != null
                ? cfg.waypointMenuSortOrder
                : ModConfig.WaypointMenuSortOrder.PROXIMITY;
    }

    /**
     * A rename can move the entry in alphabetical order, or change whether it matches a non-blank
     * search, so the list must be rebuilt in those two cases only.
     */
    static boolean shouldRefreshAfterNameEdit(ModConfig.WaypointMenuSortOrder sortOrder, String searchValue) {
        return sortOrder == ModConfig.WaypointMenuSortOrder.ALPHABETICAL
                || (searchValue != null && !searchValue.isBlank());
    }

    /**
     * queryLower must already be lowercased and queryNormalized must come from
     * normalizeSearchText. An empty queryLower matches any non-blank text. For example,
     * "Iron-Mine" fails the substring test for "iron mine"; both normalize to "ironmine", so the
     * fallback matches.
     */
    static boolean textMatchesSearchQuery(String text, String queryLower, String queryNormalized) {
        if (text == null || text.isBlank()) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains(queryLower)) {
            return true;
        }
        if (queryNormalized.isEmpty()) {
            return false;
        }
        String normalized = normalizeSearchText(lower);
        return !normalized.isEmpty() && normalized.contains(queryNormalized);
    }

    static boolean waypointMatchesSearchQuery(Waypoint waypoint, String queryLower,
                                              String queryNormalized, String formattedLabel) {
        if (waypoint == null) {
            return false;
        }
        if (textMatchesSearchQuery(waypoint.getName(), queryLower, queryNormalized)) {
            return true;
        }
        if (textMatchesSearchQuery(formattedLabel, queryLower, queryNormalized)) {
            return true;
        }
        // Only NORMAL and CLUMP entries are also searched by coordinates.
        if (waypoint.getType() != Waypoint.Type.NORMAL && waypoint.getType() != Waypoint.Type.CLUMP) {
            return false;
        }
        // The coordinates are built as "x,y,z" with no spaces, and a dynamic Y uses its label in
        // place of the number. Through the normalized fallback, "100 64" becomes "10064", which is
        // found in "100,64,-20" reduced to "1006420".
        String coordText = waypoint.getX() + ","
                + (waypoint.isDynamicY() ? waypoint.getDynamicYLabel() : Integer.toString(waypoint.getY()))
                + "," + waypoint.getZ();
        return textMatchesSearchQuery(coordText, queryLower, queryNormalized);
    }

    /**
     * Natural ordering compares runs of digits by numeric value and other characters
     * case-insensitively, so "wp2" sorts before "wp10". Only the sign of the result is meaningful.
     */
    static int compareNaturalText(String a, String b) {
        String left = a == null ? "" : a;
        String right = b == null ? "" : b;
        int leftLen = left.length();
        int rightLen = right.length();
        int leftPos = 0;
        int rightPos = 0;

        while (leftPos < leftLen && rightPos < rightLen) {
            char leftCh = left.charAt(leftPos);
            char rightCh = right.charAt(rightPos);
            boolean leftDigit = Character.isDigit(leftCh);
            boolean rightDigit = Character.isDigit(rightCh);

            if (leftDigit && rightDigit) {
                int leftStart = leftPos;
                int rightStart = rightPos;
                while (leftPos < leftLen && Character.isDigit(left.charAt(leftPos))) {
                    leftPos++;
                }
                while (rightPos < rightLen && Character.isDigit(right.charAt(rightPos))) {
                    rightPos++;
                }

                int leftNumStart = leftStart;
                int rightNumStart = rightStart;
                // Leading zeros are skipped so that "007" and "7" compare by value.
                while (leftNumStart < leftPos && left.charAt(leftNumStart) == '0') {
                    leftNumStart++;
                }
                while (rightNumStart < rightPos && right.charAt(rightNumStart) == '0') {
                    rightNumStart++;
                }

                int leftSigLen = leftPos - leftNumStart;
                int rightSigLen = rightPos - rightNumStart;
                // When the significant lengths differ, the longer run is the larger number.
                // Comparing lengths avoids parsing, so very long digit runs cannot overflow.
                if (leftSigLen != rightSigLen) {
                    return leftSigLen - rightSigLen;
                }
                // If both runs are all zeros, the run with fewer zeros sorts first: "0" against
                // "000" gives 1 - 3 = -2.
                if (leftSigLen == 0) {
                    int leadingZeroCmp = (leftPos - leftStart) - (rightPos - rightStart);
                    if (leadingZeroCmp != 0) {
                        return leadingZeroCmp;
                    }
                    continue;
                }

                for (int i = 0; i < leftSigLen; i++) {
                    char leftDigitCh = left.charAt(leftNumStart + i);
                    char rightDigitCh = right.charAt(rightNumStart + i);
                    if (leftDigitCh != rightDigitCh) {
                        return leftDigitCh - rightDigitCh;
                    }
                }

                // For equal numeric values, the shorter run sorts first, so "7" comes before "07".
                int leadingZeroCmp = (leftPos - leftStart) - (rightPos - rightStart);
                if (leadingZeroCmp != 0) {
                    return leadingZeroCmp;
                }
                continue;
            }

            int leftCmp = Character.toLowerCase(leftCh);
            int rightCmp = Character.toLowerCase(rightCh);
            if (leftCmp != rightCmp) {
                return leftCmp - rightCmp;
            }
            leftPos++;
            rightPos++;
        }

        // One string is exhausted, and the one with less text left sorts first, so "wp" comes
        // before "wp2".
        return (leftLen - leftPos) - (rightLen - rightPos);
    }

    /**
     * Names are trimmed, and blank names sort before non-blank ones. Equal names fall back to
     * comparing ids, which gives a deterministic order.
     */
    static Comparator<Waypoint> alphabeticalComparator() {
        return (a, b) -> {
            String nameA = a != null ? a.getName() : "";
            String nameB = b != null ? b.getName() : "";
            nameA = nameA != null ? nameA.trim() : "";
            nameB = nameB != null ? nameB.trim() : "";

            boolean emptyA = nameA.isEmpty();
            boolean emptyB = nameB.isEmpty();
            if (emptyA != emptyB) {
                return emptyA ? -1 : 1;
            }

            int cmp = compareNaturalText(nameA, nameB);
            if (cmp != 0) {
                return cmp;
            }

            String idA = a != null ? a.getId() : "";
            String idB = b != null ? b.getId() : "";
            return idA.compareTo(idB);
        };
    }

    /**
     * Lists with fewer than two items are returned as they are. Otherwise a sorted copy is
     * returned and the input list is left in its original order.
     */
    static List<Waypoint> sortAlphabeticalItems(List<Waypoint> items) {
        if (items == null || items.size() < 2) {
            return items;
        }
        List<Waypoint> sorted = new ArrayList<>(items);
        sorted.sort(alphabeticalComparator());
        return sorted;
    }

    static String presetName(LabelPreset preset) {
        return preset == null || preset.name == null || preset.name.isBlank() ? "Preset" : preset.name;
    }

    /**
     * Returns null for a default block icon, so only a custom icon id is passed on.
     */
    static String rememberedBlockIconId(Waypoint waypoint) {
        if (waypoint == null) {
            return null;
        }
        String iconId = waypoint.getIconId();
        return WaypointIcons.isDefaultBlockIcon(iconId) ? null : iconId;
    }

    /**
     * Returns the first character of the trimmed name, uppercased, so " alpha" gives "A". Null or
     * blank names give "W".
     */
    static String initialFor(Waypoint waypoint) {
        String name = waypoint != null ? waypoint.getName() : null;
        if (name == null || name.isBlank()) {
            return "W";
        }
        String trimmed = name.trim();
        return trimmed.isEmpty() ? "W" : trimmed.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    static Waypoint.DisplayMode normalizeDisplayMode(Waypoint.DisplayMode mode) {
        return mode != null ? mode : Waypoint.DisplayMode.BOTH;
    }

    /**
     * Null and NONE both become INITIAL, so the result is never NONE.
     */
    static Waypoint.LabelType normalizeLabelType(Waypoint.LabelType type) {
        return type == null || type == Waypoint.LabelType.NONE ? Waypoint.LabelType.INITIAL : type;
    }

    static Waypoint.DisplayMode displayModeFromBooleans(boolean labelEnabled, boolean blockEnabled) {
        if (labelEnabled && blockEnabled) {
            return Waypoint.DisplayMode.BOTH;
        }
        if (labelEnabled) {
            return Waypoint.DisplayMode.LABEL_ONLY;
        }
        if (blockEnabled) {
            return Waypoint.DisplayMode.BLOCK_ONLY;
        }
        return Waypoint.DisplayMode.HIDDEN;
    }

    static boolean isHiddenInList(Waypoint waypoint) {
        return WaypointsClient.waypointManager.isHiddenIncludingGroup(
                waypoint,
                WaypointsClient.getWaypointMenuNavigationForCurrentContext());
    }

    /**
     * Moves each RGB channel toward 255 by the fraction amount, which is clamped to 0..1, and
     * keeps alpha. For example, channel 0x80 at 0.5 gives 128 + 127 × 0.5 = 191.5, which rounds to
     * 192.
     */
    static int brightenColor(int argb, float amount) {
        amount = Mth.clamp(amount, 0f, 1f);
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;

        r = Math.min(255, Math.round(r + (255 - r) * amount));
        g = Math.min(255, Math.round(g + (255 - g) * amount));
        b = Math.min(255, Math.round(b + (255 - b) * amount));

        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    static boolean isDefaultIconId(String iconId) {
        return WaypointIcons.isDefaultBlockIcon(iconId);
    }

    static Component onOffLabel(String label, boolean enabled) {
        return Component.literal(label + ": ")
                .append(Component.literal(enabled ? "ON" : "OFF")
                        .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /**
     * Edges are inclusive, so a point at x + w counts as inside. A rectangle with zero or negative
     * width or height never matches.
     */
    static boolean isMouseOverRect(double mouseX, double mouseY, int x, int y, int w, int h) {
        return w > 0 && h > 0
                && mouseX >= x && mouseX <= x + w
                && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Excludes the rightmost 28 pixels of the list from starting a drag.
     */
    static boolean isDragStartAllowed(double mouseX, int listLeft, int listWidth) {
        int rightLimit = listLeft + listWidth - 28;
        return mouseX <= rightLimit;
    }

    static boolean shouldArmListDrag(boolean selectionStartsDrag, boolean doubleClick,
                                     boolean overFoldControl, boolean dragStartAllowed) {
        return selectionStartsDrag && !doubleClick && !overFoldControl && dragStartAllowed;
    }

    /**
     * Uses Manhattan distance with coordinates truncated to ints. A move of 2 and 2 totals 4,
     * which exceeds 3 and starts the marquee.
     */
    static boolean shouldStartBlankListMarquee(boolean pending, int startX, int startY, double mouseX, double mouseY) {
        if (!pending) {
            return false;
        }
        int distance = Math.abs((int) mouseX - startX) + Math.abs((int) mouseY - startY);
        return distance > 3;
    }

    static boolean isBlankListClickRelease(boolean pending, int mouseButton) {
        return pending && mouseButton == 0;
    }

    /**
     * Inside a container view, a drop onto empty list space or outside the list goes to the root.
     */
    static boolean shouldMoveUntargetedDropToRoot(boolean containerScope, boolean emptyListSpace, boolean mouseOverList) {
        return containerScope && (emptyListSpace || !mouseOverList);
    }

    /**
     * The boundary sits one indent level to the left, at 14 pixels per level plus 4. With listLeft
     * 10, padding 4 and indent 2, boundaryX is 10 + 4 + 14 + 4 = 32, so mouseX below 32 counts as
     * dragging out.
     */
    static boolean isDragOutOfContainer(double mouseX, int listLeft, int listInnerPadding, int indent, boolean inContainer) {
        if (!inContainer) {
            return false;
        }
        if (indent <= 0) {
            return false;
        }
        int boundaryIndent = Math.max(0, indent - 1);
        int boundaryX = listLeft + listInnerPadding + boundaryIndent * 14 + 4;
        return mouseX < boundaryX;
    }

    /**
     * Requires operator-level access, through game-master blocks or the gamemaster permission, and
     * also creative or spectator mode.
     */
    static boolean canTeleportWithCurrentPlayer(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        PermissionSet perms = player.permissions();
        boolean hasOp = player.canUseGameMasterBlocks()
                || (perms != null && perms.hasPermission(Permissions.COMMANDS_GAMEMASTER));
        return hasOp && (player.isCreative() || player.isSpectator());
    }

    /**
     * Returns a target only when exactly one entry is selected and that entry is teleportable.
     */
    static Waypoint getTeleportContextTarget(List<Waypoint> selection) {
        if (selection == null || selection.isEmpty()) {
            return null;
        }
        if (selection.size() > 1) {
            return null;
        }
        Waypoint only = selection.get(0);
        return isTeleportableInList(only) ? only : null;
    }

    static boolean isTeleportableInList(Waypoint waypoint) {
        if (waypoint == null) {
            return false;
        }
        return waypoint.getType() == Waypoint.Type.NORMAL || waypoint.getType() == Waypoint.Type.CLUMP;
    }

    static boolean isHideableInList(Waypoint waypoint) {
        if (waypoint == null) {
            return false;
        }
        return waypoint.getType() == Waypoint.Type.NORMAL
                || waypoint.getType() == Waypoint.Type.CLUMP
                || waypoint.getType() == Waypoint.Type.GROUP
                || waypoint.getType() == Waypoint.Type.FOLDER;
    }

    /**
     * Removes a trailing "(digits)" suffix, so "Base ( 12 )" becomes "Base". "Base (x)" is
     * unchanged, and so is "(3)", because nothing would remain before it.
     */
    static String stripTrailingCountSuffix(String name) {
        if (name == null) {
            return "";
        }
        String n = name.trim();
        if (!n.endsWith(")")) {
            return n;
        }
        int open = n.lastIndexOf('(');
        if (open < 0) {
            return n;
        }
        String inner = n.substring(open + 1, n.length() - 1).trim();
        if (inner.isEmpty()) {
            return n;
        }
        for (int i = 0; i < inner.length(); i++) {
            if (!Character.isDigit(inner.charAt(i))) {
                return n;
            }
        }
        String before = n.substring(0, open).trim();
        return before.isEmpty() ? n : before;
    }
}
