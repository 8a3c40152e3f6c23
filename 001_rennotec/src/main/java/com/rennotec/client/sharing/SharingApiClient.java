/*
 * Builds JSON requests for the sharing backend and turns its JSON replies into immutable records.
 * Each call runs through request, which checks the shared launch gate before handing the body to
 * the transport as a string. call then checks the status with requireSuccess and reads the reply
 * with object, and action does the same for replies expected as 204 whose body is dropped. A
 * status other than the expected one completes the returned future exceptionally with a
 * SharingApiException, and a 426 also marks the shared launch gate blocked for later calls. The
 * parsing helpers give empty strings, 0, false and empty collections for absent or null fields.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Sharing backend calls: presence, players, shared folders, invitations, parties, one-time sends
 * and offers. Paths are resolved against the v1 sharing endpoint; every call first passes the
 * launch gate, so nothing is sent before the status check has found this client supported.
 */
final class SharingApiClient {
    /**
     * The events address, taken once when the class loads and shared by every instance.
     */
    static final URI EVENTS = SharingBackend.events();
    /**
     * Used here only to turn Java lists of names into JSON arrays.
     */
    private static final Gson GSON = new Gson();

    /**
     * Each client instance owns its own transport; paths such as "party/leave" are resolved
     * against the sharing endpoint.
     */
    private final SharingHttpTransport transport =
            SharingHttpTransport.production(SharingBackend.endpoint("/api/v1/sharing/"));

    /** Requests begun before this call fail with CancellationException instead of applying. */
    static void invalidateRequests() {
        // The backoff is a single shared object, so this affects requests from every client
        // instance at once.
        SharingRetryBackoff.SHARED.invalidateRequests();
    }

    /**
     * Delegates to the transport, which keeps any retry delay per token.
     */
    long retryAfterMillis(String token) {
        return transport.retryAfterMillis(token);
    }

    /**
     * Every other call in this class reaches the network only through this method, so the
     * launch-gate check cannot be skipped by adding a new endpoint that uses call or action.
     */
    CompletableFuture<SharingHttpTransport.Response> request(
            String token, String path, String method, JsonObject body) {
        try {
            // A refusal here is returned as a failed future rather than thrown, so callers handle
            // gate refusals and backend errors the same way.
            SharingLaunchGate.SHARED.require();
        } catch (SharingApiException closed) {
            return CompletableFuture.failedFuture(closed);
        }
        // A null body is passed on as null, which GET and DELETE calls rely on.
        return transport.request(token, path, method, body == null ? null : body.toString());
    }

    /** Throws the backend's error code for any status other than the expected one. */
    void requireSuccess(SharingHttpTransport.Response response, int expected) {
        // Callers pass the exact status they expect; 201 for creation and 204 for actions are not
        // treated as 200.
        if (response.statusCode() == expected) return;
        // A 426 from any call means the backend no longer serves this client.
        if (response.statusCode() == 426) {
            // The body is handed to the block-reason parser before the error code is read, so the
            // gate is marked blocked even if the error body cannot be read.
            SharingLaunchGate.SHARED.markBlocked(SharingBlockReason.parse(response.body()));
        }
        // Starts empty so an unreadable body still gives an exception, just without a code.
        String code = "";
        try {
            JsonObject error = JsonParser.parseString(response.body()).getAsJsonObject();
            // The code is taken only from a primitive "error" field; an object or array under that
            // key leaves the code empty.
            if (error.has("error") && error.get("error").isJsonPrimitive()) code = error.get("error").getAsString();
        } catch (RuntimeException unreadable) {
            // A body without a readable code keeps the empty code.
        }
        // Backend refusals carry no retry delay from this path; the delay is 0.
        throw new SharingApiException(response.statusCode(), code, 0L);
    }

