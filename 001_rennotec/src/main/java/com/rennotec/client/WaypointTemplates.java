/*
 * Keeps waypoint templates (a name, an anchor position and facing, group settings and a member
 * list) in one static list that is both the store and the lock, and mirrors that list to disk
 * through WaypointTemplatesStorage. load replaces the list with what storage returns, and the
 * methods that add, delete, rename, regroup or reorder entries change it under the lock and then
 * call save. Templates are found by name without regard to case, and new or renamed names are made
 * unique by appending " (n)". rotateOffset and rotationDeltaQuarterTurns supply the quarter-turn
 * math for turning stored offsets from one facing to another. uniqueGroupNameForApply picks a
 * group name that is free in a WaypointManager.
 */
package com.rennotec.client;

import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelGlobals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * In-memory waypoint templates (group + members), persisted via {@link WaypointTemplatesStorage}.
 */
public final class WaypointTemplates {

    private WaypointTemplates() {}

    /**
     * Declared in clockwise order from north, so the ordinals are NORTH 0, EAST 1, SOUTH 2, WEST
     * 3; rotationDeltaQuarterTurns depends on that order.
     */
    public enum Facing {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        /**
         * A missing client, player or direction falls back to NORTH, and so does any direction
         * outside the four horizontal ones.
         */
        public static Facing fromPlayer(Minecraft mc) {
            if (mc == null || mc.player == null) return NORTH;
            Direction d = mc.player.getDirection();
            if (d == null) return NORTH;
            return switch (d) {
                case NORTH -> NORTH;
                case EAST -> EAST;
                case SOUTH -> SOUTH;
                case WEST -> WEST;
                default -> NORTH;
            };
        }
    }

    /**
     * Plain mutable holder that Gson fills from JSON and writes back by field name, so renaming a
     * field changes the stored format.
     */
    public static final class Template {
        public String name;
        public Anchor anchor; // anchor position + facing
        public Group group;
        public List<Member> members;
    }

    public static final class Anchor {
        public int x, y, z;
        public Facing facing;
    }

    /**
     * One stored member. Most fields mirror waypoint editor state.
     * For CLUMP members, clumpMembers stores the relative-to-anchor member list.
     */
    public static final class Member {
        public int dx, dy, dz;
        public Waypoint.Type type;
        public String name;

        /**
         * For CLUMP members: whether the clump should start open.
         */
        public Boolean clumpOpen;
        /**
         * Left null on non-CLUMP members; normalizeLoadedTemplate does not touch it.
         */
        public List<ClumpMember> clumpMembers; // CLUMP only

        // Appearance
        public int colorRgb;
        public float hueDeg;
        public float saturation;
        public float value;

        public String iconId;

        // Style
        public Waypoint.DisplayMode displayMode;
        public Waypoint.LabelType labelType;
        public Waypoint.IconLabelMode iconLabelMode;
        public boolean locked;
        /**
         * The override fields use boxed types so they can hold null; loading keeps whatever null
         * or value the JSON held.
         */
        public Boolean renderThroughWallsOverride;
        public Integer outlineOpacityPercentOverride;
        public Integer fillOpacityPercentOverride;
        public Float outlineThicknessOverride;
        public Float iconScaleOverride;
        public Boolean showDistanceOverride;
        public Float labelFadeStartBlocksOverride;
        public Float labelFadeEndBlocksOverride;
        public String sourcePresetId;
        public LabelComposition labelComposition;
        public LabelGlobals labelGlobals;
        public boolean pendingBlockIconResolution;

        public BlockModelShape blockModelShape;
    }

    /** Relative clump member definition (stored relative to anchor). */
    public static final class ClumpMember {
        public int dx, dy, dz;
        public String name;
        public int colorRgb;
        public String iconId;
        public BlockModelShape blockModelShape;
    }

