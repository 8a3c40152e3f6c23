/*
 * Binds invitation state to the current session token, account and LiveBackupRestore generation.
 * tick rebuilds the state when either the token or the generation changes. It then fetches the
 * inbox whenever PresetSharingService.revision differs from the last applied one. Async results
 * are applied through Minecraft.execute and dropped if the state, token or restore generation
 * changed meanwhile. prune expires overdue invitations and auto-declines them, and respond sends
 * the user's answer while blocking duplicate answers.
 */
package com.rennotec.client.sharing;

import com.rennotec.client.LiveBackupRestore;
import com.rennotec.client.NotificationPreferences;
import com.rennotec.client.compat.LoaderPlatform;
import com.rennotec.client.screen.UiToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/** Loads, expires and answers preset invitations for the current session and account. */
public final class PresetInvitations {
    private static final PresetInvitations INSTANCE = new PresetInvitations();

    private PresetInvitationState state = new PresetInvitationState();
    private String token = "";
    private String account = "";
    private PresetInvitationDeadlines deadlines;
    private final Set<String> responding = new HashSet<>();
    private long restoreGeneration = -1L;
    private long observedRevision = -1L;
    private long attemptRevision = -1L;
    /**
     * Adds each replaced state's revision plus one, so revision() still moves forward when a fresh
     * state starts at 0: old revision 4 with version 0 reports 4, then 5 after the swap.
     */
    private long version;
    private boolean loading;
    private int failures;
    private long retryAt;

    private PresetInvitations() { }

    public static PresetInvitations get() {
        return INSTANCE;
    }

    public List<PresetSharingService.Request> snapshot() {
        if (SharingAvailability.outdated()) return List.of();
        // Invitations belong to the token they were fetched with; a different session token hides
        // them until tick rebuilds.
        if (!token.equals(SharingAuthService.get().sessionToken())) return List.of();
        prune();
        return state.snapshot();
    }

    public int count() {
        return snapshot().size();
    }

    public long revision() {
        prune();
        return version + state.revision();
    }

    public int remainingSeconds(String id) {
        return state.remainingSeconds(id, System.currentTimeMillis());
    }

    void tick(String currentToken) {
        if (SharingAvailability.outdated()) return;
        long currentRestore = LiveBackupRestore.generation();
        if (!token.equals(currentToken) || restoreGeneration != currentRestore) {
            version += state.revision() + 1L;
            account = Minecraft.getInstance().getUser().getProfileId().toString();
            // The file is opened once and reused; each rebuild seeds the new state with that
            // account's saved first-seen times.
            if (deadlines == null) {
                deadlines = new PresetInvitationDeadlines(LoaderPlatform.configFolder()
                        .resolve("rennotec-preset-invitations.json"));
            }
            state = new PresetInvitationState(deadlines.forAccount(account));
            responding.clear();
            token = currentToken;
            restoreGeneration = currentRestore;
            // -1 matches no service revision, so the new state fetches on this same tick.
            observedRevision = -1L;
            failures = 0;
            retryAt = 0L;
            loading = false;
            UiToast.clear("preset-invitations");
        }
        prune();
        if (token.isBlank() || loading) return;
        long requestedRevision = PresetSharingService.revision();
        // A new service revision restarts the retry budget.
        if (attemptRevision != requestedRevision) {
            attemptRevision = requestedRevision;
            failures = 0;
            retryAt = 0L;
        }
        // After a failure the next try waits 5000 ms times the failure count: 5 s, then 10 s.
        // After three failures it waits for a new revision.
        if (observedRevision == requestedRevision || failures >= 3 || System.currentTimeMillis() < retryAt) return;
        loading = true;
        String requestedToken = token;
        // Captured so the callback can tell whether its result still belongs to the live state.
        PresetInvitationState requestedState = state;
        long requestedRestore = restoreGeneration;
        PresetSharingService service = new PresetSharingService();
        service.inbox().whenComplete((response, error) -> Minecraft.getInstance().execute(() -> {
            if (SharingAvailability.outdated() || requestedState != state || !requestedToken.equals(token)
                    || requestedRestore != restoreGeneration || !service.currentAccount()) return;
            loading = false;
            if (error != null) {
                failures++;
                retryAt = System.currentTimeMillis() + 5_000L * failures;
                return;
            }
            observedRevision = requestedRevision;
            failures = 0;
            List<PresetSharingService.Request> added = state.update(response, System.currentTimeMillis());
            // Saves right after update, so the file holds the already trimmed first-seen times.
            deadlines.save(account, state.deadlines());
            prune();
            notifyReceived(added);
        }));
    }

    private void prune() {
        if (SharingAvailability.outdated()) return;
        if (!token.equals(SharingAuthService.get().sessionToken())) return;
        for (PresetSharingService.Request request : state.expire(System.currentTimeMillis())) {
            // Invitations the user is answering are skipped here; respond's failure path declines
            // them if they have lapsed.
            if (responding.contains(request.id())) continue;
            // expire has already dismissed the item, so a failed decline is swallowed and never
            // retried.
            new PresetSharingService().respond(request, false).exceptionally(ignored -> null);
        }
    }

    public CompletableFuture<String> respond(PresetSharingService.Request request, boolean accept) {
        prune();
        // remainingSeconds is 0 both for expired ids and for ids not in the active set.
        if (state.remainingSeconds(request.id(), System.currentTimeMillis()) == 0) {
            return CompletableFuture.failedFuture(new IllegalStateException("This invitation expired."));
        }
        // add returns false while an answer for this id is still in flight.
        if (!responding.add(request.id())) {
            return CompletableFuture.failedFuture(new IllegalStateException("This invitation is already being reviewed."));
        }
        PresetInvitationState requestedState = state;
        CompletableFuture<String> result = new CompletableFuture<>();
        new PresetSharingService().respond(request, accept).whenComplete((message, error) ->
                Minecraft.getInstance().execute(() -> {
                    // After a rebuild, responding was cleared and may hold ids for the new state,
                    // so only the original state's entry is removed.
                    if (state == requestedState) responding.remove(request.id());
                    if (error == null) {
                        requestedState.dismiss(request.id());
                        result.complete(message);
                    } else {
                        // prune skipped this id while it was being answered, so if it lapsed
                        // meanwhile it is declined here instead.
                        if (state == requestedState
                                && requestedState.remainingSeconds(request.id(), System.currentTimeMillis()) == 0) {
                            new PresetSharingService().respond(request, false).exceptionally(ignored -> null);
                        }
                        result.completeExceptionally(error);
                    }
                }));
        return result;
    }

    private static void notifyReceived(List<PresetSharingService.Request> added) {
        if (SharingAvailability.outdated()) return;
        if (added.isEmpty()) return;
        NotificationPreferences notifications = NotificationPreferences.current();
        if (!notifications.enabled(NotificationPreferences.Category.PRESET_INVITATIONS)) return;
        // One invitation names its sender; several give a count, for example "3 preset invitations
        // arrived."
        String preview = added.size() == 1
                ? added.get(0).sender() + " sent you a preset."
                : added.size() + " preset invitations arrived.";
        UiToast.post("preset-invitations", "Preset invitation",
                preview + " Open Settings to review within 2 minutes.", UiToast.Level.GOOD,
                UiToast.Icon.INVITATION, System.currentTimeMillis());
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F));
    }
}