    /** A blank body reads as an empty object; malformed JSON throws. */
    JsonObject object(SharingHttpTransport.Response response) {
        // A reply that is valid JSON but not an object, such as an array, fails in
        // getAsJsonObject.
        String body = response.body();
        // Blank replies, such as those of a 204, read as an empty object, so action can reuse this
        // path.
        return body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * Exceptions from requireSuccess or object inside thenApply complete the returned future
     * exceptionally, wrapped in a CompletionException.
     */
    private CompletableFuture<JsonObject> call(String token, String path, String method, JsonObject body, int expected) {
        return request(token, path, method, body).thenApply(response -> {
            requireSuccess(response, expected);
            return object(response);
        });
    }

    private CompletableFuture<Void> action(String token, String path, String method, JsonObject body) {
        // 204 is the expected status for every action, so an action endpoint that replies 200
        // fails here.
        return call(token, path, method, body, 204).thenApply(ignored -> null);
    }

    // Presence and players

    CompletableFuture<Boolean> presence(String token, SharingWorldContext context) {
        // A reply without "online", or with null there, reads as offline.
        return call(token, "presence", "POST", contextJson(context), 200)
                .thenApply(value -> bool(value, "online"));
    }

    CompletableFuture<Void> disconnectPresence(String token, SharingWorldContext context) {
        return action(token, "presence/disconnect", "POST", contextJson(context));
    }

    /**
     * The network flag is sent in the body beside the world context.
     */
    CompletableFuture<List<Player>> players(String token, SharingWorldContext context, boolean network) {
        JsonObject body = contextJson(context);
        body.addProperty("network", network);
        return call(token, "players", "POST", body, 200).thenApply(value -> parsePlayers(value.get("players")));
    }

    /**
     * Uses request directly instead of call because it needs the response's presence timestamps as
     * well as the parsed body.
     */
    CompletableFuture<PlayerPresence> partyPlayers(String token, SharingWorldContext context, List<String> roster) {
        JsonObject body = contextJson(context);
        body.add("usernames", GSON.toJsonTree(roster));
        return request(token, "party/players", "POST", body).thenApply(response -> {
            requireSuccess(response, 200);
            // A reply without a "players" array gives an empty player list.
            return new PlayerPresence(parsePlayers(object(response).get("players")), response.presenceObservedAt());
        });
    }

    // One-time sends

    CompletableFuture<CreditQuote> quoteOneTime(String token, JsonObject body) {
        // The credit policy sees the whole reply before the quote is built.
        return call(token, "one-time/quote", "POST", body, 200).thenApply(value -> {
            SharingCreditPolicy.accept(token, value);
            // credits_required is read without a fallback, so a reply without it fails the future;
            // balance, accepting and expires_at fall back to 0, false and "".
            return new CreditQuote(value.get("credits_required").getAsInt(), number(value, "balance"),
                    bool(value, "accepting"), string(value, "expires_at"));
        });
    }

    CompletableFuture<SendReceipt> sendOneTime(String token, SharingWorldContext context, String username, JsonObject payload) {
        // Adds instance_key and visible_players here, because oneTimeBody omits them.
        JsonObject body = oneTimeBody(context, username, payload);
        body.addProperty("instance_key", context.instanceKey());
        body.add("visible_players", GSON.toJsonTree(context.visiblePlayers()));
        // A fresh random request id per call means this overload never repeats an earlier send;
        // credits are not authorised and the cost cap is 0.
        return sendOneTime(token, body, UUID.randomUUID().toString(), false, 0);
    }

    /**
     * The request id makes a repeated send idempotent: the backend charges and delivers it once.
     * The maximum cost caps what the send may spend.
     */
    CompletableFuture<SendReceipt> sendOneTime(String token, JsonObject body, String requestId,
            boolean authorizeCredits, int maximumCost) {
        // The caller's body is deep-copied, so the request fields added below never appear in it
        // and a retry can reuse the same body.
        JsonObject request = body.deepCopy();
        request.addProperty("request_id", requestId);
        request.addProperty("authorize_credits", authorizeCredits);
        request.addProperty("maximum_cost", maximumCost);
        // handle sees both outcomes so the credit policy is told of a refusal as well as of a
        // success.
        return call(token, "one-time", "POST", request, 201).handle((value, error) -> {
            if (error != null) {
                // Failures from earlier stages arrive wrapped in a CompletionException; unwrapping
                // finds the SharingApiException, including a launch-gate refusal, which reaches
                // this stage through the wrapped failure of request.
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                if (cause instanceof SharingApiException failure) SharingCreditPolicy.rejected(token, failure.errorCode());
                // Rethrowing keeps the returned future failed; an existing CompletionException is
                // thrown as is, so it is not wrapped twice.
                throw error instanceof CompletionException wrapped ? wrapped : new CompletionException(error);
            }
            SharingCreditPolicy.accept(token, value);
            // Both numbers fall back to 0 when the reply omits them.
            return new SendReceipt(number(value, "balance"), number(value, "credits_spent"),
                    SharingCreditPolicy.enabled(value));
        });
    }

    /**
     * The recipient and a deep copy of the payload go beside the server, world and dimension keys;
     * instance_key and visible_players are left to the caller.
     */
    static JsonObject oneTimeBody(SharingWorldContext context, String username, JsonObject snapshot) {
        JsonObject body = new JsonObject();
        body.addProperty("server_key", context.serverKey());
        body.addProperty("world_key", context.worldKey());
        body.addProperty("dimension_key", context.dimensionKey());
        body.addProperty("recipient_username", username);
        body.add("payload", snapshot.deepCopy());
        return body;
    }

    /**
     * Builds a new object on each call, so callers can add their own fields to it without
     * affecting other requests.
     */
    static JsonObject contextJson(SharingWorldContext context) {
        JsonObject body = new JsonObject();
        body.addProperty("server_key", context.serverKey());
        body.addProperty("world_key", context.worldKey());
        body.addProperty("dimension_key", context.dimensionKey());
        body.addProperty("instance_key", context.instanceKey());
        body.add("visible_players", GSON.toJsonTree(context.visiblePlayers()));
        return body;
    }

    // Shared folders

    CompletableFuture<SharedFolder> createFolder(String token, SharingWorldContext context, String name,
            List<String> members, JsonObject folder) {
        JsonObject body = contextJson(context);
        body.addProperty("name", name);
        // A null member list is sent as an empty JSON array.
        body.add("members", GSON.toJsonTree(members == null ? List.of() : members));
        body.add("folder", folder);
        // Creation expects 201; the reply is read as a single folder.
        return call(token, "folders", "POST", body, 201).thenApply(SharingApiClient::parseFolder);
    }

    /** Every page of the account's folders in this server and world. */
    CompletableFuture<List<SharedFolder>> folders(String token, SharingWorldContext context) {
        // The folder listing is filtered only by server and world; the dimension is not part of
        // the query.
        String query = "folders?server_key=" + encode(context.serverKey()) + "&world_key=" + encode(context.worldKey());
        // The pager supplies the cursor: an empty cursor asks for the first page, and any other is
        // appended, encoded, to the same query.
        return new SharedFolderPages(cursor -> call(token,
                cursor.isEmpty() ? query : query + "&cursor=" + encode(cursor), "GET", null, 200)).load();
    }

    CompletableFuture<List<WaypointSharingService.CloudFolder>> ownedFolders(String token) {
        return call(token, "folders/owned", "GET", null, 200).thenApply(value -> {
            List<WaypointSharingService.CloudFolder> result = new ArrayList<>();
            // A reply without a "folders" array gives an empty list.
            for (JsonElement element : array(value, "folders")) {
                JsonObject folder = element.getAsJsonObject();
                result.add(new WaypointSharingService.CloudFolder(string(folder, "folder_id"), string(folder, "name"),
                        string(folder, "server_key"), string(folder, "world_key"), string(folder, "dimension_key")));
            }
            // The result is an unmodifiable copy.
            return List.copyOf(result);
        });
    }

    /** Completes with the folder's new revision. */
    CompletableFuture<Long> updateFolder(String token, String folderId, long revision, String name, JsonObject folder) {
        JsonObject body = new JsonObject();
        // The revision the edit is based on is sent as base_revision, for the backend to compare
        // with its current revision.
        body.addProperty("base_revision", revision);
        body.addProperty("name", name);
        body.add("folder", folder);
        // The new revision is read without a fallback, so a reply without "revision" fails the
        // future.
        return call(token, "folders/" + encode(folderId), "PUT", body, 200)
                .thenApply(value -> value.get("revision").getAsLong());
    }

    CompletableFuture<Void> stop(String token, String folderId) {
        // Deletes the whole folder by id, with no body.
        return action(token, "folders/" + encode(folderId), "DELETE", null);
    }

    CompletableFuture<Void> invite(String token, SharingWorldContext context, String folderId, String username) {
        JsonObject body = contextJson(context);
        body.addProperty("username", username);
        // The invitation carries the sender's world context beside the invited name.
        return action(token, "folders/" + encode(folderId) + "/invitations", "POST", body);
    }

    CompletableFuture<Void> leaveFolder(String token, String folderId) {
        // An empty JSON object is sent rather than no body.
        return action(token, "folders/" + encode(folderId) + "/leave", "POST", new JsonObject());
    }

    CompletableFuture<Void> removeMember(String token, String folderId, String username) {
        // Both the folder id and the user name are encoded into the path.
        return action(token, "folders/" + encode(folderId) + "/members/" + encode(username), "DELETE", null);
    }

    CompletableFuture<Void> setFolderPermission(String token, String folderId, String username, boolean canEdit) {
        JsonObject body = new JsonObject();
        body.addProperty("can_edit", canEdit);
        // PUT on the same member path that removeMember deletes; only the can_edit flag is sent.
        return action(token, "folders/" + encode(folderId) + "/members/" + encode(username), "PUT", body);
    }

    // Invitations

    CompletableFuture<List<Invitation>> invitations(String token, SharingWorldContext context) {
        // Invitations are listed per server and world, like folders.
        return call(token, "invitations?server_key=" + encode(context.serverKey()) + "&world_key="
                + encode(context.worldKey()), "GET", null, 200).thenApply(value -> {
            List<Invitation> result = new ArrayList<>();
            for (JsonElement element : array(value, "invitations")) {
                JsonObject item = element.getAsJsonObject();
                // Absent text fields become "" and an absent expiry becomes 0.
                result.add(new Invitation(string(item, "invitation_id"), string(item, "kind"),
                        string(item, "direction"), string(item, "sender"), string(item, "recipient"),
                        string(item, "sender_uuid"), string(item, "name"), string(item, "dimension_key"),
                        number(item, "expires_at_epoch_ms"),
                        item.has("payload") && item.get("payload").isJsonObject()
                                ? item.getAsJsonObject("payload") : new JsonObject()));
            }
            return List.copyOf(result);
        });
    }

    CompletableFuture<Void> respondInvitation(String token, String invitationId, String kind, boolean accept) {
        // The kind is part of the path, so the same id under another kind addresses a different
        // invitation.
        return action(token, "invitations/" + encode(kind) + "/" + encode(invitationId)
                + (accept ? "/accept" : "/decline"), "POST", new JsonObject());
    }

    CompletableFuture<Void> cancelInvitation(String token, String invitationId, String kind, String recipient) {
        JsonObject body = new JsonObject();
        body.addProperty("recipient", recipient);
        // The recipient goes in the body, not the path.
        return action(token, "invitations/" + encode(kind) + "/" + encode(invitationId) + "/cancel", "POST", body);
    }

    // Parties

    /** Completes with null when the account belongs to no party. */
    CompletableFuture<WaypointParty> party(String token, SharingWorldContext context) {
        // Only the server key is sent; the party lookup ignores world and dimension.
        return request(token, "party?server_key=" + encode(context.serverKey()), "GET", null).thenApply(response -> {
            requireSuccess(response, 200);
            JsonElement party = object(response).get("party");
            // A missing or JSON-null "party" field gives null.
            return party == null || party.isJsonNull() ? null
                    : parseParty(party.getAsJsonObject(), response.presenceObservedAt());
        });
    }

    CompletableFuture<WaypointParty> createParty(String token, SharingWorldContext context, String host,
            List<String> members, JsonObject folder) {
        JsonObject body = contextJson(context);
        body.addProperty("host_username", host);
        // Unlike createFolder, a null member list is not replaced here.
        body.add("members", GSON.toJsonTree(members));
        body.add("folder", folder);
        return request(token, "party", "POST", body).thenApply(response -> {
            requireSuccess(response, 201);
            // The whole reply object is the party, parsed with the response's presence timestamps.
            return parseParty(object(response), response.presenceObservedAt());
        });
    }

    /** Completes with the party's new revision. */
    CompletableFuture<Long> updateParty(String token, SharingWorldContext context, String partyId,
            long contextEpoch, long revision, JsonObject folder) {
        JsonObject body = contextJson(context);
        // Both the context epoch and the base revision go with the folder, for the backend to
        // compare with the party's current state.
        body.addProperty("context_epoch", contextEpoch);
        body.addProperty("base_revision", revision);
        body.add("folder", folder);
        // The new revision is read without a fallback, as in updateFolder.
        return call(token, "party/" + encode(partyId) + "/folder", "PUT", body, 200)
                .thenApply(value -> value.get("revision").getAsLong());
    }

    CompletableFuture<Void> inviteParty(String token, SharingWorldContext context, String partyId, String username) {
        JsonObject body = contextJson(context);
        body.addProperty("username", username);
        // Same shape as a folder invitation, addressed to the party's invitation path.
        return action(token, "party/" + encode(partyId) + "/invitations", "POST", body);
    }

    CompletableFuture<Void> removePartyMember(String token, String partyId, String username) {
        return action(token, "party/" + encode(partyId) + "/members/" + encode(username), "DELETE", null);
    }

    CompletableFuture<Void> transferParty(String token, String partyId, String username) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        // The user who should receive the party is sent in the body.
        return action(token, "party/" + encode(partyId) + "/transfer", "POST", body);
    }

