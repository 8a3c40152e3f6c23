/*
 * Keeps a client-side waypoint folder in step with a party held by a remote sharing service. A
 * single instance holds the published party Info, the id of the local folder that mirrors the
 * party, and the revision, context epoch and payload hash last agreed with the server. tick is
 * polled with a world context and session token. It first flushes queued local edits through
 * publishQueued. Once no read is running and the sync deadline has passed, it reads the party, and
 * reconcile then imports the remote folder, keeps newer local state, uploads local edits, or
 * rebases them onto the server copy. Every asynchronous result is handled on the client thread
 * through client.execute and is dropped when lifecycleGeneration has moved on. Create, invite,
 * remove, transfer, leave and disband report back through callbacks, while a local-only shell Info
 * represents a native party that has no server party behind it.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointSharingCodec;
import com.rennotec.client.hoplite.HoplitePartyIntegration;
import com.rennotec.client.util.LocalPlayerIdentity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * transientIds is the only field read and written under the instance lock, because its two public
 * readers are synchronized. The other fields are plain and are changed either in these methods or
 * in callbacks posted through client.execute.
 */
public final class PartySyncService {
    /**
     * Normal delay between party reads. tick uses 300000 ms instead when the session is live and
     * no disconnects are confirmed.
     */
    private static final long SYNC_INTERVAL_MS = 30_000L;
    /**
     * Colour given to every party folder this class creates with createEmptyFolder.
     */
    static final int PARTY_COLOR = 0xB15AE9;
    /**
     * Name given to newly created party folders. normalizeLocalPartyFolderName also uses it to
     * replace a folder named "Party Sync".
     */
    static final String DEFAULT_FOLDER_NAME = "Party Folder";

    /**
     * Eagerly created singleton, reached through get(). The constructor is private.
     */
    private static final PartySyncService INSTANCE = new PartySyncService();

    private final SharingAuthService auth = SharingAuthService.get();
    private final SharingApiClient api = new SharingApiClient();
    private final PartyNotificationService notifications = new PartyNotificationService();
    private final SharingUploadSchedule uploads = new SharingUploadSchedule();
    private final PartyTimingDiagnostics timing = new PartyTimingDiagnostics();
    private final PartySyncDiagnostics diagnostics = new PartySyncDiagnostics();
    private final PartyRefreshCoordinator refreshes = new PartyRefreshCoordinator();
    private final PartyRecoverySchedule recovery = new PartyRecoverySchedule();
    private final PartyLocalPresence localPresence = new PartyLocalPresence();
    private final NativePartyCleanup nativeCleanup = new NativePartyCleanup();
    private final PartyDimensionSnapshots dimensionSnapshots = new PartyDimensionSnapshots();
    private final PartyEditRebase edits = new PartyEditRebase();
    /**
     * Last party accepted by reconcile or adoptLocalParty. It is null before the first read, after
     * onWorldJoin, and after the server reports no party. localPartyEditable checks its context
     * epoch, and publishQueued uploads against it.
     */
    private SharingApiClient.WaypointParty latestParty;
    /**
     * Server key of the last party seen. An empty value means unknown, and onCurrentNetwork then
     * only passes for a local shell.
     */
    private String knownPartyServerKey = "";
    /**
     * Incremented by onWorldJoin, onAuthUnavailable and beginDimensionChange. Each asynchronous
     * request captures it and ignores its result if the value differs when the result arrives.
     */
    private long lifecycleGeneration;
    /**
     * Ids of every waypoint in the local party folder tree, swapped wholesale by
     * refreshTransientIds. Guard it with the instance lock.
     */
    private final Set<String> transientIds = new HashSet<>();
    /**
     * Published party state. It is replaced with a new Info each time and never changed in place,
     * so readers on other threads see a whole snapshot.
     */
    private volatile PartySyncService.Info info = PartySyncService.Info.none();
    /**
     * Wall-clock millis before which tick does not start a read. Zero means read at the next tick
     * that passes the other gates.
     */
    private long nextSyncAt;
    /**
     * True while a party read is in flight. tick starts no second read while it is set.
     */
    private boolean syncPending;
    /**
     * True from the moment publish sends an upload until its callback runs on the client thread.
     * While set, reads are held back and reconcile starts no other upload.
     */
    private boolean updatePending;
    /**
     * Set when a fresh read must come before uploads: after a dimension change, after a response
     * for another dimension, and after a failed upload. An applied read clears it.
     */
    private boolean refreshBeforeUpload;
    /**
     * Time a pending read was first wanted. It is used to judge how long uploads have been
     * delaying the read, 0 means not yet recorded, and it is reset when a read starts.
     */
    private long refreshRequestedAt;
    /**
     * Id of the folder in the waypoint manager that mirrors the party. It is null when no folder
     * is mirrored.
     */
    private String localFolderId;
    /**
     * Context epoch of the server party that the local folder was last matched with. Uploads only
     * run while it equals latestParty's epoch.
     */
    private long localContextEpoch;
    /**
     * Server revision the local folder is based on. It is sent as the base revision of every
     * update, and a value of 0 means no server revision is known yet.
     */
    private long localRevision;
    /**
     * Hash of the folder content last agreed with the server. When the current folder hashes
     * differently, it holds unsent edits.
     */
    private String localPayloadHash = "";
    /**
     * Folder captured by beginDimensionChange and consumed by finishDimensionChange as the
     * template for the next dimension.
     */
    private JsonObject dimensionSwitchSnapshot;

    private PartySyncService() {}

    public static PartySyncService get() {
        return INSTANCE;
    }

    /**
     * The stored info is not changed. localPresence derives the returned view from it and the
     * current time.
     */
    public PartySyncService.Info snapshot() {
        return this.localPresence.apply(this.info, System.currentTimeMillis());
    }

    public String displayUsername(String username) {
        return this.localPresence.displayUsername(LocalPlayerIdentity.canonicalSelf(username));
    }

    public boolean nativeRosterResolved() {
        return this.localPresence.rosterResolved(this.info);
    }

    SharingApiClient.WaypointParty latestParty() {
        return this.latestParty;
    }

    /**
     * Java's && binds tighter than ||, so after the present and context checks this passes when
     * either the party is a local shell while the Hoplite integration is active, or a known party
     * server key equals the current server's key.
     */
    public boolean onCurrentNetwork() {
        SharingWorldContext current = SharingContextResolver.resolve(Minecraft.getInstance());
        return this.info.present()
                && current != null
                && (this.info.localOnly() && HoplitePartyIntegration.active()
                || !this.knownPartyServerKey.isBlank()
                && this.knownPartyServerKey.equals(current.serverKey()));
    }

    /**
     * Makes sure a local folder exists for a native party. Unless a server party is already
     * present, it represents that party as a local shell Info. Nothing happens when the waypoint
     * manager is missing or the owner or roster is blank or empty.
     */
    public void ensureLocalShell(String owner, List<String> roster, boolean owned) {
        WaypointManager manager = WaypointsClient.waypointManager;
        if (manager == null || owner == null || owner.isBlank() || roster == null || roster.isEmpty()) {
            return;
        }
        this.nativeCleanup.resume(nativeAccount());
        Waypoint folder = this.localFolderId == null ? null : manager.getById(this.localFolderId);
        // A remembered id can point at nothing or at a non-folder after the user deletes or
        // changes it. In either case a fresh empty folder is created, and the method returns if
        // creation fails.
        if (folder == null || folder.getType() != Waypoint.Type.FOLDER) {
            folder = manager.createEmptyFolder(DEFAULT_FOLDER_NAME, PARTY_COLOR);
            if (folder == null) return;
            this.localFolderId = folder.getId();
            // The empty folder's own hash becomes the agreed baseline, so onLocalWaypointsChanged
            // does not treat the new folder as a pending edit.
            this.localPayloadHash = WaypointSharingCodec.hash(
                    WaypointSharingCodec.snapshotFolder(manager, this.localFolderId));
            this.refreshTransientIds();
        }
        // A server party keeps its server-backed Info. Only the folder id is attached to it.
        if (this.info.present() && !this.info.localOnly()) {
            this.info = this.info.withLocalFolderId(this.localFolderId);
            return;
        }
        PartySyncService.Info shell = PartySyncService.Info.localShell(owner, owned, roster, this.localFolderId);
        // Owner names are compared ignoring case, and members are compared as sets, so order and
        // duplicates do not count. For example, a roster change from [Ann, Bo] to [Bo, Ann]
        // requests no sync, but adding Cy does.
        if (!this.info.localOnly()
                || !this.info.owner().equalsIgnoreCase(shell.owner())
                || !new HashSet<>(this.info.members()).equals(new HashSet<>(shell.members()))) {
            this.requestSync(false);
        }
        this.info = shell;
    }

