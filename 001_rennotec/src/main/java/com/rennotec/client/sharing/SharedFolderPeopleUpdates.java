/*
 * Builds new FolderPeople records after a member is removed or a member's edit permission changes,
 * and leaves the passed record as it is. Both helpers copy the permission map, drop keys that
 * match the username ignoring case, and wrap the result with Map.copyOf, so the new record holds
 * an unmodifiable map.
 */
package com.rennotec.client.sharing;

import java.util.HashMap;
import java.util.Map;

final class SharedFolderPeopleUpdates {
    private SharedFolderPeopleUpdates() {
    }

    static WaypointSharingService.FolderPeople withoutMember(
            WaypointSharingService.FolderPeople current,
            String username) {
        Map<String, Boolean> permissions = new HashMap<>(current.memberPermissions());
        permissions.keySet().removeIf(member -> member.equalsIgnoreCase(username));
        return new WaypointSharingService.FolderPeople(
                current.owner(),
                current.members().stream()
                        .filter(member -> !member.equalsIgnoreCase(username))
                        .toList(),
                current.owned(),
                current.canEdit(),
                Map.copyOf(permissions));
    }

    static WaypointSharingService.FolderPeople withPermission(
            WaypointSharingService.FolderPeople current,
            String username,
            boolean canEdit) {
        Map<String, Boolean> permissions = new HashMap<>(current.memberPermissions());
        permissions.keySet().removeIf(member -> member.equalsIgnoreCase(username));
        // Case-insensitive matches are removed first, so each user keeps one entry. With the key
        // "Alice" and the username "alice", the old "Alice" entry goes and "alice" is stored with
        // the new flag.
        permissions.put(username, canEdit);
        return new WaypointSharingService.FolderPeople(
                current.owner(),
                current.members(),
                current.owned(),
                current.canEdit(),
                Map.copyOf(permissions));
    }
}