    CompletableFuture<Void> leaveParty(String token, String partyId) {
        // Leaving sends an empty object as its body, while disbanding below is a DELETE with none.
        return action(token, "party/" + encode(partyId) + "/leave", "POST", new JsonObject());
    }

    CompletableFuture<Void> disbandParty(String token, String partyId) {
        return action(token, "party/" + encode(partyId), "DELETE", null);
    }

    CompletableFuture<List<PartyNotification>> partyNotifications(String token) {
        return call(token, "party/notifications", "GET", null, 200).thenApply(value -> {
            List<PartyNotification> result = new ArrayList<>();
            // A reply without a "notifications" array gives an empty list.
            for (JsonElement element : array(value, "notifications")) {
                JsonObject item = element.getAsJsonObject();
                result.add(new PartyNotification(string(item, "notification_id"), string(item, "kind"),
                        string(item, "party_id"), string(item, "owner")));
            }
            return List.copyOf(result);
        });
    }

    CompletableFuture<Void> acknowledgePartyNotification(String token, String notificationId) {
        // Each notification is acknowledged by id; the reply body is dropped.
        return action(token, "party/notifications/" + encode(notificationId) + "/ack", "POST", new JsonObject());
    }

    CompletableFuture<PartyWarpState> partyWarp(String token, SharingWorldContext context, String partyId) {
        // The reply is handed whole to PartyWarpState.parse.
        return call(token, "party/" + encode(partyId) + "/warp", "POST", contextJson(context), 200)
                .thenApply(PartyWarpState::parse);
    }