    /**
     * Only a local shell is torn down here. Server-backed party state is left untouched.
     */
    public void clearLocalShell() {
        if (!this.info.localOnly()) return;
        this.clearLocalFolder();
        this.info = PartySyncService.Info.none();
    }

    /**
     * Tears down local party state after a native party ends and passes the departed Info to
     * native cleanup. That Info is the current one only when it is a local shell or its party's
     * server key matches the server now joined; otherwise it is the empty Info.
     */
    public void confirmNativePartyEnded(boolean disband, Consumer<WaypointSharingService.Result<String>> callback) {
        Minecraft client = Minecraft.getInstance();
        SharingWorldContext context = SharingContextResolver.resolve(client);
        PartySyncService.Info departed = this.info.localOnly()
                || context != null && this.knownPartyServerKey.equals(context.serverKey())
                ? this.info : PartySyncService.Info.none();
        this.nativeCleanup.confirmed(nativeAccount(), context, departed, disband);
        // Must run before onWorldJoin. onWorldJoin nulls localFolderId without removing the folder
        // tree, and the tree would then be left in the manager.
        this.clearLocalFolder();
        onWorldJoin();
        this.info = PartySyncService.Info.none();
        this.knownPartyServerKey = "";
        complete(client, callback, WaypointSharingService.Result.success(
                disband ? "Party disbanded." : "You left the party."));
    }

    public boolean nativePartyCleanupPending() {
        return this.nativeCleanup.pending(nativeAccount());
    }

    /**
     * Returns null when there is no world context or native cleanup blocks this account, so
     * callers must check for null before finishing the acceptance.
     */
    NativePartyCleanup.CreateAttempt beginInvitationAcceptance(SharingWorldContext context, String partyId) {
        return context == null || this.nativeCleanup.blocked(nativeAccount())
                ? null : this.nativeCleanup.beginAcceptance(nativeAccount(), context.serverKey(), partyId);
    }

    boolean finishInvitationAcceptance(NativePartyCleanup.CreateAttempt attempt) {
        return this.nativeCleanup.finishAcceptance(attempt);
    }

    /**
     * Name of the signed-in game user. Every native cleanup call is keyed by it.
     */
    private static String nativeAccount() {
        return Minecraft.getInstance().getUser().getName();
    }

    public PartySyncDiagnostics.Snapshot diagnostics() {
        return this.diagnostics.snapshot();
    }

    public List<PartySyncDiagnostics.Event> diagnosticEvents() {
        return this.diagnostics.drainEvents();
    }

    /**
     * Records an event tagged with the current read-pending and upload-pending flags.
     */
    private void trace(String kind, long revision, long requestId, long durationMs, long callbackQueueMs) {
        this.diagnostics.event(kind, revision, requestId, this.syncPending,
                this.updatePending, durationMs, callbackQueueMs);
    }

