/*
 * Keeps the ordered member ids of one folder on the client. Callers read them through a read-only
 * live view, and change them only through the add, remove, reorder and move methods, each of which
 * returns whether the list changed.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class FolderData {
    private final String id;
    private final java.util.List<String> memberIds = new ArrayList<>();
    /**
     * This wraps the same backing list, so it shows later edits but rejects writes.
     */
    private final java.util.List<String> memberIdsView = Collections.unmodifiableList(memberIds);

    public FolderData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public java.util.List<String> getMemberIds() {
        return memberIdsView;
    }

    public boolean setMemberOrder(java.util.List<String> orderedIds) {
        // Only the length is compared, not which ids are present, and an empty folder cannot be
        // reordered.
        if (orderedIds == null || orderedIds.size() != memberIds.size() || memberIds.isEmpty()) return false;
        boolean changed = false;
        for (int i = 0; i < memberIds.size(); i++) {
            if (!memberIds.get(i).equals(orderedIds.get(i))) {
                changed = true;
                break;
            }
        }
        if (!changed) return false;
        memberIds.clear();
        for (String memberId : orderedIds) {
            // Null entries are dropped, so the list can end up shorter than before.
            if (memberId != null) memberIds.add(memberId);
        }
        return true;
    }

    public boolean addMember(String waypointId) {
        if (waypointId == null || memberIds.contains(waypointId)) return false;
        return memberIds.add(waypointId);
    }

    public boolean removeMember(String waypointId) {
        if (waypointId == null) return false;
        return memberIds.remove(waypointId);
    }

    public boolean moveMemberBefore(String movingId, String beforeId) {
        if (movingId == null || beforeId == null || movingId.equals(beforeId)) return false;
        int from = memberIds.indexOf(movingId);
        int to = memberIds.indexOf(beforeId);
        if (from < 0 || to < 0) return false;
        memberIds.remove(from);
        // Removing an earlier element shifts the target down, so with [a,b,c], moving a before c
        // gives to 2 then 1, which yields [b,a,c].
        if (from < to) to--;
        memberIds.add(to, movingId);
        return true;
    }

    public boolean moveMemberAfter(String movingId, String afterId) {
        if (movingId == null || afterId == null || movingId.equals(afterId)) return false;
        int from = memberIds.indexOf(movingId);
        int to = memberIds.indexOf(afterId);
        if (from < 0 || to < 0) return false;
        memberIds.remove(from);
        if (from < to) to--;
        // With [a,b,c], moving a after b adjusts to from 1 to 0 and inserts at 1, which yields
        // [b,a,c].
        memberIds.add(to + 1, movingId);
        return true;
    }

    public int size() {
        return memberIds.size();
    }
}
