/*
 * Checks lock handling for waypoint lists: lock state inherited from a containing folder, the
 * toggle over a mixed selection with its undo step, and the refusal of an empty selection.
 * Waypoints come from a real manager against a temporary game directory, and pending saves are
 * flushed before the override is cleared.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModPaths;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointStorage;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaypointListMutationPolicyTest {
    @TempDir Path game;
    private final WaypointManager manager = new WaypointManager();

    @BeforeEach
    void useTempGameDir() {
        ModPaths.setGameDirOverrideForTests(game);
    }

    @AfterEach
    void clearOverride() {
        // Flushes while the override still points at the temp directory, so no save lands
        // elsewhere.
        WaypointStorage.flushPendingSaves();
        ModPaths.setGameDirOverrideForTests(null);
    }

    private Waypoint normal(String name, boolean locked) {
        // The x coordinate is the name's length, so A and BB sit at different positions.
        return manager.createWaypoint(new BlockPos(name.length(), 64, 0), name, 0, null, locked, Waypoint.Type.NORMAL);
    }

    @Test
    void aLockedContainerLocksItsMembers() {
        Waypoint folder = manager.createEmptyFolder("F", 0);
        Waypoint member = normal("A", false);
        manager.addMemberToFolder(folder, member);
        // Before the folder is locked the member counts as unlocked; afterwards the folder makes
        // it locked though its own flag stays unset, which anyDirectlyLocked confirms by returning
        // false.
        assertFalse(WaypointListLockActions.isLockedIncludingContainers(member, manager));
        folder.setLocked(true);
        assertTrue(WaypointListLockActions.isLockedIncludingContainers(member, manager));
        assertSame(folder, manager.lockedContainerFor(member));
        assertFalse(WaypointListLockActions.anyDirectlyLocked(List.of(member)));
    }

    @Test
    void toggleLocksAMixedSelectionAndUnlocksAFullyLockedOne() {
        Waypoint a = normal("A", true);
        Waypoint b = normal("BB", false);
        List<String> undo = new ArrayList<>();
        Runnable none = () -> {};
        // First toggle: only one of two is locked, so the mixed selection becomes fully locked;
        // second toggle: all are locked, so all are unlocked.
        WaypointListLockActions.toggle(List.of(a, b), manager, undo::add, () -> undo.add("undo"), none, none);
        assertTrue(a.isLocked() && b.isLocked());
        WaypointListLockActions.toggle(List.of(a, b), manager, undo::add, () -> undo.add("undo"), none, none);
        assertFalse(a.isLocked() || b.isLocked());
        // Only the Runnable adding undo ran, once per toggle; the string consumer was never
        // called, so the list holds exactly two entries.
        assertEquals(List.of("undo", "undo"), undo);
    }

    @Test
    void anEmptySelectionCannotBeMutated() {
        // An empty selection is refused with the reason Nothing selected.
        WaypointListMutationPolicy.Decision decision = WaypointListMutationPolicy.canMutate(manager, List.of(), true);
        assertFalse(decision.allowed());
        assertEquals("Nothing selected.", decision.reason());
        // A single locked waypoint is still allowed when the last argument is true.
        assertTrue(WaypointListMutationPolicy.canMutate(manager, List.of(normal("A", true)), true).allowed());
    }
}
