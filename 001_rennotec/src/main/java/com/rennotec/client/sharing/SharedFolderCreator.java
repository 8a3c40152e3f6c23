/*
 * Starts sharing a waypoint or a top-level folder. It refuses the user's own name, a missing world
 * context or session, nested folders, and selections over the item limit. A plain waypoint is
 * wrapped in a new local folder. The folder is then saved and snapshotted, and the API is asked to
 * create it. Back on the client thread, the remote folder is recorded in the item limits,
 * throttled edits and state store, and a resource refresh is requested. This happens only if the
 * generation, token, world instance, manager and folder object are all unchanged.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointSharingCodec;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;

final class SharedFolderCreator {
	private final SharingAuthService auth;
	private final SharingApiClient api;
	private final SharingStateStore state;
	private final SharedFolderItemLimits itemLimits;
	private final SharedFolderThrottledEdits folderEdits;
	private final PushRefreshSchedule resourceRefresh;
	/**
	 * Gives a generation number, and a change between the call and the reply marks the reply as
	 * stale.
	 */
	private final LongSupplier lifecycle;

	SharedFolderCreator(SharingAuthService auth, SharingApiClient api, SharingStateStore state,
				SharedFolderItemLimits itemLimits, SharedFolderThrottledEdits folderEdits,
				PushRefreshSchedule resourceRefresh, LongSupplier lifecycle) {
		this.auth = auth;
		this.api = api;
		this.state = state;
		this.itemLimits = itemLimits;
		this.folderEdits = folderEdits;
		this.resourceRefresh = resourceRefresh;
		this.lifecycle = lifecycle;
	}

	void create(Waypoint waypoint, List<String> members, WaypointSharingCodec.AppearancePolicy appearancePolicy,
			Consumer<WaypointSharingService.Result<String>> callback) {
		Minecraft client = Minecraft.getInstance();
		SharingWorldContext context = WaypointSharingService.context(client);
		String token = auth.sessionToken();
		// Checked before availability so that sharing with yourself gets its own message; a null
		// member list skips this check.
		if (members != null && members.stream().anyMatch(WaypointSharingService::isLocalUsername)) {
			WaypointSharingService.complete(client, callback, WaypointSharingService.Result.failure("You cannot share with yourself."));
			return;
		}
		if (waypoint == null || context == null || token.isBlank()) {
			WaypointSharingService.complete(client, callback, WaypointSharingService.Result.failure("Sharing is unavailable right now."));
			return;
		}
		WaypointManager manager = WaypointsClient.waypointManager;
		// A nested folder has a non-empty path and is refused; only top-level folders can be
		// shared.
		if (waypoint.getType() == Waypoint.Type.FOLDER && !manager.getFolderPathForWaypoint(waypoint.getId()).isEmpty()) {
			WaypointSharingService.complete(client, callback,
				WaypointSharingService.Result.failure("Move this folder to the top level before sharing it."));
			return;
		}
		// A non-folder waypoint is wrapped in a new folder, and that wrapper counts as one more
		// item: a snapshot that counts 5 items is checked as 6.
		boolean createdWrapper = waypoint.getType() != Waypoint.Type.FOLDER;
		int itemCount = SharedFolderItemLimits.count(WaypointSharingCodec.snapshotSelection(
			manager, List.of(waypoint), appearancePolicy));
		if (!SharedFolderItemLimits.canCreate(itemCount + (createdWrapper ? 1 : 0))) {
			WaypointSharingService.complete(client, callback,
				WaypointSharingService.Result.failure("Shared folders allow 100 items, including folders and groups. Remove items to share or sync; your local copy is kept."));
			return;
		}
		Waypoint folder = waypoint;
		if (createdWrapper) {
			folder = manager.createEmptyFolder("Shared Folder", SharedFolderDraftService.defaultColor());
			if (folder == null || !manager.addMemberToFolder(folder, waypoint)) {
				WaypointSharingService.complete(client, callback,
					WaypointSharingService.Result.failure("Could not create the shared folder."));
				return;
			}
		}
		// Waypoints are saved before the network call, so a new wrapper folder stays on disk even
		// if sharing fails, as the failure message says.
		WaypointsClient.saveWaypoints();
		JsonObject payload = WaypointSharingCodec.snapshotFolder(manager, folder.getId(), appearancePolicy);
		// Attribution is added to the payload before it is uploaded and hashed, so the stored hash
		// matches what was sent.
		SharingEditAttribution.annotateLocalChanges(payload, SharingEditAttribution.localUsername());
		String folderName = folder.getName() == null || folder.getName().isBlank() ? "Shared Folder" : folder.getName();
		Waypoint sharedFolder = folder;
		// Captured before the async call and compared on reply, along with the token, world
		// instance key, manager identity and folder identity.
		long generation = lifecycle.getAsLong();
		api.createFolder(token, context, folderName, members, payload).whenComplete((remote, error) -> client.execute(() -> {
			SharingWorldContext current = WaypointSharingService.context(client);
			// Reference comparisons require the same manager and folder objects to still be live,
			// not just a folder with the same id.
			boolean currentLifecycle = generation == lifecycle.getAsLong() && token.equals(auth.sessionToken()) && current != null
				&& context.instanceKey().equals(current.instanceKey()) && manager == WaypointsClient.waypointManager
				&& manager.getById(sharedFolder.getId()) == sharedFolder;
			if (error == null && currentLifecycle) {
				itemLimits.accepted(remote.folderId(), payload);
				folderEdits.acknowledged(remote.folderId(), remote.revision(), payload);
				state.put(new SharingStateStore.FolderState(remote.folderId(), sharedFolder.getId(), remote.serverKey(),
					remote.worldKey(), remote.dimensionKey(), remote.revision(),
					WaypointSharingCodec.hash(payload), true));
				resourceRefresh.request(7);
			}
			// A stale reply with no error still reports failure and keeps the local folder; the
			// wrapper note is added only when a wrapper was made.
			if (callback != null) callback.accept(error == null && currentLifecycle
				? WaypointSharingService.Result.success(folderName + " is now shared.")
				: WaypointSharingService.Result.failure(error != null
					? WaypointSharingService.message(error) + (createdWrapper ? " The new folder was kept locally." : "")
					: "The world or Minecraft account changed while sharing started. The folder was kept locally."));
		}));
	}
}