    CompletableFuture<PartyWarpState> partyWarpPolicy(String token, SharingWorldContext context, String partyId,
            boolean allow) {
        JsonObject body = contextJson(context);
        body.addProperty("allow", allow);
        // The allow flag goes with the world context, and the reply is parsed as the new warp
        // state.
        return call(token, "party/" + encode(partyId) + "/warp/policy", "PUT", body, 200)
                .thenApply(PartyWarpState::parse);
    }

    CompletableFuture<Boolean> claimPartyWarp(String token, SharingWorldContext context, String partyId,
            String requestId) {
        // A reply without "claimed", or with null there, reads as not claimed.
        return call(token, "party/" + encode(partyId) + "/warp/" + encode(requestId) + "/claim", "POST",
                contextJson(context), 200).thenApply(value -> bool(value, "claimed"));
    }

    // Parsing

    static SharedFolder parseFolder(JsonObject value) {
        // The folder contents are deep-copied when present and otherwise left null; the member
        // lists and maps are unmodifiable copies.
        return new SharedFolder(string(value, "folder_id"), string(value, "owner"), bool(value, "owned"),
                strings(value, "members"), bool(value, "can_edit"), flags(value, "member_permissions"),
                value.has("folder") && value.get("folder").isJsonObject() ? value.getAsJsonObject("folder").deepCopy() : null,
                number(value, "revision"), string(value, "server_key"), string(value, "world_key"),
                string(value, "dimension_key"), string(value, "owner_uuid"), texts(value, "member_uuids"));
    }