    /** Settings for the group waypoint of a template. */
    public static final class Group {
        public int colorRgb;
        public float hueDeg;
        public float saturation;
        public float value;
        public String iconId;
        /** Optional icon used when the group is collapsed. */
        public String collapsedIconId;
        public boolean collapsed;
        public Waypoint.DisplayMode displayMode;
        public Waypoint.LabelType labelType;
        public Waypoint.IconLabelMode iconLabelMode;
        public boolean locked;
        public Boolean renderThroughWallsOverride;
        public Integer outlineOpacityPercentOverride;
        public Integer fillOpacityPercentOverride;
        public Float outlineThicknessOverride;
        public Float iconScaleOverride;
        public Boolean showDistanceOverride;
        public Float labelFadeStartBlocksOverride;
        public Float labelFadeEndBlocksOverride;
        public String sourcePresetId;
        public LabelComposition labelComposition;
        public LabelGlobals labelGlobals;
        public boolean pendingBlockIconResolution;
    }

    /**
     * Both the template list and the monitor guarding it. List order is the order saved to disk
     * and the order moveTemplateToIndex changes. Lookups skip null entries and entries with a null
     * name.
     */
    private static final List<Template> TEMPLATES = new ArrayList<>();

    /**
     * Replaces the list rather than merging into it. Storage already drops entries that fail
     * normalizeLoadedTemplate and returns an empty list when the file is missing or unreadable.
     */
    public static void load() {
        synchronized (TEMPLATES) {
            TEMPLATES.clear();
            TEMPLATES.addAll(WaypointTemplatesStorage.load());
        }
    }

    /** Clears the in-memory list without touching disk. */
    public static void clearNoSave() {
        // A later save would write this empty list over the file.
        synchronized (TEMPLATES) {
            TEMPLATES.clear();
        }
    }

    /**
     * The whole list is written while the lock is held, so no change can land halfway through the
     * write. Most mutators call this while still inside their own synchronized block, which works
     * because Java monitors are reentrant.
     */
    public static void save() {
        synchronized (TEMPLATES) {
            WaypointTemplatesStorage.save(TEMPLATES);
        }
    }

    public static List<Template> all() {
        synchronized (TEMPLATES) {
            // Returns a read-only snapshot copy, so later adds or removes do not show through it.
            // The Template objects inside are the live ones.
            return Collections.unmodifiableList(new ArrayList<>(TEMPLATES));
        }
    }

    /**
     * Returns false to make storage discard the entry, and true after filling in missing parts in
     * place.
     */
    public static boolean normalizeLoadedTemplate(Template t) {
        if (t == null) return false;
        // Only a null or blank name causes rejection; every other gap is repaired below.
        if (t.name == null || t.name.isBlank()) return false;
        if (t.anchor == null) {
            // A new Anchor has a zero position, so a template saved without an anchor is placed
            // relative to 0,0,0 facing north.
            t.anchor = new Anchor();
            t.anchor.facing = Facing.NORTH;
        } else if (t.anchor.facing == null) {
            t.anchor.facing = Facing.NORTH;
        }
        if (t.group == null) {
            t.group = new Group();
            t.group.colorRgb = 0xAAAAAA;
        }
        // List.of() is immutable, so code that later adds members to a repaired template must
        // replace the list rather than append to it.
        if (t.members == null) t.members = List.of();
        // A missing displayMode is derived from labelType, with null read as INITIAL. For example,
        // labelType NONE gives BLOCK_ONLY, while INITIAL or null gives BOTH.
        if (t.group.displayMode == null) {
            Waypoint.LabelType lt = t.group.labelType != null ? t.group.labelType : Waypoint.LabelType.INITIAL;
            t.group.displayMode =
                (lt == Waypoint.LabelType.NONE) ? Waypoint.DisplayMode.BLOCK_ONLY : Waypoint.DisplayMode.BOTH;
        }
        // Null members are skipped but stay in the list, so readers of members must still check
        // for null.
        for (Member m : t.members) {
            if (m == null) continue;
            if (m.displayMode == null) {
                Waypoint.LabelType lt = m.labelType != null ? m.labelType : Waypoint.LabelType.INITIAL;
                m.displayMode =
                    (lt == Waypoint.LabelType.NONE) ? Waypoint.DisplayMode.BLOCK_ONLY : Waypoint.DisplayMode.BOTH;
            }
        }
        return true;
    }

    /**
     * Returns the stored instance itself, not a copy. Changing its fields alters the in-memory
     * template but writes nothing until something calls save.
     */
    public static Template getByName(String name) {
        if (name == null) return null;
        synchronized (TEMPLATES) {
            for (Template t : TEMPLATES) {
                if (t == null) continue;
                if (name.equalsIgnoreCase(t.name)) return t;
            }
        }
        return null;
    }

