/*
 * Stateless helpers that animate the folding and unfolding of folder and group rows in a waypoint
 * list. Every method works on maps and sets that the caller owns. Progress runs from 0, fully
 * folded, to 1, fully open. animProgress holds values still in flight, animTargets holds each id's
 * direction, and foldedIds and closingIds hold the settled and pending folded state. startOpening
 * and startClosing set targets through a setter, then updateAnimations moves each target forward
 * by the elapsed time; when a close finishes, the id joins the folded set, is persisted and a
 * rebuild is flagged. entryProgress gives each child row the lowest eased progress of its folder
 * and group, and the icon methods read the same state.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

final class WaypointListFoldAnimationModel {
    private WaypointListFoldAnimationModel() {
    }

    /**
     * Returns the in-flight progress when one is stored, otherwise the settled state: 0 if folded,
     * 1 if not. A null id counts as fully open.
     */
    static float progress(String id, Map<String, Float> animProgress, Set<String> foldedIds) {
        if (id == null) {
            return 1.0F;
        }
        Float p = animProgress.get(id);
        if (p != null) {
            return p;
        }
        return foldedIds.contains(id) ? 0.0F : 1.0F;
    }

    static float easedProgress(String id, Map<String, Float> animProgress, Map<String, Boolean> animTargets, Set<String> foldedIds) {
        float raw = progress(id, animProgress, foldedIds);
        Boolean target = animTargets.get(id);
        if (target == null) {
            return raw;
        }
        // Opening eases out and closing eases in; an id with no target returns its raw progress
        // unchanged.
        return target ? UiAnimations.easeOutCubic(raw) : UiAnimations.easeInCubic(raw);
    }

    static float entryProgress(
        ListEntry entry,
        boolean animationsEnabled,
        Map<String, Float> folderAnimProgress,
        Map<String, Boolean> folderAnimTargets,
        Set<String> foldedFolderIds,
        Map<String, Float> groupAnimProgress,
        Map<String, Boolean> groupAnimTargets,
        Set<String> foldedGroupIds
    ) {
        if (!animationsEnabled || entry == null) {
            return 1.0F;
        }
        float progress = 1.0F;
        // Header rows are skipped so a header is not faded along with its own children. The
        // smaller of folder and group progress wins: folder 0.4 with group 0.9 yields 0.4.
        if (entry.folderId != null && !entry.folderHeader) {
            progress = Math.min(progress, easedProgress(entry.folderId, folderAnimProgress, folderAnimTargets, foldedFolderIds));
        }
        if (entry.groupId != null && !entry.groupHeader) {
            progress = Math.min(progress, easedProgress(entry.groupId, groupAnimProgress, groupAnimTargets, foldedGroupIds));
        }
        return progress;
    }

    static void setTarget(String id, boolean open, Map<String, Boolean> animTargets, Map<String, Float> animProgress) {
        if (id == null) {
            return;
        }
        // Progress is seeded only when none is in flight, so reversing mid-animation carries on
        // from the current value; closing at 0.6 and then reopening starts again from 0.6.
        animTargets.put(id, open);
        if (!animProgress.containsKey(id)) {
            animProgress.put(id, open ? 0.0F : 1.0F);
        }
    }

    static UpdateResult updateAnimations(
        boolean animationsEnabled,
        Map<String, Float> folderAnimProgress,
        Map<String, Boolean> folderAnimTargets,
        Set<String> foldedFolderIds,
        Set<String> closingFolderIds,
        Map<String, Float> groupAnimProgress,
        Map<String, Boolean> groupAnimTargets,
        Set<String> foldedGroupIds,
        Set<String> closingGroupIds,
        boolean rebuildPending,
        long lastUpdateMs,
        Runnable persistFoldedFolders,
        Runnable persistFoldedGroups,
        Runnable clearToggleAnimationTracking
    ) {
        if (!animationsEnabled) {
            // If animations are disabled while a fold/unfold is in progress,
            // snap to the final state immediately.
            for (String id : new ArrayList<>(folderAnimTargets.keySet())) {
                Boolean open = folderAnimTargets.get(id);
                // Only closing targets are committed to the folded set; open targets just lose
                // their progress, which then falls back to the settled state.
                if (Boolean.FALSE.equals(open)) {
                    foldedFolderIds.add(id);
                    closingFolderIds.remove(id);
                    persistFoldedFolders.run();
                }
                folderAnimProgress.remove(id);
            }
            for (String id : new ArrayList<>(groupAnimTargets.keySet())) {
                Boolean open = groupAnimTargets.get(id);
                if (Boolean.FALSE.equals(open)) {
                    foldedGroupIds.add(id);
                    closingGroupIds.remove(id);
                    persistFoldedGroups.run();
                }
                groupAnimProgress.remove(id);
            }
            if (!folderAnimTargets.isEmpty() || !groupAnimTargets.isEmpty()) {
                // Any pending target may change which rows are visible, so a rebuild is requested.
                rebuildPending = true;
            }
            folderAnimTargets.clear();
            groupAnimTargets.clear();
            clearToggleAnimationTracking.run();
            return new UpdateResult(System.currentTimeMillis(), rebuildPending);
        }

        long now = System.currentTimeMillis();
        // A zero timestamp marks the first update; it only records the clock, so the next call
        // measures elapsed time from a real baseline.
        if (lastUpdateMs == 0L) {
            return new UpdateResult(now, rebuildPending);
        }

        long elapsed = now - lastUpdateMs;
        // Zero or negative elapsed time keeps the old timestamp, so the time is not lost from the
        // next step.
        if (elapsed <= 0L) {
            return new UpdateResult(lastUpdateMs, rebuildPending);
        }

        // A full fold or unfold takes 140 ms.
        float step = Math.min(1.0F, elapsed / 140.0F);
        // The step is capped at 1, so a long stall finishes an animation in one call; 35 ms
        // elapsed gives a step of 0.25.
        rebuildPending = updateTargets(folderAnimTargets, folderAnimProgress, closingFolderIds, foldedFolderIds, step,
            rebuildPending, persistFoldedFolders);
        rebuildPending = updateTargets(groupAnimTargets, groupAnimProgress, closingGroupIds, foldedGroupIds, step,
            rebuildPending, persistFoldedGroups);
        return new UpdateResult(now, rebuildPending);
    }

    private static boolean updateTargets(
        Map<String, Boolean> animTargets,
        Map<String, Float> animProgress,
        Set<String> closingIds,
        Set<String> foldedIds,
        float step,
        boolean rebuildPending,
        Runnable persistFolded
    ) {
        if (animTargets.isEmpty()) {
            return rebuildPending;
        }
        // Iterates over a copy because finished targets and null targets are removed from the map
        // inside the loop.
        List<String> ids = new ArrayList<>(animTargets.keySet());
        for (String id : ids) {
            Boolean open = animTargets.get(id);
            if (open == null) {
                animTargets.remove(id);
                continue;
            }
            // Missing progress starts at the far end from the direction, so an open runs from 0 to
            // 1 and a close from 1 to 0.
            float p = animProgress.getOrDefault(id, open ? 0.0F : 1.0F);
            p += (open ? 1.0F : -1.0F) * step;
            p = Mth.clamp(p, 0.0F, 1.0F);
            animProgress.put(id, p);
            // A finished open keeps progress at 1, which progress() reads as open; a finished
            // close drops its progress entirely.
            if ((open && p >= 1.0F) || (!open && p <= 0.0F)) {
                animTargets.remove(id);
                if (!open) {
                    // The fold is committed only when the id was marked closing, and persistence
                    // and the rebuild flag follow only from that commit.
                    if (closingIds.remove(id)) {
                        foldedIds.add(id);
                        persistFolded.run();
                        // Force one rebuild so children are removed from entries.
                        rebuildPending = true;
                    }
                    // Clear visual state once collapsed so normal fold state (progress=0) applies.
                    animProgress.remove(id);
                }
            }
        }
        return rebuildPending;
    }

    /**
     * Marks each id closing, sets a close target, and returns the ids that actually got an
     * animation. Ids already folded and not mid-close are skipped.
     */
    static Set<String> startClosing(Set<String> ids, Set<String> foldedIds, Set<String> closingIds, BiConsumer<String, Boolean> targetSetter) {
        Set<String> animatedIds = new HashSet<>();
        for (String id : ids) {
            // If the item is already closed/folded and we are not currently animating it, folding is a no-op visually.
            // Skip creating nested animation targets for already-collapsed children.
            if (foldedIds.contains(id) && !closingIds.contains(id)) {
                continue;
            }
            closingIds.add(id);
            targetSetter.accept(id, false);
            animatedIds.add(id);
        }
        return animatedIds;
    }

    static Set<String> startOpening(Set<String> ids, Set<String> foldedIds, Set<String> closingIds, BiConsumer<String, Boolean> targetSetter) {
        Set<String> animatedIds = new HashSet<>();
        // Clearing the folded and closing state first makes these ids count as opening, not
        // folded. A close still in flight is cancelled and no longer folds the id when it
        // finishes.
        foldedIds.removeAll(ids);
        closingIds.removeAll(ids);
        for (String id : ids) {
            targetSetter.accept(id, true);
            animatedIds.add(id);
        }
        return animatedIds;
    }

    /**
     * With a folder id, the icon follows the eased progress: closed at 0.15 or below, open at 0.85
     * or above, half in between, so 0.5 gives halfIcon. The folded flag is used only when the id
     * is null.
     */
    static Identifier folderIconTexture(String folderId, boolean folded, float easedProgress, Identifier closedIcon, Identifier openIcon, Identifier halfIcon) {
        if (folderId == null) {
            return folded ? closedIcon : openIcon;
        }
        if (easedProgress <= 0.15F) {
            return closedIcon;
        }
        if (easedProgress >= 0.85F) {
            return openIcon;
        }
        return halfIcon;
    }

    /**
     * Removes tracked ids whose current target no longer matches the requested direction because
     * it finished or reversed, changing the passed sets in place; returns true while any id
     * remains.
     */
    static boolean toggleAnimationActive(Boolean targetOpen, Set<String> folderIds, Set<String> groupIds, Map<String, Boolean> folderAnimTargets, Map<String, Boolean> groupAnimTargets) {
        if (targetOpen == null) {
            return false;
        }
        folderIds.removeIf(id -> !targetOpen.equals(folderAnimTargets.get(id)));
        groupIds.removeIf(id -> !targetOpen.equals(groupAnimTargets.get(id)));
        return !folderIds.isEmpty() || !groupIds.isEmpty();
    }

    static Identifier folderToggleIconTexture(
        Boolean targetOpen,
        Set<String> folderIds,
        Set<String> groupIds,
        Map<String, Boolean> folderAnimTargets,
        Map<String, Boolean> groupAnimTargets,
        Runnable clearToggleAnimationTracking,
        BooleanSupplier openSupplier,
        Identifier openIcon,
        Identifier closedIcon,
        Identifier halfIcon
    ) {
        // While a tracked bulk toggle is still running, the half icon shows. Once it ends,
        // tracking is cleared and the icon falls back to the supplier's settled state.
        if (targetOpen != null) {
            if (toggleAnimationActive(targetOpen, folderIds, groupIds, folderAnimTargets, groupAnimTargets)) {
                return halfIcon;
            }
            clearToggleAnimationTracking.run();
        }
        return openSupplier.getAsBoolean() ? openIcon : closedIcon;
    }

    /**
     * Replaces the tracked ids with the given ones. Returns null when nothing is tracked, which
     * makes the toggle read as inactive; otherwise returns the direction.
     */
    static Boolean setToggleAnimationTracking(Set<String> targetFolderIds, Set<String> targetGroupIds, Set<String> folderIds, Set<String> groupIds, boolean open) {
        targetFolderIds.clear();
        targetGroupIds.clear();
        if (folderIds != null) {
            targetFolderIds.addAll(folderIds);
        }
        if (groupIds != null) {
            targetGroupIds.addAll(groupIds);
        }
        if (targetFolderIds.isEmpty() && targetGroupIds.isEmpty()) {
            return null;
        }
        return open;
    }

    static void clearToggleAnimationTracking(Set<String> folderIds, Set<String> groupIds) {
        folderIds.clear();
        groupIds.clear();
    }

    /**
     * The caller must pass both values back into the next updateAnimations call, since this class
     * keeps no state of its own.
     */
    record UpdateResult(long lastUpdateMs, boolean rebuildPending) {
    }
}
