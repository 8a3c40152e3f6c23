/*
 * Keeps one trap's block positions and the part each is assigned to, indexed both ways: by
 * position for lookup, and by part for per-part sets. Toggle, assign and clear update both indexes
 * together so they stay in step. Toggle handles a click: it removes an existing assignment and
 * re-adds the position only when a different part is selected. Every new assignment goes through
 * assign, which refuses once the cap is reached.
 */
package com.rennotec.client;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;

/**
 * Trap-specific configuration and the (position -> part) assignments.
 */
@Environment(EnvType.CLIENT)
public class TrapData {
    public static final int HARD_CAP_BLOCKS = 50;

    private final String trapId;
    private final Map<BlockPos, TrapPart> assignmentByPos = new HashMap<>();
    /**
     * The constructor fills every TrapPart key, so get on this map never returns null.
     */
    private final EnumMap<TrapPart, Set<BlockPos>> positionsByPart = new EnumMap<>(TrapPart.class);

    public TrapData(String trapId) {
        this.trapId = trapId;
        for (TrapPart part : TrapPart.values()) {
            positionsByPart.put(part, new HashSet<>());
        }
    }

    public String getTrapId() {
        return trapId;
    }

    public int size() {
        return assignmentByPos.size();
    }

    /**
     * A new map is built on each call, and its read-only sets stay live, so they show later
     * toggles.
     */
    public Map<TrapPart, Set<BlockPos>> getPositionsByPartView() {
        // Return unmodifiable views
        EnumMap<TrapPart, Set<BlockPos>> view = new EnumMap<>(TrapPart.class);
        for (Map.Entry<TrapPart, Set<BlockPos>> entry : positionsByPart.entrySet()) {
            view.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue()));
        }
        return view;
    }

    public TrapPart getAssignedPart(BlockPos pos) {
        return assignmentByPos.get(pos);
    }

    /**
     * Returns false for null input or when the cap blocks a new position. For example, at 50
     * positions, a position holding part A clicked with B drops to 49 before assign, so the switch
     * to B succeeds.
     */
    public boolean toggle(BlockPos pos, TrapPart selectedPart) {
        if (pos == null || selectedPart == null) return false;

        TrapPart existing = assignmentByPos.get(pos);
        if (existing != null) {
            // Assigned -> clicking removes (regardless of selected part)
            positionsByPart.get(existing).remove(pos);
            assignmentByPos.remove(pos);
            // If the user selected a different part, also assign it in the same click.
            if (existing != selectedPart) {
                return assign(pos, selectedPart);
            }
            // Otherwise, intentionally leave it unassigned.
            return true;
        }

        // Not assigned -> assign new position.
        return assign(pos, selectedPart);
    }

    public boolean assign(BlockPos pos, TrapPart selectedPart) {
        if (assignmentByPos.size() >= HARD_CAP_BLOCKS) return false;
        assignmentByPos.put(pos, selectedPart);
        positionsByPart.get(selectedPart).add(pos);
        return true;
    }

    /**
     * The sets are emptied in place, so views already handed out stay attached and read as empty.
     */
    public void clear() {
        assignmentByPos.clear();
        for (TrapPart part : TrapPart.values()) {
            positionsByPart.get(part).clear();
        }
    }
}
