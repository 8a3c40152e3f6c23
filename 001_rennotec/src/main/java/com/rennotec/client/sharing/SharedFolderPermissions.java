/*
 * Tracks edit access for each shared folder and brings a local folder copy in line with a remote
 * shared folder. The access map answers canEdit for folders that aren't owned. reconcile hashes
 * the local snapshot and stops early when both the revision and the hash match the stored state.
 * Otherwise it replaces the local folder from the remote snapshot, stores the new state and saves
 * waypoints.
 */
package com.rennotec.client.sharing;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointSharingCodec;

import java.util.HashMap;
import java.util.Map;

final class SharedFolderPermissions {
    private final Map<String, Boolean> access = new HashMap<>();

    void clear() {
        access.clear();
    }

    void remove(String id) {
        access.remove(id);
    }

    /**
     * An owned folder is always editable; for any other folder, an id with no entry counts as no
     * access.
     */
    boolean canEdit(String id, boolean owned) {
        return owned || Boolean.TRUE.equals(access.get(id));
    }

    /**
     * put returns the previous value, so the result is true when the id had no entry or held the
     * opposite flag. Storing true over true returns false.
     */
    boolean update(String id, boolean canEdit) {
        return !Boolean.valueOf(canEdit).equals(access.put(id, canEdit));
    }

    void lock(WaypointManager manager, String id, boolean canEdit) {
        Waypoint folder = manager.getById(id);
        if (folder != null) folder.setLocked(false);
    }

    static void reconcile(WaypointManager manager,
                          SharingStateStore state,
                          SharingApiClient.SharedFolder remote,
                          SharingStateStore.FolderState local,
                          String materializedDimension) {
        String id = local != null ? local.localFolderId() : null;
        WaypointSharingCodec.AppearancePolicy policy = WaypointSharingCodec.appearancePolicy(remote.folder());
        // The local hash uses the appearance policy derived from the remote folder, the same way
        // as the hash stored at the end, so the two can be compared.
        String localHash = id != null && manager.getById(id) != null
                ? WaypointSharingCodec.hash(WaypointSharingCodec.snapshotFolder(manager, id, policy))
                : "";
        Waypoint currentFolder = id != null ? manager.getById(id) : null;
        if (currentFolder != null) currentFolder.setLocked(false);

        // An unchanged revision with a matching content hash means the local copy already mirrors
        // the server, so nothing is written or saved.
        if (local != null
                && remote.revision() == local.revision()
                && localHash.equals(local.payloadHash())) {
            return;
        }

        // The server revision owns the shared folder tree, so the local copy
        // is replaced with the full remote snapshot.
        if (local == null
                || remote.revision() != local.revision()
                || !localHash.equals(local.payloadHash())) {
            // The returned id is used from here on. A null id ends reconcile before any state is
            // stored.
            id = WaypointSharingCodec.replaceSharedFolder(manager, id, remote.folder());
            if (id == null) return;
        }

        Waypoint folder = manager.getById(id);
        if (folder != null) folder.setLocked(false);

        // The hash is taken again after replacement, so the stored state describes the folder as
        // it now exists locally and the next reconcile can return early.
        String hash = WaypointSharingCodec.hash(WaypointSharingCodec.snapshotFolder(manager, id, policy));
        state.put(new SharingStateStore.FolderState(
                remote.folderId(), id, remote.serverKey(), remote.worldKey(),
                materializedDimension, remote.revision(), hash, remote.owned()));
        WaypointsClient.saveWaypoints();
    }
}
