package com.rennotec.client.sharing;

import com.rennotec.client.Waypoint;

/** Resolves whether a folder is the local party-sync folder. */
public final class SharedFolderModeService {
    public enum Mode { NORMAL, PARTY }

    private SharedFolderModeService() {}

    public static Mode mode(Waypoint folder) {
        // PARTY only when the id equals the local party folder id. A null folder is NORMAL.
        return folder != null && folder.getId().equals(PartySyncService.get().snapshot().localFolderId())
                ? Mode.PARTY : Mode.NORMAL;
    }
}