    /**
     * Trims the name, uses "Template" when it is blank, and makes it unique. The name is written
     * back onto the passed object, and the final name is returned; for example, "Farm" becomes
     * "Farm (2)" when "Farm" already exists.
     */
    public static String addTemplate(Template template) {
        if (template == null) return null;
        String base = template.name != null ? template.name.trim() : "";
        if (base.isEmpty()) base = "Template";
        String unique = uniqueTemplateName(base);
        template.name = unique;
        synchronized (TEMPLATES) {
            TEMPLATES.add(template);
        }
        // Called after the synchronized block, unlike the other mutators; save takes the lock
        // itself.
        save();
        return unique;
    }

    /**
     * Removes every template whose name matches ignoring case, not just the first one, and writes
     * to disk only when something was actually removed.
     */
    public static boolean deleteTemplate(String templateName) {
        if (templateName == null) return false;
        boolean removed = false;
        synchronized (TEMPLATES) {
            removed = TEMPLATES.removeIf(t -> t != null && templateName.equalsIgnoreCase(t.name));
            if (removed) save();
        }
        return removed;
    }

    /**
     * Returns false for null names, a blank new name, or no match. Otherwise it renames the first
     * case-insensitive match and saves.
     */
    public static boolean renameTemplate(String oldName, String newNameRaw) {
        if (oldName == null || newNameRaw == null) return false;
        String nextBase = newNameRaw.trim();
        if (nextBase.isEmpty()) return false;

        synchronized (TEMPLATES) {
            Template t = null;
            for (Template cur : TEMPLATES) {
                if (cur == null) continue;
                if (oldName.equalsIgnoreCase(cur.name)) {
                    t = cur;
                    break;
                }
            }
            if (t == null) return false;

            // Passing oldName as the ignored name lets a template keep its own name or change only
            // its case. For example, "Farm" renamed to "farm" stays "farm" rather than becoming
            // "farm (2)".
            String unique = uniqueTemplateName(nextBase, oldName);
            t.name = unique;
            save();
            return true;
        }
    }