    /**
     * Reports the upload backlog and three flags: a read that must precede uploads is pending, an
     * upload is in flight, and a required pre-upload read is already due.
     */
    private void observeQueue(long now) {
        this.diagnostics.observe(now, this.uploads.pending(), this.syncPending && this.refreshBeforeUpload,
                this.updatePending, this.refreshBeforeUpload && now >= this.nextSyncAt);
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public synchronized Set<String> transientWaypointIds() {
        return Set.copyOf(this.transientIds);
    }

    /**
     * A waypoint counts as received when it sits in the party folder tree and the local player is
     * not the logical owner.
     */
    public synchronized boolean isReceivedWaypoint(String waypointId) {
        return !this.info.owned() && this.transientIds.contains(waypointId);
    }

    /**
     * Resets all per-world sync state. Incrementing lifecycleGeneration makes every in-flight
     * read, upload and party action ignore its result. info, knownPartyServerKey and the folder
     * tree itself are left alone, so callers ending a party clear the folder first and reset info
     * afterwards. A zero nextSyncAt together with recovery.request lets the next tick read at
     * once.
     */
    void onWorldJoin() {
        this.localPresence.reset();
        this.edits.clear();
        this.recovery.request();
        this.diagnostics.reset();
        this.refreshes.invalidate();
        this.refreshBeforeUpload = false;
        this.refreshRequestedAt = 0L;
        this.lifecycleGeneration++;
        this.latestParty = null;
        this.uploads.consumed();
        this.localFolderId = null;
        this.localContextEpoch = 0L;
        this.localRevision = 0L;
        this.localPayloadHash = "";
        this.dimensionSwitchSnapshot = null;
        this.dimensionSnapshots.clear();
        // The public readers of transientIds are synchronized, so it is cleared under the same
        // lock.
        synchronized (this) {
            this.transientIds.clear();
        }
        this.nextSyncAt = 0L;
        this.syncPending = false;
        this.updatePending = false;
    }

    void onWorldDisconnect() {
        this.onWorldJoin();
    }

    /**
     * Resets request state after losing the session and also resets notifications. Unlike
     * onWorldJoin it keeps revision, hash and edit state. A local shell survives with its folder,
     * while a server-backed party loses its folder and Info.
     */
    void onAuthUnavailable() {
        this.localPresence.reset();
        this.recovery.request();
        this.notifications.reset();
        this.refreshes.invalidate();
        this.refreshBeforeUpload = false;
        this.refreshRequestedAt = 0L;
        this.lifecycleGeneration++;
        this.syncPending = false;
        this.updatePending = false;
        this.nextSyncAt = 0L;
        if (!this.info.localOnly()) {
            this.clearLocalFolder();
            this.info = PartySyncService.Info.none();
        }
        this.knownPartyServerKey = "";
    }

    /**
     * Runs after any local waypoint change. Transient ids are always refreshed, but an upload is
     * queued only for an active, editable party whose folder now hashes differently from the
     * agreed baseline. For example, renaming a waypoint in the folder changes the hash and marks
     * the queue, and the next tick's publishQueued sends it.
     */
    void onLocalWaypointsChanged() {
        this.refreshTransientIds();
        if (!this.info.active() || !this.info.canEdit() || this.localFolderId == null) {
            return;
        }
        if (this.localSnapshotHash().equals(this.localPayloadHash)) {
            return;
        }
        // This only records when the change happened. The upload itself is sent later by
        // publishQueued.
        this.uploads.changed(System.currentTimeMillis());
        this.observeQueue(System.currentTimeMillis());
    }

    /**
     * Saves the current folder together with its epoch, revision, hash and edit checkpoint under
     * the dimension being left, so returning to it can restore that state. It then drops
     * everything in flight by incrementing the lifecycle and invalidating refreshes, empties the
     * upload queue, and requires a read before the next upload.
     */
    public void beginDimensionChange() {
        Waypoint folder = this.localFolderId == null ? null : WaypointsClient.waypointManager.getById(this.localFolderId);
        this.dimensionSwitchSnapshot = this.info.present() && folder != null
                ? WaypointSharingCodec.snapshotFolder(WaypointsClient.waypointManager, this.localFolderId) : null;
        if (this.dimensionSwitchSnapshot != null) {
            this.dimensionSnapshots.remember(WaypointsClient.getActiveDimensionId(),
                    this.dimensionSwitchSnapshot, this.localContextEpoch, this.localRevision,
                    this.localPayloadHash, this.edits.checkpoint());
        }
        this.lifecycleGeneration++;
        this.refreshes.invalidate();
        this.syncPending = false;
        this.updatePending = false;
        this.uploads.consumed();
        this.refreshBeforeUpload = true;
        this.refreshRequestedAt = 0L;
        // Force a fresh read for the destination dimension.
        this.requestSync(false);
    }

    /**
     * Restores party state for the dimension just entered. The template is the snapshot taken by
     * beginDimensionChange, or else the last server folder. The folder and baseline are rebuilt
     * from the view that dimensionSnapshots returns.
     */
    public void finishDimensionChange() {
        this.edits.clear();
        if (!this.info.present()) {
            this.dimensionSwitchSnapshot = null;
            return;
        }
        JsonObject template = this.dimensionSwitchSnapshot != null
                ? this.dimensionSwitchSnapshot
                : this.latestParty == null ? null : this.latestParty.folder();
        PartyDimensionSnapshots.View view = this.dimensionSnapshots.restoreView(
                WaypointsClient.getActiveDimensionId(), template);
        JsonObject snapshot = view.payload();
        this.dimensionSwitchSnapshot = null;
        // No payload for this dimension, so the folder id is forgotten without removing any
        // waypoints and a read is made as soon as tick allows.
        if (snapshot == null) {
            this.localFolderId = null;
            this.refreshTransientIds();
            this.nextSyncAt = 0L;
            return;
        }
        // Passing null as the existing id imports the snapshot as a new folder. A null return
        // means the import failed, and a read is scheduled instead.
        String imported = WaypointSharingCodec.replaceSharedFolder(WaypointsClient.waypointManager, null, snapshot);
        if (imported == null) {
            this.nextSyncAt = 0L;
            return;
        }
        this.localFolderId = imported;
        this.localRevision = view.revision();
        this.localContextEpoch = view.contextEpoch();
        this.edits.restore(view.edits());
        this.normalizeLocalPartyFolderName();
        this.setGuestLock(this.info.canEdit());
        // A blank saved hash means there is no recorded baseline, so the hash of the imported
        // folder is used.
        this.localPayloadHash = view.hash().isBlank() ? this.localSnapshotHash() : view.hash();
        // Without saved edits, the imported folder becomes the rebase baseline for the current
        // server context.
        if (view.edits() == null && this.latestParty != null) {
            this.edits.acknowledged(this.info.partyId(), this.latestParty.contextEpoch(),
                    WaypointSharingCodec.snapshotFolder(WaypointsClient.waypointManager, this.localFolderId));
        }
        this.refreshTransientIds();
        this.info = this.info.withLocalFolderId(this.localFolderId);
    }

    /**
     * Zeroing nextSyncAt lets the next tick read, unless a read is already in flight or pending
     * uploads hold it back. Notifications are synced as well only when asked for.
     */
    void requestSync(boolean includeNotifications) {
        this.localPresence.request();
        this.recovery.request();
        this.trace("refresh_requested", this.localRevision, 0L, 0L, 0L);
        this.nextSyncAt = 0L;
        if (includeNotifications) this.notifications.requestSync();
    }

    public void requestImmediateSync() {
        this.requestSync(false);
    }

    /**
     * Drives sync once per call through a series of gates. It stops when input is missing, when
     * the token is under a retry-after, while native cleanup blocks the account, and when there is
     * neither the integration nor a party. It also stops when the recovery schedule refuses the
     * read. Then it ticks presence and notifications, flushes queued uploads, and starts a party
     * read if one is due.
     */
    void tick(Minecraft client, SharingWorldContext context, String token, boolean live) {
        if (client == null || context == null || token == null || token.isBlank()) return;
        if (this.api.retryAfterMillis(token) > 0L) return;
        this.nativeCleanup.tick(client, this.api, nativeAccount(), token);
        if (this.nativeCleanup.blocked(nativeAccount())) return;
        if (!HoplitePartyIntegration.active() && !this.info.present()) return;
        this.localPresence.tick(client, this.api, context, token, this.info,
                System.currentTimeMillis());
        if (!this.recovery.canRead(this.info.localOnly(), this.auth.snapshot().paid(),
                HoplitePartyIntegration.awaitingAcceptedParty())) return;
        this.notifications.tick(client, token, live);
        // Captured before the read so the callback can detect a world, auth or dimension change
        // that happens while the read is in flight.
        long expectedLifecycle = this.lifecycleGeneration;
        long now = System.currentTimeMillis();
        this.diagnostics.tick(now);
        this.observeQueue(now);
        this.publishQueued(client, token, context, now);
        // One read at a time, and none before the deadline.
        if (this.syncPending || now < this.nextSyncAt) return;
        // Records the first moment this read was wanted. The deferral checks below measure from
        // it.
        if (this.refreshRequestedAt == 0L) this.refreshRequestedAt = now;
        // While an upload is in flight, the read waits until the upload schedule judges it
        // overdue.
        if (this.updatePending
                && !this.uploads.refreshOverdue(now, this.refreshRequestedAt)) return;
        // Hold the read back while local edits are waiting to be uploaded.
        if (!this.updatePending && this.localPartyEditable()
                && this.deferRefresh(now)) return;
        this.syncPending = true;
        long recoveryRequest = this.recovery.started();
        long readRequest = this.refreshes.begin();
        long readStarted = System.nanoTime();
        this.trace("read_started", this.localRevision, readRequest, 0L, 0L);
        this.refreshRequestedAt = 0L;
        this.observeQueue(now);
        // For example, at now = 1000 a live session without confirmed disconnects reads next at
        // 301000; otherwise the next read is at 31000.
        this.nextSyncAt = now + (live && !HoplitePartyIntegration.hasConfirmedDisconnects()
                ? 300_000L : SYNC_INTERVAL_MS);
        // The completion time is taken on the response thread before the hop to the client thread,
        // so the second duration in the trace is the wait for client.execute.
        this.api.party(token, context).whenComplete((party, error) -> {
            long readCompleted = System.nanoTime();
            client.execute(() -> {
                // A read started before a lifecycle change is dropped without any trace.
                if (expectedLifecycle != this.lifecycleGeneration) return;
                this.trace(error == null ? "read_completed" : "read_failed",
                        party == null ? 0L : party.revision(), readRequest,
                        TimeUnit.NANOSECONDS.toMillis(
                                readCompleted - readStarted),
                        TimeUnit.NANOSECONDS.toMillis(
                                System.nanoTime() - readCompleted));
                // refreshes rejects superseded read ids. The response is then only traced, and no
                // state changes.
                if (!this.refreshes.accepts(readRequest)) {
                    this.trace("read_discarded", party == null ? 0L : party.revision(),
                            readRequest, 0L, 0L);
                    return;
                }
                this.syncPending = false;
                // When rate limited, the next read waits for the server's retry-after delay.
                if (SharingRetryBackoff.isThrottled(error)) {
                    this.recovery.throttled(recoveryRequest);
                    this.nextSyncAt = System.currentTimeMillis()
                            + SharingRetryBackoff.retryAfterMillis(error);
                    return;
                }
                boolean retryRecovery = this.recovery.completed(recoveryRequest, error != null);
                if (error != null && this.info.localOnly() && retryRecovery) {
                    // Retry a local shell's recovery read sooner than the
                    // normal synchronization interval.
                    this.nextSyncAt = Math.min(this.nextSyncAt,
                            System.currentTimeMillis() + 2_000L);
                }
                this.observeQueue(System.currentTimeMillis());
                // refreshes.complete receives the read id and whether an upload is in flight, and
                // decides when the given action runs.
                if (error == null && expectedLifecycle == this.lifecycleGeneration) {
                    if (this.updatePending) this.trace("read_deferred",
                            party == null ? 0L : party.revision(), readRequest, 0L, 0L);
                    this.refreshes.complete(readRequest, this.updatePending, () -> {
                        // Drop the response if the lifecycle moved on while
                        // it was deferred.
                        if (expectedLifecycle != this.lifecycleGeneration) return;
                        this.refreshBeforeUpload = false;
                        this.reconcile(client, token, context, party, readRequest);
                        this.publishQueued(client, token, context, System.currentTimeMillis());
                    });
                } else if (error != null && this.refreshBeforeUpload) {
                    this.nextSyncAt = System.currentTimeMillis() + SYNC_INTERVAL_MS;
                }
            });
        });
    }

    /**
     * Records when the read was first wanted if that is not yet known, then lets the upload
     * schedule decide whether queued edits should still hold the read back.
     */
    private boolean deferRefresh(long now) {
        if (this.refreshRequestedAt == 0L) this.refreshRequestedAt = now;
        return this.uploads.deferRefresh(now, this.refreshRequestedAt, this.refreshBeforeUpload);
    }

    /**
     * Uploading needs a known server party that allows editing and is active, and a local folder
     * that still exists as a folder. The party must also be in the context epoch the folder was
     * matched in, with a server revision already recorded, which localRevision > 0 shows.
     */
    private boolean localPartyEditable() {
        Waypoint folder = this.localFolderId == null ? null
                : WaypointsClient.waypointManager.getById(this.localFolderId);
        return this.latestParty != null && this.info.canEdit() && this.info.active()
                && folder != null && folder.getType() == Waypoint.Type.FOLDER
                && this.latestParty.contextEpoch() == this.localContextEpoch
                && this.localRevision > 0L;
    }

    // Uploads queued local edits once the upload schedule allows it.
    private void publishQueued(Minecraft client, String token, SharingWorldContext context, long now) {
        // Throttled or not yet allowed by the schedule, so the queue is left as it is for a later
        // tick.
        if (this.api.retryAfterMillis(token) > 0L
                || !this.uploads.canUpload(now, this.updatePending, this.refreshBeforeUpload)) return;
        // Edits cannot be uploaded in this state, so the queue is dropped. When a folder exists, a
        // read is forced so the state can become editable again.
        if (!this.localPartyEditable()) {
            if (this.localFolderId != null) this.nextSyncAt = 0L;
            this.uploads.consumed();
            return;
        }
        JsonObject payload = WaypointSharingCodec.snapshotFolder(
                WaypointsClient.waypointManager, this.localFolderId);
        String hash = WaypointSharingCodec.hash(payload);
        // The folder matches the agreed baseline, so there is nothing to send.
        if (hash.equals(this.localPayloadHash)) {
            this.uploads.consumed();
            return;
        }
        // localPartyEditable has just checked that latestParty is not null.
        this.publish(client, token, context, this.latestParty, payload);
    }

    public void create(Waypoint seed, List<String> members, Consumer<WaypointSharingService.Result<String>> callback) {
        // Uses the signed-in sharing account's game username as the host.
        this.create(seed, members, SharingAuthService.get().snapshot().minecraftUsername(), callback);
    }

    public void create(Waypoint seed, List<String> members, String hostUsername,
            Consumer<WaypointSharingService.Result<String>> callback) {
        this.create(seed, members, hostUsername, false, callback);
    }

    /**
     * Creates a party with no seed waypoint through the offer service. The member list is empty
     * when the host is the local user, and otherwise it holds just the host.
     */
    void createForPromotion(String host, Consumer<WaypointSharingService.Result<String>> callback) {
        this.create(null, WaypointSharingService.isLocalUsername(host) ? List.of() : List.of(host),
                host, true, callback);
    }

    /**
     * Validates the request in order: native cleanup, self in members, an existing server party, a
     * missing token, then the world context. Each check fails through the callback. A local shell
     * does not block creation. After the checks it picks or creates the folder, sends the create
     * request, and adopts the party on success.
     */
    private void create(Waypoint seed, List<String> members, String hostUsername, boolean promotion,
            Consumer<WaypointSharingService.Result<String>> callback) {
        Minecraft client = Minecraft.getInstance();
        SharingWorldContext context = SharingContextResolver.resolve(client);
        String token = this.auth.sessionToken();
        if (this.nativeCleanup.blocked(nativeAccount())) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "Waiting for the previous Party Folder to close."));
            return;
        }
        long expectedLifecycle = this.lifecycleGeneration;
        if (members != null && members.stream().anyMatch(WaypointSharingService::isLocalUsername)) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "You cannot share with yourself."));
            return;
        }
        if (this.info.present() && !this.info.localOnly()) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "You already have an active Party Folder."));
            return;
        }
        if (token.isBlank()) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "Minecraft account verification is required before sharing."));
            return;
        }
        if (context == null || !context.valid()) {
            complete(client, callback, WaypointSharingService.Result.failure(SharingContextResolver.unavailableMessage(client)));
            return;
        }
        WaypointManager manager = WaypointsClient.waypointManager;
        // The existing shell is reused only when there is no seed.
        Waypoint existingShell = seed == null && this.localFolderId != null
                ? manager.getById(this.localFolderId) : null;
        // Folder choice: a seed that is itself a folder, then the existing shell, then a new empty
        // folder. For example, a plain waypoint as seed always gets a new folder.
        Waypoint folder = seed != null && seed.getType() == Waypoint.Type.FOLDER
                ? seed : existingShell != null ? existingShell
                : manager.createEmptyFolder(DEFAULT_FOLDER_NAME, PARTY_COLOR);
        // True only when a new folder was made here. Only such a folder is removed again on
        // failure.
        boolean createdFolder = folder != seed && folder != existingShell;
        // A null folder means createEmptyFolder failed. The seed movability check applies only
        // when a new folder was made for a seed.
        if (folder == null || createdFolder && seed != null && !canMoveIntoParty(seed)) {
            if (folder != null) manager.removeWaypoint(folder);
            complete(client, callback, WaypointSharingService.Result.failure(
                    "That waypoint cannot be placed in a Party Folder."));
            return;
        }
        if (createdFolder && seed != null && manager.getById(seed.getId()) == null) {
            manager.removeWaypoint(folder);
            complete(client, callback, WaypointSharingService.Result.failure(
                    "Could not create the Party Folder."));
            return;
        }

        // The snapshot is taken before the seed is moved, so the server first receives the folder
        // without it.
        JsonObject payload = WaypointSharingCodec.snapshotFolder(manager, folder.getId());
        SharingEditAttribution.annotateLocalChanges(payload, SharingEditAttribution.localUsername());
        // Every begun attempt is closed by finishCreate in the callback, whatever the outcome.
        NativePartyCleanup.CreateAttempt attempt = this.nativeCleanup.beginCreate(
                nativeAccount(), context.serverKey());
        CompletableFuture<SharingApiClient.WaypointParty> creation = promotion
                ? SharingOfferService.get().power(token, context, hostUsername,
                        members == null ? List.of() : members, payload, null)
                : this.api.createParty(token, context, hostUsername,
                        members == null ? List.of() : members, payload);
        // finishCreate runs before the lifecycle check, so the attempt is closed even when the
        // result is then dropped. Unlike the other actions, a dropped result still reports a
        // failure to the callback.
        creation.whenComplete((party, error) -> client.execute(() -> {
            this.nativeCleanup.finishCreate(attempt, party);
            if (expectedLifecycle != this.lifecycleGeneration) {
                complete(client, callback, WaypointSharingService.Result.failure(
                        "The party changed while the request was pending."));
                return;
            }
            if (error == null) {
                // The world or the folder may have changed while the request
                // was pending; only adopt the party if both are still current.
                SharingWorldContext currentContext = SharingContextResolver.resolve(client);
                // The manager, the folder object and the world instance key must all be the same
                // as when the request began. A zero nextSyncAt then lets a read show the real
                // state.
                if (manager != WaypointsClient.waypointManager
                        || manager.getById(folder.getId()) != folder
                        || currentContext == null
                        || !context.instanceKey().equals(currentContext.instanceKey())) {
                    this.nextSyncAt = 0L;
                    complete(client, callback, WaypointSharingService.Result.failure(
                            "The world changed while the Party Folder started. "
                                    + "Reopen sharing to check its status."));
                    return;
                }
                if (createdFolder && seed != null) {
                    // Move the selected waypoint only after the server
                    // accepted the party.
                    manager.removeWaypointFromGroup(seed.getId());
                    manager.removeWaypointFromFolder(seed.getId());
                    manager.addMemberToFolder(folder, seed);
                }
                this.adoptLocalParty(party, folder.getId(), payload);
                if (createdFolder && seed != null) {
                    // The created party does not contain the moved waypoint
                    // yet, so publish the folder with it right away.
                    JsonObject localPayload = WaypointSharingCodec.snapshotFolder(
                            manager, folder.getId());
                    this.publish(client, token, context, party, localPayload);
                }
                WaypointsClient.saveWaypoints();
                complete(client, callback, WaypointSharingService.Result.success(
                        "Party Folder started."));
                return;
            }
            // The server already has a party for this player, so creation is replaced by a read of
            // that party.
            if (isApiError(error, "already_in_party")) {
                this.recoverExistingParty(client, token, context, manager, folder, createdFolder,
                        callback, error);
                return;
            }
            // Any other failure removes only a folder created here. A seed folder or shell is
            // kept.
            if (createdFolder) manager.removeWaypoint(folder);
            WaypointsClient.saveWaypoints();
            complete(client, callback, WaypointSharingService.Result.failure(message(error)));
        }));
    }

    /**
     * Reads the party that blocked creation. The folder created for the attempt is removed either
     * way, but only if it is still the same object in the manager. A found party is reconciled
     * with read id 0. When the read finds no party, the original create error is reported;
     * otherwise the read error is reported.
     */
    private void recoverExistingParty(Minecraft client, String token, SharingWorldContext context,
            WaypointManager manager, Waypoint attemptedFolder, boolean createdFolder,
            Consumer<WaypointSharingService.Result<String>> callback, Throwable createError) {
        long expectedLifecycle = this.lifecycleGeneration;
        this.api.party(token, context).whenComplete((existing, recoveryError) -> client.execute(() -> {
            if (expectedLifecycle != this.lifecycleGeneration) {
                complete(client, callback, WaypointSharingService.Result.failure(
                        "The party changed while the request was pending."));
                return;
            }
            if (recoveryError == null && existing != null) {
                if (createdFolder && manager.getById(attemptedFolder.getId()) == attemptedFolder) {
                    manager.removeWaypoint(attemptedFolder);
                }
                this.reconcile(client, token, context, existing, 0L);
                WaypointsClient.saveWaypoints();
                complete(client, callback, WaypointSharingService.Result.success(
                        "Existing Party Folder restored."));
                return;
            }
            if (createdFolder && manager.getById(attemptedFolder.getId()) == attemptedFolder) {
                manager.removeWaypoint(attemptedFolder);
            }
            WaypointsClient.saveWaypoints();
            complete(client, callback, WaypointSharingService.Result.failure(
                    recoveryError == null ? message(createError) : message(recoveryError)));
        }));
    }

    /**
     * Folders, death waypoints and automatic waypoints cannot be moved into a party. A null
     * waypoint is refused as well.
     */
    private static boolean canMoveIntoParty(Waypoint waypoint) {
        return waypoint != null
                && waypoint.getType() != Waypoint.Type.FOLDER
                && !waypoint.isDeathWaypoint()
                && !waypoint.isAutoSupplyDrop()
                && !waypoint.isAutoPickWaypoint()
                && !WaypointsClient.isAutoPickWaypoint(waypoint);
    }

    public void invite(String username, Consumer<WaypointSharingService.Result<String>> callback) {
        this.invite(username, true, callback);
    }

    public void inviteFolderOnly(String username, Consumer<WaypointSharingService.Result<String>> callback) {
        this.invite(username, false, callback);
    }

    /**
     * Stops when the name is the local user's, or when there is no party or world context. The
     * Hoplite path lets the integration handle a linked member first; otherwise it needs the
     * logical owner, while a folder-only invite needs coordinate rights. Success forces a read
     * and, on the Hoplite path, also invites the linked player.
     */
    private void invite(String username, boolean inviteToHoplite,
            Consumer<WaypointSharingService.Result<String>> callback) {
        Minecraft client = Minecraft.getInstance();
        SharingWorldContext context = SharingContextResolver.resolve(client);
        PartySyncService.Info current = this.info;
        if (WaypointSharingService.isLocalUsername(username)) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "You cannot share with yourself."));
            return;
        }
        if (!current.present() || context == null) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "Only the party host can invite players."));
            return;
        }
        if (inviteToHoplite
                && HoplitePartyIntegration.inviteLinkedMember(current.partyId(), username, callback)) return;
        if (inviteToHoplite ? !current.owned() : !current.canCoordinate()) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "Only the party host or a permitted Hoplite party member can invite players."));
            return;
        }
        long expectedLifecycle = this.lifecycleGeneration;
        this.api.inviteParty(this.auth.sessionToken(), context, current.partyId(), username)
                .whenComplete((ignored, error) -> client.execute(() -> {
                    if (expectedLifecycle != this.lifecycleGeneration) return;
                    if (error == null) {
                        this.nextSyncAt = 0L;
                        if (inviteToHoplite) {
                            HoplitePartyIntegration.inviteLinkedPlayer(current.partyId(), username);
                        }
                    }
                    complete(client, callback, error == null
                            ? WaypointSharingService.Result.success(username + " was invited to the party.")
                            : WaypointSharingService.Result.failure(message(error)));
                }));
    }

    /**
     * The integration handles linked members; any other name is removed from the folder party
     * only.
     */
    public void removeMember(String username, Consumer<WaypointSharingService.Result<String>> callback) {
        if (HoplitePartyIntegration.removeLinkedMember(username, callback)) return;
        this.removeMemberFromFolder(username, callback);
    }

    /**
     * Needs a present party with coordinate rights. Success forces a read so the roster updates.
     */
    public void removeMemberFromFolder(String username, Consumer<WaypointSharingService.Result<String>> callback) {
        Minecraft client = Minecraft.getInstance();
        PartySyncService.Info current = this.info;
        if (!current.present() || !current.canCoordinate()) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "Only the party host can remove players."));
            return;
        }
        long expectedLifecycle = this.lifecycleGeneration;
        this.api.removePartyMember(this.auth.sessionToken(), current.partyId(), username)
                .whenComplete((ignored, error) -> client.execute(() -> {
                    if (expectedLifecycle != this.lifecycleGeneration) return;
                    if (error == null) this.nextSyncAt = 0L;
                    complete(client, callback, error == null
                            ? WaypointSharingService.Result.success(username + " was removed from the party.")
                            : WaypointSharingService.Result.failure(message(error)));
                }));
    }

    public void leave(Consumer<WaypointSharingService.Result<String>> callback) {
        if (HoplitePartyIntegration.leaveLinkedParty(callback)) return;
        this.leaveFolderOnly(callback);
    }

    /**
     * Only the integration can transfer party ownership. If it does not take the request, the
     * callback gets a failure.
     */
    public void transferOwnership(String username, Consumer<WaypointSharingService.Result<String>> callback) {
        if (HoplitePartyIntegration.transferLinkedOwnership(username, callback)) return;
        complete(Minecraft.getInstance(), callback, WaypointSharingService.Result.failure(
                "Party ownership can only be transferred through Hoplite Party Management."));
    }

    /**
     * The target must be non-null and, according to localPresence, among the integration's party
     * members. Success forces a read so the new leader's rights show up.
     */
    public void transferFolderOwnership(String username,
            Consumer<WaypointSharingService.Result<String>> callback) {
        Minecraft client = Minecraft.getInstance();
        PartySyncService.Info current = this.info;
        if (!current.present() || !current.canCoordinate() || username == null
                || !this.localPresence.containsMember(
                HoplitePartyIntegration.partyMembers(), username)) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    "That player is no longer in the party."));
            return;
        }
        long expectedLifecycle = this.lifecycleGeneration;
        this.api.transferParty(this.auth.sessionToken(), current.partyId(), username)
                .whenComplete((ignored, error) -> client.execute(() -> {
                    if (expectedLifecycle != this.lifecycleGeneration) return;
                    if (error == null) this.nextSyncAt = 0L;
                    complete(client, callback, error == null
                            ? WaypointSharingService.Result.success(
                            username + " now leads the Party Folder.")
                            : WaypointSharingService.Result.failure(message(error)));
                }));
    }

    public void leaveFolderOnly(Consumer<WaypointSharingService.Result<String>> callback) {
        this.partyAction(false, callback);
    }

    public void disband(Consumer<WaypointSharingService.Result<String>> callback) {
        if (HoplitePartyIntegration.disbandLinkedParty(callback)) return;
        this.disbandFolderOnly(callback);
    }

    public void disbandFolderOnly(Consumer<WaypointSharingService.Result<String>> callback) {
        this.partyAction(true, callback);
    }

    /**
     * A local shell is torn down at once without any request. Disbanding needs coordinate rights,
     * and leaving is refused to the logical owner. A successful request tears down like
     * confirmNativePartyEnded, while a failed one leaves all state as it was.
     */
    private void partyAction(boolean disband, Consumer<WaypointSharingService.Result<String>> callback) {
        Minecraft client = Minecraft.getInstance();
        PartySyncService.Info current = this.info;
        if (current.localOnly()) {
            this.clearLocalFolder();
            this.onWorldJoin();
            this.info = PartySyncService.Info.none();
            this.knownPartyServerKey = "";
            complete(client, callback, WaypointSharingService.Result.success(
                    disband ? "Party disbanded." : "You left the party."));
            return;
        }
        if (!current.present() || (disband ? !current.canCoordinate() : current.owned())) {
            complete(client, callback, WaypointSharingService.Result.failure(
                    disband ? "Only the party host can disband the party." : "The party host must disband the party."));
            return;
        }
        long expectedLifecycle = this.lifecycleGeneration;
        CompletableFuture<Void> request = disband
                ? this.api.disbandParty(this.auth.sessionToken(), current.partyId())
                : this.api.leaveParty(this.auth.sessionToken(), current.partyId());
        request.whenComplete((ignored, error) -> client.execute(() -> {
            if (expectedLifecycle != this.lifecycleGeneration) return;
            if (error == null) {
                this.clearLocalFolder();
                this.onWorldJoin();
                this.info = PartySyncService.Info.none();
                this.knownPartyServerKey = "";
            }
            complete(client, callback, error == null
                    ? WaypointSharingService.Result.success(disband ? "Party disbanded." : "You left the party.")
                    : WaypointSharingService.Result.failure(message(error)));
        }));
    }

    /**
     * Applies a server read. It ignores folders for another dimension, drops party state when
     * there is no party except for a local shell, and keeps a local shell for an inactive party.
     * Otherwise it creates, imports, keeps, uploads or replaces the local folder by comparing
     * revisions and hashes. info is rebuilt from the API at each exit after a party is accepted.
     */
    private void reconcile(Minecraft client, String token, SharingWorldContext context,
            SharingApiClient.WaypointParty party, long readRequest) {
        this.trace("reconcile", party == null ? 0L : party.revision(), readRequest, 0L, 0L);
        // latestParty stays unchanged here, and the 2-second retry carries refreshBeforeUpload so
        // uploads wait for the right dimension.
        if (party != null && party.folder() != null
                && !context.dimensionKey().equals(party.dimensionKey())) {
            // The response belongs to another dimension; read again shortly.
            this.refreshBeforeUpload = true;
            this.nextSyncAt = System.currentTimeMillis() + 2_000L;
            this.trace("dimension_response_ignored", party.revision(), readRequest, 0L, 0L);
            return;
        }
        // Stored even when null, which makes localPartyEditable false until a party returns.
        this.latestParty = party;
        if (party == null) {
            if (this.info.localOnly()) {
                // Keep the local shell until a party appears.
                return;
            }
            HoplitePartyIntegration.folderUnavailable(this.info.partyId(), this.info.owner());
            this.clearLocalFolder();
            this.info = PartySyncService.Info.none();
            this.knownPartyServerKey = "";
            return;
        }
        this.knownPartyServerKey = party.serverKey();
        // Presence observations are only taken from a party on the server now joined.
        if (context.serverKey().equals(party.serverKey())) {
            HoplitePartyIntegration.observeConnected(party.presenceObservedAt());
        }
        // Must be read before info is replaced below.
        boolean permissionChanged = this.info.canEdit() != party.canEdit();
        this.info = PartySyncService.Info.fromApi(party, this.localFolderId);
        // An inactive party keeps a local folder through ensureLocalShell. The Info is then
        // rebuilt from the API so the party's fields are used rather than the shell's.
        if (!"active".equals(party.status())) {
            this.ensureLocalShell(party.owner(), combinedRoster(party), PartySyncService.Info.logicalOwner(party));
            this.info = PartySyncService.Info.fromApi(party, this.localFolderId);
            return;
        }
        SharingPlayerIdentities.remember(party.owner(), party.ownerUuid(), party.memberUuids());
        // The server party has no folder yet. A coordinator with no upload in flight creates or
        // reuses a local folder, takes the server epoch and revision, and uploads the folder as
        // the first content.
        if (party.folder() == null) {
            if (party.canCoordinate() && !this.updatePending) {
                Waypoint folder = this.localFolderId == null ? null
                        : WaypointsClient.waypointManager.getById(this.localFolderId);
                if (folder == null || folder.getType() != Waypoint.Type.FOLDER) {
                    folder = WaypointsClient.waypointManager.createEmptyFolder(
                            DEFAULT_FOLDER_NAME, PARTY_COLOR);
                    this.localFolderId = folder.getId();
                }
                this.localContextEpoch = party.contextEpoch();
                this.localRevision = party.revision();
                JsonObject payload = WaypointSharingCodec.snapshotFolder(
                        WaypointsClient.waypointManager, this.localFolderId);
                this.localPayloadHash = WaypointSharingCodec.hash(payload);
                this.refreshTransientIds();
                this.publish(client, token, context, party, payload);
            }
            this.info = PartySyncService.Info.fromApi(party, this.localFolderId);
            return;
        }

        String remoteHash = WaypointSharingCodec.hash(party.folder());
        Waypoint localFolder = this.localFolderId == null ? null
                : WaypointsClient.waypointManager.getById(this.localFolderId);
        // No local folder, so the server folder is imported as new and becomes the agreed baseline
        // and the rebase baseline.
        if (localFolder == null) {
            String imported = WaypointSharingCodec.replaceSharedFolder(
                    WaypointsClient.waypointManager, null, party.folder());
            if (imported != null) {
                this.localFolderId = imported;
                this.normalizeLocalPartyFolderName();
                this.localContextEpoch = party.contextEpoch();
                this.localRevision = party.revision();
                this.setGuestLock(party.canEdit());
                this.localPayloadHash = this.localSnapshotHash();
                this.edits.acknowledged(party.partyId(), party.contextEpoch(),
                        WaypointSharingCodec.snapshotFolder(WaypointsClient.waypointManager,
                                this.localFolderId));
                this.refreshTransientIds();
                this.timing.applied(client, party);
                this.trace("applied", party.revision(), readRequest, 0L, 0L);
            }
            this.info = PartySyncService.Info.fromApi(party, this.localFolderId);
            return;
        }

        this.setGuestLock(party.canEdit());
        // For example, with localRevision 5 a server revision of 4 leaves the local state as it
        // is.
        if (party.revision() < this.localRevision) {
            // The server snapshot is older than the local revision; keep the
            // local state.
            this.refreshTransientIds();
            this.info = PartySyncService.Info.fromApi(party, this.localFolderId);
            return;
        }
        // Continuing the example: revision 6, or a permission change, replaces the folder with the
        // server copy, and editors rebase their edits onto it. At revision 5 an editor uploads
        // differing edits, while a viewer with local changes is overwritten.
        if (party.revision() > this.localRevision || permissionChanged) {
            this.replaceWithRemote(party, remoteHash, readRequest);
        } else if (party.canEdit()) {
            JsonObject localPayload = WaypointSharingCodec.snapshotFolder(
                    WaypointsClient.waypointManager, this.localFolderId);
            String localHash = WaypointSharingCodec.hash(localPayload);
            // Only one upload runs at a time; later changes stay queued.
            if (!localHash.equals(this.localPayloadHash) && !this.updatePending) {
                this.publish(client, token, context, party, localPayload);
            }
        } else if (!this.localSnapshotHash().equals(this.localPayloadHash)) {
            this.replaceWithRemote(party, remoteHash, readRequest);
        }
        this.refreshTransientIds();

        this.info = PartySyncService.Info.fromApi(party, this.localFolderId);
    }

    /**
     * Uploads a folder payload as the next revision after localRevision. When throttled it only
     * marks the queue changed. The hash of the annotated payload becomes the agreed baseline once
     * the server acknowledges it. The queue is consumed before sending, so edits made while in
     * flight mark it again.
     */
    private void publish(Minecraft client, String token, SharingWorldContext context,
            SharingApiClient.WaypointParty party, JsonObject payload) {
        if (this.api.retryAfterMillis(token) > 0L) {
            this.uploads.changed(System.currentTimeMillis());
            return;
        }
        SharingEditAttribution.annotateLocalChanges(payload, SharingEditAttribution.localUsername());
        String payloadHash = WaypointSharingCodec.hash(payload);
        this.observeQueue(System.currentTimeMillis());
        this.updatePending = true;
        long queuedMs = this.uploads.queuedMs(System.currentTimeMillis());
        this.diagnostics.uploading(queuedMs);
        long uploadRequest = this.diagnostics.uploadId();
        this.trace("upload_started", this.localRevision, uploadRequest, queuedMs, 0L);
        this.uploads.consumed();
        String expectedFolderId = this.localFolderId;
        long expectedLifecycle = this.lifecycleGeneration;
        PartyTimingDiagnostics.Upload upload = this.timing.begin(payload, queuedMs);
        this.api.updateParty(token, context, party.partyId(), party.contextEpoch(), this.localRevision, upload.folder())
                .whenComplete((revision, error) -> {
                    // Elapsed time is measured on the response thread, before waiting for the
                    // client thread.
                    long elapsedMs = upload.elapsedMs();
                    long completedAtNanos = System.nanoTime();
                    client.execute(() -> {
                        // On a lifecycle change updatePending stays set here, but every lifecycle
                        // change also clears it.
                        if (expectedLifecycle != this.lifecycleGeneration) return;
                        this.updatePending = false;
                        this.observeQueue(System.currentTimeMillis());
                        this.diagnostics.completed(elapsedMs,
                                TimeUnit.NANOSECONDS.toMillis(
                                        System.nanoTime() - completedAtNanos),
                                error == null ? revision : -1L);
                        this.trace(error == null ? "upload_acknowledged" : "upload_failed",
                                error == null ? revision : -1L, uploadRequest, elapsedMs,
                                TimeUnit.NANOSECONDS.toMillis(
                                        System.nanoTime() - completedAtNanos));
                        // The acknowledgement is applied only if the party is still the current
                        // one and the local folder id is unchanged. The server's returned revision
                        // becomes the new base, and queued edits made in the meantime are sent
                        // straight away.
                        if (error == null && party.partyId().equals(this.info.partyId())
                                && expectedFolderId != null && expectedFolderId.equals(this.localFolderId)) {
                            this.localRevision = revision;
                            this.localContextEpoch = party.contextEpoch();
                            this.localPayloadHash = payloadHash;
                            this.edits.acknowledged(party.partyId(), party.contextEpoch(), payload);
                            this.timing.acknowledged(client, upload, elapsedMs, revision);
                            this.refreshes.afterSuccessfulUpload();
                            // Upload edits made while this request was in flight.
                            this.publishQueued(client, token, context, System.currentTimeMillis());
                        }
                        // When throttled, the queue is retried after backoff. Any other failure
                        // cancels pending reads and forces an immediate read before the next
                        // upload, so reconcile can rebase the edits onto the server state.
                        if (SharingRetryBackoff.isThrottled(error)) {
                            this.uploads.failed(error, System.currentTimeMillis());
                            this.refreshes.afterThrottledUpload();
                        } else if (error != null) {
                            this.refreshes.invalidate();
                            this.syncPending = false;
                            this.refreshBeforeUpload = true;
                            this.nextSyncAt = 0L;
                        }
                    });
                });
    }

    /**
     * The order matters. The local snapshot and the rebase are computed before replaceSharedFolder
     * overwrites the folder with the server copy. The server copy then becomes the agreed
     * baseline, and any rebased result is written over it. If the rebased folder differs from the
     * baseline, an upload is queued.
     */
    private void replaceWithRemote(
            SharingApiClient.WaypointParty party,
            String remoteHash,
            long readRequest
    ) {
        // Editors keep their unacknowledged local edits by rebasing them onto
        // the server snapshot; viewers take the server snapshot as is.
        JsonObject local = WaypointSharingCodec.snapshotFolder(
                WaypointsClient.waypointManager,
                this.localFolderId
        );
        if (party.canEdit()) {
            SharingEditAttribution.annotateLocalChanges(local, SharingEditAttribution.localUsername());
        }
        JsonObject rebased = party.canEdit()
                ? this.edits.rebase(party.partyId(), party.contextEpoch(), local, party.folder())
                : null;
        String imported = WaypointSharingCodec.replaceSharedFolder(
                WaypointsClient.waypointManager,
                this.localFolderId,
                party.folder()
        );
        if (imported != null) {
            this.localFolderId = imported;
            this.normalizeLocalPartyFolderName();
            this.localContextEpoch = party.contextEpoch();
            this.localRevision = party.revision();
            this.setGuestLock(party.canEdit());
            JsonObject received = WaypointSharingCodec.snapshotFolder(
                    WaypointsClient.waypointManager,
                    this.localFolderId
            );
            this.localPayloadHash = WaypointSharingCodec.hash(received);
            this.edits.acknowledged(
                    party.partyId(),
                    party.contextEpoch(),
                    received
            );
            if (rebased != null) {
                WaypointSharingCodec.replaceSharedFolder(
                        WaypointsClient.waypointManager,
                        this.localFolderId,
                        rebased
                );
                this.normalizeLocalPartyFolderName();
                this.setGuestLock(party.canEdit());
                if (!this.localSnapshotHash().equals(this.localPayloadHash)) {
                    this.uploads.changed(System.currentTimeMillis());
                    this.trace("edits_rebased", party.revision(), readRequest, 0L, 0L);
                }
            }
            this.timing.applied(Minecraft.getInstance(), party);
            this.trace("applied", party.revision(), readRequest, 0L, 0L);
        }
    }

    /**
     * Takes over a party the server just created. The payload sent at creation becomes the agreed
     * baseline and the rebase baseline, and a zero nextSyncAt lets a read confirm the result soon.
     */
    private void adoptLocalParty(SharingApiClient.WaypointParty party, String folderId, JsonObject payload) {
        this.latestParty = party;
        this.knownPartyServerKey = party.serverKey();
        this.localFolderId = folderId;
        this.localContextEpoch = party.contextEpoch();
        this.localRevision = party.revision();
        this.localPayloadHash = WaypointSharingCodec.hash(payload);
        this.edits.acknowledged(party.partyId(), party.contextEpoch(), payload);
        this.setGuestLock(party.canEdit());
        this.refreshTransientIds();
        this.info = PartySyncService.Info.fromApi(party, folderId);
        this.nextSyncAt = 0L;
    }

    /**
     * Puts the owner first, then each member whose name does not match one already in the list
     * when case is ignored, keeping the first spelling. For example, owner Ann with members [ann,
     * Bo, bo] gives [Ann, Bo]. The result is immutable.
     */
    private static List<String> combinedRoster(SharingApiClient.WaypointParty party) {
        var result = new ArrayList<String>();
        if (party.owner() != null && !party.owner().isBlank()) result.add(party.owner());
        for (String member : party.members()) {
            if (result.stream().noneMatch(value -> value.equalsIgnoreCase(member))) result.add(member);
        }
        return List.copyOf(result);
    }

    private void normalizeLocalPartyFolderName() {
        Waypoint folder = this.localFolderId == null ? null
                : WaypointsClient.waypointManager.getById(this.localFolderId);
        if (folder != null && "Party Sync".equals(folder.getName())) {
            folder.setName(DEFAULT_FOLDER_NAME);
        }
    }

    private String localSnapshotHash() {
        return WaypointSharingCodec.hash(WaypointSharingCodec.snapshotFolder(
                WaypointsClient.waypointManager, this.localFolderId));
    }

    /**
     * Unlocks the local party folder if it still exists in the manager.
     */
    private void setGuestLock(boolean owned) {
        Waypoint folder = this.localFolderId == null ? null
                : WaypointsClient.waypointManager.getById(this.localFolderId);
        if (folder != null) folder.setLocked(false);
    }

    /**
     * Removes the whole folder tree from the manager and resets the baseline, the edit state and
     * the transient ids. Saved dimension snapshots are cleared too, so another dimension cannot
     * bring back the old party. info and the lifecycle are not touched.
     */
    private void clearLocalFolder() {
        this.edits.clear();
        if (this.localFolderId != null) {
            WaypointSharingCodec.removeFolderTree(WaypointsClient.waypointManager, this.localFolderId);
        }
        this.localFolderId = null;
        this.localContextEpoch = 0L;
        this.localRevision = 0L;
        this.localPayloadHash = "";
        synchronized (this) {
            this.transientIds.clear();
        }
        this.dimensionSnapshots.clear();
    }

    /**
     * When the folder is missing, the previous id set is left unchanged. The new set is built
     * outside the lock and swapped in under it.
     */
    private void refreshTransientIds() {
        if (this.localFolderId == null || WaypointsClient.waypointManager.getById(this.localFolderId) == null) {
            return;
        }
        Set<String> current = WaypointSharingCodec.containerTreeIds(WaypointsClient.waypointManager, this.localFolderId);
        synchronized (this) {
            this.transientIds.clear();
            this.transientIds.addAll(current);
        }
    }

    /**
     * Turns a request failure into user text. Throttling comes first, then known API error codes,
     * with one generic text for any other code and another for errors that are not API errors. A
     * CompletionException is unwrapped one level when it has a cause.
     */
    private static String message(Throwable error) {
        // Rate limiting outranks an API-code message.
        if (SharingRetryBackoff.isThrottled(error)) {
            return SharingFailureMessages.message(error);
        }
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        if (cause instanceof SharingApiClient.SharingApiException apiError) {
            return switch (apiError.errorCode()) {
                case "paid_plan_required" -> "A paid Patreon plan is required to host a Party Folder.";
                case "already_in_party" -> "That player already belongs to a Party Folder.";
                case "party_full" -> "This Party Folder is full.";
                case "player_not_in_world", "member_not_in_world" -> "That player is not in your current world.";
                case "player_not_on_server", "member_not_on_server" -> "That username is not signed in to sharing on this server.";
                case "edit_permission_required" -> "Your party access is view only. Refreshing permissions.";
                case "member_not_found" -> "That player is no longer in the party.";
                case "owner_required" -> "Only the party host can do that.";
                case "party_context_changed" -> "The party moved worlds; syncing the new lobby.";
                default -> "The Party Folder service could not complete that request.";
            };
        }
        return "Could not reach the Party Folder service.";
    }

    /**
     * Uses the same one-level CompletionException unwrapping as message.
     */
    private static boolean isApiError(Throwable error, String code) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        return cause instanceof SharingApiClient.SharingApiException apiError
                && code.equals(apiError.errorCode());
    }

    /**
     * A null callback is ignored. With a client the callback is passed to client.execute; without
     * one it is called directly.
     */
    private static <T> void complete(Minecraft client, Consumer<T> callback, T result) {
        if (callback == null) return;
        if (client != null) client.execute(() -> callback.accept(result));
        else callback.accept(result);
    }

    /**
     * Immutable party view shown to callers. It comes from the API through fromApi, from a native
     * party through localShell, or from none() when there is no party.
     */
    public record Info(
            String partyId,
            String owner,
            boolean owned,
            List<String> members,
            String status,
            long graceSeconds,
            String localFolderId,
            boolean ownerRennotecUser,
            boolean ownerPaid,
            boolean ownerConnected,
            boolean canEdit,
            Map<String, Boolean> memberPaid,
            Map<String, Boolean> memberConnected,
            boolean canCoordinate,
            boolean localOnly
    ) {
        /**
         * Shorter constructor: ownerRennotecUser is true, canCoordinate equals owned, and
         * localOnly is false.
         */
        public Info(
                String partyId,
                String owner,
                boolean owned,
                List<String> members,
                String status,
                long graceSeconds,
                String localFolderId,
                boolean ownerPaid,
                boolean ownerConnected,
                boolean canEdit,
                Map<String, Boolean> memberPaid,
                Map<String, Boolean> memberConnected
        ) {
            this(
                    partyId,
                    owner,
                    owned,
                    members,
                    status,
                    graceSeconds,
                    localFolderId,
                    true,
                    ownerPaid,
                    ownerConnected,
                    canEdit,
                    memberPaid,
                    memberConnected,
                    owned,
                    false
            );
        }

        /**
         * Empty party: blank id, null folder and status "none", so present() is false.
         */
        static Info none() {
            return new Info("", "", false, List.of(), "none", 0L, null, false, false, false, false, Map.of(), Map.of(), false, false);
        }

        static Info localShell(String owner, boolean owned, List<String> roster, String localFolderId) {
            SharingAuthService.Snapshot account = SharingAuthService.get().snapshot();
            return localShell(owner, owned, roster, localFolderId,
                    account.minecraftUsername(), account.paid());
        }

        /**
         * Members exclude the owner, ignoring case. The local player gets paid and connected
         * entries only as a member, and the owner flags are true only when the local player is the
         * owner. For example, owner Ann, roster [Ann, Bo], self Bo with selfPaid true gives
         * members [Bo], paid {Bo=true} and ownerPaid false. Such a shell has id "local", status
         * "access_paused", no edit or coordinate rights, and localOnly true.
         */
        static Info localShell(String owner, boolean owned, List<String> roster, String localFolderId,
                String self, boolean selfPaid) {
            List<String> members = roster.stream()
                    .filter(value -> !value.equalsIgnoreCase(owner))
                    .toList();
            boolean ownerIsSelf = self != null && owner.equalsIgnoreCase(self);
            boolean selfIsMember = self != null && members.stream()
                    .anyMatch(value -> value.equalsIgnoreCase(self));
            Map<String, Boolean> paid = selfIsMember ? Map.of(self, selfPaid) : Map.of();
            Map<String, Boolean> connected = selfIsMember ? Map.of(self, true) : Map.of();
            boolean ownerPaid = ownerIsSelf && selfPaid;
            return new Info("local", owner, owned, members, "access_paused", 0L, localFolderId,
                    ownerIsSelf, ownerPaid, ownerIsSelf, false, paid, connected, false, true);
        }
        /**
         * owned holds logical ownership, which also requires the local username to match the
         * owner. localOnly is always false for an API party.
         */
        static Info fromApi(SharingApiClient.WaypointParty party, String localFolderId) {
            return new Info(
                    party.partyId(),
                    party.owner(),
                    logicalOwner(party),
                    List.copyOf(party.members()),
                    party.status(),
                    party.graceSeconds(),
                    localFolderId,
                    party.ownerRennotecUser(),
                    party.ownerPaid(),
                    party.ownerConnected(),
                    party.canEdit(),
                    party.memberPaid(),
                    party.memberConnected(),
                    party.canCoordinate(),
                    false
            );
        }

        static boolean logicalOwner(SharingApiClient.WaypointParty party) {
            return logicalOwner(party, SharingAuthService.get().snapshot().minecraftUsername());
        }

        /**
         * The server's owned flag must agree with a case-insensitive match between the local
         * username and the owner. A null on either side gives false.
         */
        static boolean logicalOwner(SharingApiClient.WaypointParty party, String localUsername) {
            return party.owned() && localUsername != null && party.owner() != null
                    && localUsername.equalsIgnoreCase(party.owner());
        }

        /**
         * Present with a non-blank party id, or with any local folder even when the id is blank.
         */
        public boolean present() {
            return this.partyId != null && !this.partyId.isBlank() || this.localFolderId != null;
        }

        public boolean active() {
            return "active".equals(this.status);
        }

        Info withLocalFolderId(String value) {
            return new Info(this.partyId, this.owner, this.owned, this.members, this.status,
                    this.graceSeconds, value, this.ownerRennotecUser, this.ownerPaid, this.ownerConnected, this.canEdit,
                    this.memberPaid, this.memberConnected, this.canCoordinate, this.localOnly);
        }

        /**
         * Case-insensitive lookup that returns null when the name is unknown. If several keys
         * differ only by case, the first in the map's iteration order wins.
         */
        public Boolean memberPaidStatus(String username) {
            if (username == null) return null;
            return this.memberPaid.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(username))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Same case-insensitive lookup as memberPaidStatus, over the connection map.
         */
        public Boolean memberConnectedStatus(String username) {
            if (username == null) return null;
            return this.memberConnected.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(username))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
    }
}