    /** The timing stamp, when present, is taken out of the folder. */
    static WaypointParty parseParty(JsonObject value, Map<String, Long> presenceObservedAt) {
        // Deep-copied first, because the timing stamp is taken out of this folder, and the copy
        // keeps the parsed reply as it was.
        JsonObject folder = value.has("folder") && value.get("folder").isJsonObject()
                ? value.getAsJsonObject("folder").deepCopy() : null;
        // The stamp is extracted before the folder is stored in the record, so the stored folder
        // is the one after extraction.
        PartyTimingDiagnostics.Stamp timing = PartyTimingDiagnostics.extract(folder);
        return new WaypointParty(string(value, "party_id"), string(value, "owner"), bool(value, "owned"),
                strings(value, "members"), string(value, "status"), number(value, "grace_seconds"),
                bool(value, "owner_rennotec_user"), bool(value, "owner_paid"), bool(value, "owner_connected"),
                bool(value, "can_edit"), flags(value, "member_paid"), flags(value, "member_connected"),
                bool(value, "can_coordinate"), string(value, "server_key"), string(value, "dimension_key"),
                folder, number(value, "revision"), number(value, "context_epoch"), timing,
                PartyWarpState.parse(value.has("warp") && value.get("warp").isJsonObject()
                        ? value.getAsJsonObject("warp") : null),
                presenceObservedAt == null ? Map.of() : Map.copyOf(presenceObservedAt),
                string(value, "owner_uuid"), texts(value, "member_uuids"));
    }

