/*
 * Loads and saves the receive policy and looks up players over the sharing backend, and builds the
 * editor the menu uses. Every call goes through request(), which refuses to run unless the session
 * token captured when the service was built is still the active one. It checks the token again
 * when the response arrives and turns each non-200 status into an IllegalStateException with a
 * user-facing message, which errorMessage() later unwraps for display.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennotec.client.compat.LoaderPlatform;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class SharingReceivePolicyService {
    private final SharingHttpTransport transport =
            new SharingHttpTransport(SharingBackend.host("https://sharing-backend.example/api/v1/sharing/"));
    private final Gson gson = new Gson();
    private final String token = SharingAuthService.get().sessionToken();

    /**
     * An editor bound to the current account. Its remembered prevention list is kept per verified
     * account, so switching "allow everyone" off again restores it.
     */
    public static SharingReceivePolicyEditor editor() {
        SharingReceivePolicyService service = new SharingReceivePolicyService();
        // The editor gets load and save as callbacks, a runner that hands work to the game
        // client's thread, the account check and a no-op callback.
        SharingReceivePolicyEditor editor = new SharingReceivePolicyEditor(service::load, service::save,
                command -> net.minecraft.client.Minecraft.getInstance().execute(command), service::currentAccount, () -> {});
        String account = SharingAuthService.get().activityAccount();
        // Without an activity account the remembered prevention list has no key to be stored
        // under, so no memory is attached.
        if (!account.isBlank()) {
            SharingReceivePolicyMemory memory = new SharingReceivePolicyMemory(
                    LoaderPlatform.configFolder().resolve("rennotec-receive-prevention.json"));
            editor.preventionMemory(memory.get(account), policy -> memory.save(account, policy));
        }
        return editor;
    }

    public CompletableFuture<SharingReceivePolicy> load() {
        return request("receive-policy", "GET", null).thenApply(this::policy);
    }

    public CompletableFuture<SharingReceivePolicy> save(SharingReceivePolicy policy) {
        return request("receive-policy", "PUT", gson.toJson(policy)).thenApply(this::policy);
    }

    public CompletableFuture<SharingReceivePolicy.Player> lookup(String username) {
        // Same pattern the Player record enforces, checked here so a bad name fails without a
        // network call; "ab" fails for being two characters.
        if (username == null || !username.matches("[A-Za-z0-9_]{3,16}")) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Enter a Minecraft username (3–16 letters, numbers or underscores)."));
        }
        // The returned uuid goes through Player's constructor, which strips dashes and lowercases
        // it before validating.
        return request("receive-policy/lookup?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8),
                "GET", null).thenApply(value -> new SharingReceivePolicy.Player(
                value.get("uuid").getAsString(), value.get("username").getAsString()));
    }

    private SharingReceivePolicy policy(JsonObject value) {
        SharingReceivePolicy parsed = gson.fromJson(value, SharingReceivePolicy.class);
        // Passing the parsed fields back through the canonical constructor reapplies the mode
        // check and the unmodifiable copy of the players.
        return new SharingReceivePolicy(parsed.mode(), parsed.players());
    }

    private CompletableFuture<JsonObject> request(String path, String method, String body) {
        if (!currentAccount()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Verify your Minecraft account, then reopen this menu."));
        }
        return transport.request(token, path, method, body).thenApply(response -> {
            // The token can change while the request is in flight, so a response that arrives for
            // a previous account is discarded.
            if (!currentAccount()) throw new IllegalStateException("Minecraft account changed. Reopen this menu.");
            if (response.statusCode() == 200) return gson.fromJson(response.body(), JsonObject.class);
            String message = switch (response.statusCode()) {
                case 401 -> "Verify your Minecraft account, then reopen this menu.";
                case 429 -> "Too many requests. Please try again shortly.";
                // A 404 means an unknown player for the lookup endpoint and a backend without this
                // feature for everything else.
                case 404 -> path.contains("lookup")
                        ? "No Minecraft player found with that username."
                        : "Receive settings are not available on the backend yet.";
                default -> "Could not update receive settings. Please try again.";
            };
            throw new IllegalStateException(message);
        });
    }

    // The session is only valid while the token captured at construction is still the active one.
    private boolean currentAccount() {
        return !token.isBlank() && token.equals(SharingAuthService.get().sessionToken());
    }

    public static String errorMessage(Throwable error) {
        // Throttling errors take their wording from SharingFailureMessages before any unwrapping.
        if (SharingRetryBackoff.isThrottled(error)) return SharingFailureMessages.message(error);
        // Unwrapping the futures' CompletionException exposes the argument or state exception
        // whose message is meant for the user; any other type gets the generic text.
        while (error instanceof CompletionException && error.getCause() != null) {
            error = error.getCause();
        }
        return error instanceof IllegalArgumentException || error instanceof IllegalStateException
                ? error.getMessage()
                : "Could not reach sharing services. Please try again.";
    }
}
