/*
 * Keeps the ordered list of member waypoint ids for one group. Callers read it through a read-only
 * view and change it only through the methods here; addMember and insertMembersAt skip ids already
 * present.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.Mth;

public final class GroupData {
    private final String id;
    private final List<String> memberIds = new ArrayList<>();
    /**
     * Live read-only view over memberIds, so callers see changes but cannot make them.
     */
    private final List<String> memberIdsView = Collections.unmodifiableList(memberIds);

    public GroupData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<String> getMemberIds() {
        return memberIdsView;
    }

    public boolean setMemberOrder(List<String> orderedMemberIds) {
        // Only a full reordering of a non-empty list is accepted; a list in the same order returns
        // false untouched, and null entries are not copied.
        if (orderedMemberIds == null || orderedMemberIds.size() != memberIds.size() || memberIds.isEmpty()) {
            return false;
        }

        boolean changed = false;
        for (int i = 0; i < memberIds.size(); i++) {
            if (!memberIds.get(i).equals(orderedMemberIds.get(i))) {
                changed = true;
                break;
            }
        }
        if (!changed) return false;

        memberIds.clear();
        for (String id : orderedMemberIds) {
            if (id != null) {
                memberIds.add(id);
            }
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

    public boolean moveMemberBefore(String waypointId, String beforeWaypointId) {
        if (waypointId == null || beforeWaypointId == null || waypointId.equals(beforeWaypointId)) return false;
        int fromIndex = memberIds.indexOf(waypointId);
        int beforeIndex = memberIds.indexOf(beforeWaypointId);
        if (fromIndex < 0 || beforeIndex < 0) return false;

        memberIds.remove(fromIndex);
        // Removing first shifts later indices down by one. Example: moving a before c in [a, b, c,
        // d] gives from 0 and before 2, removal leaves [b, c, d], and a goes in at 1 for [b, a, c,
        // d].
        if (fromIndex < beforeIndex) {
            beforeIndex--;
        }
        memberIds.add(beforeIndex, waypointId);
        return true;
    }

    public boolean moveMemberAfter(String waypointId, String afterWaypointId) {
        if (waypointId == null || afterWaypointId == null || waypointId.equals(afterWaypointId)) return false;
        int fromIndex = memberIds.indexOf(waypointId);
        int afterIndex = memberIds.indexOf(afterWaypointId);
        if (fromIndex < 0 || afterIndex < 0) return false;

        memberIds.remove(fromIndex);
        if (fromIndex < afterIndex) {
            afterIndex--;
        }
        // Example: moving d after a in [a, b, c, d] gives from 3 and after 0, removal leaves [a,
        // b, c], and d goes in at 1 for [a, d, b, c].
        memberIds.add(afterIndex + 1, waypointId);
        return true;
    }

    public int size() {
        return memberIds.size();
    }

    public int indexOfMember(String waypointId) {
        if (waypointId == null) return -1;
        return memberIds.indexOf(waypointId);
    }

    public void insertMembersAt(int index, List<String> waypointIds) {
        if (waypointIds == null || waypointIds.isEmpty()) return;
        // Out-of-range indices are clamped, so 10 on a three-member list appends at 3; the
        // position advances after each added id to keep the input order.
        int insertIndex = Mth.clamp(index, 0, memberIds.size());
        for (String id : waypointIds) {
            if (id == null || memberIds.contains(id)) continue;
            memberIds.add(insertIndex, id);
            insertIndex++;
        }
    }
}