    private static List<Player> parsePlayers(JsonElement values) {
        List<Player> result = new ArrayList<>();
        // Anything other than an array gives an empty list; each element must be a JSON object.
        if (values != null && values.isJsonArray()) for (JsonElement element : values.getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            result.add(new Player(string(item, "username"), string(item, "uuid"), bool(item, "paid"),
                    bool(item, "can_one_time_share"), strings(item, "aliases")));
        }
        return List.copyOf(result);
    }

    private static JsonArray array(JsonObject value, String key) {
        // A missing or non-array field gives a new empty array, so callers can loop without
        // checks.
        return value.has(key) && value.get(key).isJsonArray() ? value.getAsJsonArray(key) : new JsonArray();
    }

    private static List<String> strings(JsonObject value, String key) {
        List<String> result = new ArrayList<>();
        // Each element is read as a string; a nested object or array makes getAsString throw.
        for (JsonElement element : array(value, key)) result.add(element.getAsString());
        return List.copyOf(result);
    }

    private static Map<String, Boolean> flags(JsonObject value, String key) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (value.has(key) && value.get(key).isJsonObject()) {
            // Each value is read as a boolean; a non-primitive value makes getAsBoolean throw.
            value.getAsJsonObject(key).entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsBoolean()));
        }
        return Map.copyOf(result);
    }

    private static Map<String, String> texts(JsonObject value, String key) {
        Map<String, String> result = new LinkedHashMap<>();
        if (value.has(key) && value.get(key).isJsonObject()) {
            value.getAsJsonObject(key).entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsString()));
        }
        // The result is an unmodifiable copy, empty when the field is absent or not an object.
        return Map.copyOf(result);
    }

    private static String string(JsonObject value, String key) {
        // Absent or null fields read as "", never null.
        return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : "";
    }

    private static long number(JsonObject value, String key) {
        // Absent or null fields read as 0.
        return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsLong() : 0L;
    }

    private static boolean bool(JsonObject value, String key) {
        // Absent or null fields read as false.
        return value.has(key) && !value.get(key).isJsonNull() && value.get(key).getAsBoolean();
    }

    private static String encode(String value) {
        // URLEncoder writes spaces as '+', which in a path is not a space; replacing it gives %20.
        // For example, "My Folder" becomes "My%20Folder", while a literal '+' was already encoded
        // as %2B and is unaffected.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    record Player(String username, String uuid, boolean paid, boolean canOneTimeShare, List<String> aliases) {
        /**
         * Without aliases the player gets an empty, unmodifiable alias list.
         */
        Player(String username, String uuid, boolean paid, boolean canOneTimeShare) {
            this(username, uuid, paid, canOneTimeShare, List.of());
        }
    }

    /** Players with the time each was last seen online, in epoch milliseconds. */
    record PlayerPresence(List<Player> players, Map<String, Long> observedAt) {}

    record SharedFolder(String folderId, String owner, boolean owned, List<String> members, boolean canEdit,
            Map<String, Boolean> memberPermissions, JsonObject folder, long revision, String serverKey,
            String worldKey, String dimensionKey, String ownerUuid, Map<String, String> memberUuids) {}

    record Invitation(String invitationId, String kind, String direction, String sender, String recipient,
            String senderUuid, String name, String dimensionKey, long expiresAtEpochMs, JsonObject payload) {}

    record WaypointParty(String partyId, String owner, boolean owned, List<String> members, String status,
            long graceSeconds, boolean ownerRennotecUser, boolean ownerPaid, boolean ownerConnected, boolean canEdit,
            Map<String, Boolean> memberPaid, Map<String, Boolean> memberConnected, boolean canCoordinate,
            String serverKey, String dimensionKey, JsonObject folder, long revision, long contextEpoch,
            PartyTimingDiagnostics.Stamp timing, PartyWarpState warp, Map<String, Long> presenceObservedAt,
            String ownerUuid, Map<String, String> memberUuids) {}

    record PartyNotification(String notificationId, String kind, String partyId, String owner) {}

    record CreditQuote(int creditsRequired, long balance, boolean accepting, String expiresAt) {
        /**
         * Without an expiry the quote's expiresAt is "".
         */
        CreditQuote(int creditsRequired, long balance, boolean accepting) {
            this(creditsRequired, balance, accepting, "");
        }
    }

    record SendReceipt(long balance, long creditsSpent, boolean creditsEnabled) {}

    /** A refused sharing call: the HTTP status, the backend's error code and any retry delay. */
    static final class SharingApiException extends RuntimeException {
        private final int statusCode;
        private final String errorCode;
        private final long retryAfterMillis;

        SharingApiException(int statusCode, String errorCode, long retryAfterMillis) {
            this(statusCode, errorCode, retryAfterMillis, false);
        }

        /** A local refusal is one the client made itself, without asking the backend. */
        SharingApiException(int statusCode, String errorCode, long retryAfterMillis, boolean local) {
            // For example, status 409 with an empty code gives "Sharing request failed: 409", and
            // a code is appended after a space when present.
            super((local ? "Sharing request refused locally: " : "Sharing request failed: ") + statusCode
                    + (errorCode == null || errorCode.isEmpty() ? "" : " " + errorCode));
            this.statusCode = statusCode;
            // A null code is stored as "", so errorCode() never returns null.
            this.errorCode = errorCode == null ? "" : errorCode;
            // requireSuccess always passes 0 here; a non-zero delay comes only from other
            // constructors' callers.
            this.retryAfterMillis = retryAfterMillis;
        }

        int statusCode() { return statusCode; }
        String errorCode() { return errorCode; }
        long retryAfterMillis() { return retryAfterMillis; }
    }
}
