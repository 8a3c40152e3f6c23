/*
 * Keeps the UI-side copy of the receive-permission policy, reading it through reader and saving
 * edits through writer, with every completion run on the client executor. Each visible change
 * bumps version so the screen can tell when to redraw. Each local edit bumps revision, so a read
 * or write that finishes later can tell it is stale. The allow-everyone toggle keeps a remembered
 * prevention list so that turning it off restores the earlier restrictions. Every entry point and
 * callback does nothing once current reports false.
 */
package com.rennotec.client.sharing;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/** UI-thread persistence state for receive permissions. */
public final class SharingReceivePolicyEditor {
    private final Supplier<CompletableFuture<SharingReceivePolicy>> reader;
    private final Function<SharingReceivePolicy, CompletableFuture<SharingReceivePolicy>> writer;
    private final Executor client;
    private final BooleanSupplier current;
    private final Runnable acknowledged;
    private SharingReceivePolicy policy;
    private boolean loading;
    private boolean saving;
    private boolean dirty;
    /**
     * Counts local edits; load and retry capture it so they can spot edits made while their
     * request was in flight.
     */
    private long revision;
    /**
     * Bumped on every observable change, including a change of status text alone.
     */
    private long version;
    private String status = "";
    /**
     * The restricted policy to restore when allow-everyone is turned off; it starts as an empty
     * blacklist.
     */
    private SharingReceivePolicy prevention = new SharingReceivePolicy("blacklist", List.of());
    private Function<SharingReceivePolicy, Boolean> remember = policy -> true;
    /**
     * Null until the first load or toggle; after that it overrides policy.allowsEveryone().
     */
    private Boolean everyone;
    private long preventionGeneration;

    SharingReceivePolicyEditor(
            Supplier<CompletableFuture<SharingReceivePolicy>> reader,
            Function<SharingReceivePolicy, CompletableFuture<SharingReceivePolicy>> writer,
            Executor client,
            BooleanSupplier current,
            Runnable acknowledged) {
        this.reader = reader;
        this.writer = writer;
        this.client = client;
        this.current = current;
        this.acknowledged = acknowledged;
    }

    public SharingReceivePolicy policy() {
        return policy;
    }

    public boolean loading() {
        return loading;
    }

    public boolean saving() {
        return saving;
    }

    public boolean dirty() {
        return dirty;
    }

    public long version() {
        return version;
    }

    public String status() {
        return status;
    }


    void preventionMemory(
            SharingReceivePolicy saved,
            Function<SharingReceivePolicy, Boolean> remember) {
        if (saved != null) this.prevention = saved;
        this.remember = remember;
    }

    public boolean allowsEveryone() {
        // With no override and no loaded policy, this reports true.
        return everyone == null ? policy == null || policy.allowsEveryone() : everyone;
    }

    public long preventionGeneration() {
        return preventionGeneration;
    }

    public void allowEveryone(boolean allow) {
        if (!current.getAsBoolean() || policy == null || allow == allowsEveryone()) return;
        // The server policy already allows everyone here, so turning the toggle on, or off when
        // the saved prevention list equals that policy, needs no write.
        if (policy.allowsEveryone() && (allow || prevention.equals(policy))) {
            // Nothing to send: only the local toggle changes.
            everyone = allow;
            preventionGeneration++;
            version++;
            return;
        }
        if (allow) {
            // Stage the replacement before the account changes modes.
            if (!remember.apply(policy)) {
                status = "Could not keep your prevention list. Sharing restrictions are unchanged.";
                version++;
                return;
            }
            prevention = policy;
            preventionGeneration++;
            everyone = true;
            edit(new SharingReceivePolicy("blacklist", List.of()));
        } else {
            preventionGeneration++;
            everyone = false;
            edit(prevention);
        }
    }

    public void load() {
        // A read is refused while an edit is unsaved or saving, so server data cannot overwrite
        // local changes.
        if (!current.getAsBoolean() || loading || dirty || saving) return;
        long readRevision = revision;
        loading = true;
        status = "Loading invite settings...";
        version++;
        reader.get().whenCompleteAsync((loaded, error) -> {
            if (!current.getAsBoolean()) return;
            loading = false;
            if (revision != readRevision) {
                // A person added or mode changed while this read was in flight.
                // Never replace the newer optimistic UI with stale server data.
                version++;
                return;
            }
            if (error == null) {
                policy = loaded;
                // A restricted server policy always forces the flag off, but an existing local
                // choice is kept when the server allows everyone.
                if (everyone == null || !loaded.allowsEveryone()) {
                    everyone = loaded.allowsEveryone();
                }
                status = "Changes save automatically.";
            } else {
                status = SharingReceivePolicyService.errorMessage(error);
            }
            version++;
        }, client);
    }

    public void edit(SharingReceivePolicy updated) {
        if (!current.getAsBoolean() || policy == null) return;
        // A mode change makes any earlier prevention state out of date, so the generation moves
        // on.
        if (!policy.mode().equals(updated.mode())) preventionGeneration++;
        policy = updated;
        if (!updated.allowsEveryone()) everyone = false;
        revision++;
        dirty = true;
        version++;
        retry();
    }

    public void retry() {
        // Only one write is in flight at a time; edits made meanwhile are sent once it completes.
        if (!current.getAsBoolean() || !dirty || saving) return;
        SharingReceivePolicy sent = policy;
        long sentRevision = revision;
        saving = true;
        status = "Syncing changes...";
        version++;
        writer.apply(sent).whenCompleteAsync((saved, error) -> {
            if (!current.getAsBoolean()) return;
            saving = false;
            // Suppose revision was 3 when the write was sent and an edit moved it to 4: the saved
            // result is then ignored, dirty stays true, and the retry below sends the newer
            // policy.
            boolean newer = revision != sentRevision;
            if (error == null) {
                if (!newer) {
                    policy = saved;
                    dirty = false;
                }
                status = "Changes save automatically.";
                // This runs on every successful write, even when a newer edit is still pending.
                acknowledged.run();
            } else {
                // dirty stays true, so a later retry or edit resends; nothing retries
                // automatically unless a newer edit exists.
                status = "Not synced. " + SharingReceivePolicyService.errorMessage(error);
            }
            version++;
            if (newer) retry();
        }, client);
    }
}
