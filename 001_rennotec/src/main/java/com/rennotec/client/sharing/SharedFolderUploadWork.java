/*
 * Decides whether another upload may start, picks a display name for a folder, and sets up folder
 * state for the current server, world and dimension. After a save, it gathers the local ids of
 * folders in that place and passes them to the dirty tracker with a JSON snapshot of the client
 * config and label presets. With no context or no matching folders, the tracker is told so and
 * gets nothing to observe.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.Collection;
import java.util.HashSet;

final class SharedFolderUploadWork {
    /**
     * With a limit of two, canDispatch allows an upload when active is 0 or 1 and refuses it at 2.
     */
    static final int MAX_IN_FLIGHT = 2;
    private static final Gson GSON = new Gson();
    final SharedFolderDirtyTracker dirty = new SharedFolderDirtyTracker();

    static boolean canDispatch(int active) {
        return active < MAX_IN_FLIGHT;
    }

    static String name(String localId) {
        Waypoint folder = WaypointsClient.waypointManager.getById(localId);
        // The fixed label is used when the folder is not found or its name is null, empty or only
        // whitespace.
        return folder != null && folder.getName() != null && !folder.getName().isBlank()
                ? folder.getName()
                : "Shared Folder";
    }

    static void preserve(SharingWorldContext context, Collection<SharingStateStore.FolderState> folders,
                         SharedFolderPermissions permissions, SharedFolderThrottledEdits edits) {
        // A null context skips every folder; a folder is marked throttled only if all three keys
        // match and it can be edited.
        for (SharingStateStore.FolderState folder : folders) {
            if (context != null && context.serverKey().equals(folder.serverKey())
                    && context.worldKey().equals(folder.worldKey())
                    && context.dimensionKey().equals(folder.dimensionKey())
                    && permissions.canEdit(folder.remoteId(), folder.owned())) edits.throttled(folder.remoteId());
        }
    }

    void saved(JsonObject root, Collection<SharingStateStore.FolderState> folders, SharingWorldContext context) {
        // With no context, the tracker is marked unknown rather than cleared.
        if (context == null) {
            dirty.unknown();
            return;
        }
        HashSet<String> roots = new HashSet<>();
        for (SharingStateStore.FolderState folder : folders) {
            if (folder.serverKey().equals(context.serverKey())
                    && folder.worldKey().equals(context.worldKey())
                    && folder.dimensionKey().equals(context.dimensionKey())) roots.add(folder.localFolderId());
        }
        // When no folders match the current place, the tracker is cleared.
        if (roots.isEmpty()) {
            dirty.clear();
            return;
        }
        // The config and presets are put together under fixed keys and sent to observe with the
        // root and the ids.
        JsonObject appearance = new JsonObject();
        appearance.add("config", GSON.toJsonTree(WaypointsClient.getConfig()));
        appearance.add("presets", GSON.toJsonTree(LabelPresetStore.myPresets()));
        dirty.observe(root, roots, appearance);
    }
}