    /**
     * Replaces the first matching template's Group reference with the given object, so the
     * caller's object becomes the stored one.
     */
    public static boolean updateGroupSettings(String templateName, Group group) {
        if (templateName == null || group == null) return false;
        synchronized (TEMPLATES) {
            for (Template t : TEMPLATES) {
                if (t == null) continue;
                if (templateName.equalsIgnoreCase(t.name)) {
                    t.group = group;
                    save();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Removes the template from its index and reinserts it at the target, which shifts the entries
     * in between by one place. Nothing is written when the position does not change.
     */
    public static boolean moveTemplateToIndex(String templateName, int toIdx) {
        if (templateName == null || templateName.isBlank()) return false;
        synchronized (TEMPLATES) {
            int fromIdx = -1;
            for (int i = 0; i < TEMPLATES.size(); i++) {
                Template t = TEMPLATES.get(i);
                if (t == null || t.name == null) continue;
                if (templateName.equalsIgnoreCase(t.name)) {
                    fromIdx = i;
                    break;
                }
            }
            if (fromIdx < 0) return false;
            // The target is clamped to the current range. For example, with [A,B,C] and A moved to
            // 5, the clamp gives 2; removing A leaves [B,C], and adding at 2 gives [B,C,A]. Index
            // size-1 is still valid after the removal because it is then the append position.
            int clamped = Mth.clamp(toIdx, 0, Math.max(0, TEMPLATES.size() - 1));
            if (fromIdx == clamped) return true;

            Template moved = TEMPLATES.remove(fromIdx);
            TEMPLATES.add(clamped, moved);
            save();
            return true;
        }
    }

    /** Rotate an integer offset around Y by quarter turns clockwise (0..3). */
    public static BlockPos rotateOffset(BlockPos offset, int quarterTurnsClockwise) {
        if (offset == null) return BlockPos.ZERO;
        // Reduces any int, including negatives, to 0..3. For example, -1 gives ((-1 % 4) + 4) % 4
        // = 3.
        int q = ((quarterTurnsClockwise % 4) + 4) % 4;
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        // Each quarter turn maps (x, z) to (-z, x), and y is never changed. For example, (1, 0, 0)
        // with one turn becomes (0, 0, 1); with +x as east and +z as south, east turns to south,
        // which is clockwise seen from above.
        return switch (q) {
            case 0 -> new BlockPos(x, y, z);
            case 1 -> new BlockPos(-z, y, x);
            case 2 -> new BlockPos(-x, y, -z);
            case 3 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    /** Clockwise quarter turns needed to go from one {@link Facing} to another (null counts as north). */
    public static int rotationDeltaQuarterTurns(Facing from, Facing to) {
        int f = from != null ? from.ordinal() : Facing.NORTH.ordinal();
        int t = to != null ? to.ordinal() : Facing.NORTH.ordinal();
        // positiveModulo keeps the result in 0..3. For example, from WEST (3) to NORTH (0) gives 0
        // - 3 = -3, which becomes 1, a single clockwise turn.
        return Mth.positiveModulo(t - f, 4);
    }

    private static String uniqueTemplateName(String base) {
        return uniqueTemplateName(base, null);
    }

    /**
     * Returns the trimmed base if it is free, otherwise the first free "base (n)" for n from 2 to
     * 9999, all compared ignoring case. Templates named ignoreExistingName do not count as taken.
     * If every candidate is taken, the current time in milliseconds is used as the suffix.
     */
    private static String uniqueTemplateName(String base, String ignoreExistingName) {
        String baseName = base != null ? base.trim() : "";
        if (baseName.isEmpty()) {
            baseName = "Template";
        }
        synchronized (TEMPLATES) {
            if (!templateNameExistsIgnore(baseName, ignoreExistingName)) {
                return baseName;
            }
            for (int i = 2; i < 10000; i++) {
                String candidate = baseName + " (" + i + ")";
                if (!templateNameExistsIgnore(candidate, ignoreExistingName)) {
                    return candidate;
                }
            }
        }
        return baseName + " (" + System.currentTimeMillis() + ")";
    }

    /** Group name for applying a template, unique among existing group waypoints. */
    public static String uniqueGroupNameForApply(WaypointManager manager, String templateName) {
        String baseName = templateName != null ? templateName.trim() : "";
        if (baseName.isEmpty()) {
            baseName = "Template";
        }
        // With no manager there is nothing to compare against, so the base name is returned
        // unchecked.
        if (manager == null) {
            return baseName;
        }
        if (!groupNameExists(manager, baseName)) {
            return baseName;
        }
        // Candidates are tried in the order "Base", "Base (Copy)", "Base (Copy 2)", "Base (Copy
        // 3)" and so on. This numbering differs from the " (n)" suffixes used for template names.
        String first = baseName + " (Copy)";
        if (!groupNameExists(manager, first)) {
            return first;
        }
        for (int i = 2; i < 10000; i++) {
            String candidate = baseName + " (Copy " + i + ")";
            if (!groupNameExists(manager, candidate)) {
                return candidate;
            }
        }
        return baseName + " (Copy " + System.currentTimeMillis() + ")";
    }

    /**
     * Reads TEMPLATES without locking; its only caller runs it inside a synchronized block.
     */
    private static boolean templateNameExistsIgnore(String candidate, String ignoreExistingName) {
        if (candidate == null) {
            return false;
        }
        for (Template t : TEMPLATES) {
            if (t == null || t.name == null) {
                continue;
            }
            if (ignoreExistingName != null && t.name.equalsIgnoreCase(ignoreExistingName)) {
                continue;
            }
            if (t.name.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only GROUP waypoints count as taken names. Names are compared after trimming and ignoring
     * case, so " Base " clashes with "base".
     */
    private static boolean groupNameExists(WaypointManager manager, String candidate) {
        if (manager == null || candidate == null) {
            return false;
        }
        for (Waypoint wp : manager.getInternal()) {
            if (wp == null || wp.getType() != Waypoint.Type.GROUP) {
                continue;
            }
            if (sameName(wp.getName(), candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameName(String firstName, String secondName) {
        String firstTrimmed = firstName != null ? firstName.trim() : "";
        String secondTrimmed = secondName != null ? secondName.trim() : "";
        return firstTrimmed.equalsIgnoreCase(secondTrimmed);
    }
}
