// Stand-in for the mod's sharing backend: sign-in, players, presence, folders, parties, invitations, sends, presets and receive policy, kept in memory.
package backend;

import backend.SharingBackendServer.Fail;
import backend.SharingBackendServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Everything the backend knows, under one lock. Players are the accounts that signed in; a player
 * counts as online while their last presence report is under 45 seconds old. Membership answers
 * unpaid unless a test sets it. Credits are bought, and nothing is sold here: every balance is 0,
 * so a one-time send goes through only where a paid player takes part (cost 0).
 */
final class SharingState {
    private static final long PRESENCE_TTL_MS = 45_000L;
    private static final long FREE_CREDITS = 0L;
    private static final int FOLDER_LIMIT = 10;
    private static final int PARTY_LIMIT = 10;
    private static final long WAYPOINTS_EXPIRY_MS = 10 * 60_000L;
    private static final long INVITATION_EXPIRY_MS = 60 * 60_000L;
    private static final long PRESET_EXPIRY_MS = 2 * 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> claims = new HashMap<>();
    private final Map<String, String> joins = new HashMap<>();
    private final Set<String> paidNames = new HashSet<>();
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final Map<String, Party> parties = new LinkedHashMap<>();
    private final Map<String, Invitation> invitations = new LinkedHashMap<>();
    private final Map<String, Preset> presets = new LinkedHashMap<>();
    private boolean blocked, updateAvailable;
    /** Told (account uuid, scope) whenever something an account sees has changed. */
    BiConsumer<String, String> changes = (account, scope) -> {};

    synchronized void setPaid(String username, boolean paid) {
        if (paid) paidNames.add(username.toLowerCase(Locale.ROOT));
        else paidNames.remove(username.toLowerCase(Locale.ROOT));
    }

    synchronized void setClientStatus(boolean blocked, boolean updateAvailable) {
        this.blocked = blocked;
        this.updateAvailable = updateAvailable;
    }

    // Mojang's session join and profile lookup

    synchronized Reply join(JsonObject body) {
        String profile = text(body, "selectedProfile").toLowerCase(Locale.ROOT);
        // Mojang's session server accepts a join only when the access token is valid for the
        // selected profile. This stub takes any non-blank token and any 32-hex-digit profile.
        if (text(body, "accessToken").isBlank() || !profile.matches("[0-9a-f]{32}") || text(body, "serverId").isBlank()) {
            throw new Fail(403, "ForbiddenOperationException");
        }
        joins.put(text(body, "serverId"), profile);
        return Reply.empty();
    }

    synchronized Reply profile(String username) {
        // Mojang's lookup finds any registered name. Here a name resolves only after its account
        // has finished sign-in through complete, because that is the only place names is filled.
        Account account = accounts.get(names.get(username.toLowerCase(Locale.ROOT)));
        if (account == null) throw new Fail(404, "not_found");
        JsonObject profile = new JsonObject();
        profile.addProperty("id", account.uuid.replace("-", ""));
        profile.addProperty("name", account.username);
        return new Reply(200, profile);
    }

    /** The session server's profile of a player by id: its textures property names the skin service's skin. */
    synchronized Reply sessionProfile(String id, String origin) {
        String uuid = UUID.fromString(id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")).toString();
        // Only accounts that finished sign-in here are found, unlike Mojang's session server,
        // which knows every player's profile.
        Account account = accounts.get(uuid);
        if (account == null) throw new Fail(404, "not_found");
        JsonObject skin = new JsonObject();
        skin.addProperty("url", origin + "/skin/" + account.username);
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject value = new JsonObject();
        value.addProperty("profileId", id);
        value.addProperty("profileName", account.username);
        value.add("textures", textures);
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        // Mojang's textures value also carries a timestamp, and a signature can be requested for
        // the property. This stub's value has no timestamp, and the property never gets a
        // signature.
        property.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", id);
        profile.addProperty("name", account.username);
        profile.add("properties", properties);
        return new Reply(200, profile);
    }

    // Sign-in and client routes

    synchronized Reply challenge(JsonObject body) {
        String username = text(body, "minecraft_username");
        if (!username.matches("[A-Za-z0-9_]{3,16}")) throw new Fail(400, "invalid_username");
        String claim = random(20), serverId = random(10);
        claims.put(claim, new String[] {username, serverId});
        JsonObject reply = new JsonObject();
        reply.addProperty("claim_token", claim);
        reply.addProperty("server_id", serverId);
        return new Reply(201, reply);
    }

    /** The claim counts only if that server id was joined at the session server; a name keeps its first profile. */
    synchronized Reply complete(JsonObject body) {
        String[] claim = claims.remove(text(body, "claim_token"));
        String profile = claim == null ? null : joins.remove(claim[1]);
        if (profile == null) throw new Fail(401, "minecraft_not_verified");
        String uuid = UUID.fromString(profile.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")).toString();
        String key = claim[0].toLowerCase(Locale.ROOT);
        if (names.containsKey(key) && !names.get(key).equals(uuid)) throw new Fail(401, "minecraft_not_verified");
        Account account = accounts.computeIfAbsent(uuid, id -> new Account(id, claim[0]));
        names.put(key, uuid);
        String token = random(24);
        sessions.put(token, uuid);
        JsonObject reply = sessionJson(account);
        reply.addProperty("session_token", token);
        return new Reply(201, reply);
    }

    synchronized Reply session(String token) {
        return new Reply(200, sessionJson(auth(token)));
    }

    /** Where the browser would link the membership; nothing is sold here, so the account stays unpaid. */
    synchronized Reply membershipLink(String token, String origin) {
        auth(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("login_url", origin + "/oauth/patreon/authorize?state=" + random(16));
        return new Reply(201, reply);
    }

    synchronized Reply activity(String token) {
        auth(token).lastActivity = System.currentTimeMillis();
        return Reply.empty();
    }

    synchronized Reply acknowledgeAnnouncement(String token, JsonObject body) {
        auth(token).acknowledged.add(text(body, "id"));
        return Reply.empty();
    }

    synchronized Reply clientStatus() {
        JsonObject status = new JsonObject();
        if (blocked) {
            status.addProperty("update_available", updateAvailable);
            status.addProperty("reason", updateAvailable ? "update_required" : "service_unavailable");
            return new Reply(426, status);
        }
        status.addProperty("blocked", false);
        status.addProperty("deprecated", false);
        return new Reply(200, status);
    }

    // Sharing routes, relative to /api/v1/sharing/

    synchronized Reply sharing(String token, String method, List<String> path, Map<String, String> query, JsonObject body) {
        Account self = auth(token);
        String id = path.size() > 1 ? path.get(1) : "";
        if (at(method, path, "POST", "presence")) return presence(self, body);
        if (at(method, path, "POST", "presence", "disconnect")) {
            self.presence = null;
            return Reply.empty();
        }
        if (at(method, path, "POST", "players")) {
            return new Reply(200, playersJson(self, body, body.has("network") && body.get("network").getAsBoolean()));
        }
        if (at(method, path, "POST", "party", "players")) return partyPlayers(self, body);
        if (at(method, path, "GET", "offers")) return new Reply(200, credits(self, offer()));
        if (at(method, path, "POST", "one-time", "quote")) return quote(self, body);
        if (at(method, path, "POST", "one-time")) return sendOneTime(self, body);
        if (at(method, path, "GET", "receive-policy")) return new Reply(200, policyJson(self));
        if (at(method, path, "PUT", "receive-policy")) return savePolicy(self, body);
        if (at(method, path, "GET", "receive-policy", "lookup")) return lookup(query.getOrDefault("username", ""));
        if (at(method, path, "POST", "folders")) return createFolder(self, body);
        if (at(method, path, "GET", "folders")) return listFolders(self, query);
        if (at(method, path, "GET", "folders", "owned")) return ownedFolders(self);
        if (at(method, path, "PUT", "folders", "*")) return updateFolder(self, folder(id), body);
        if (at(method, path, "DELETE", "folders", "*")) return stopFolder(self, folder(id));
        if (at(method, path, "POST", "folders", "*", "invitations")) return inviteToFolder(self, folder(id), body);
        if (at(method, path, "POST", "folders", "*", "leave")) return leaveFolder(self, folder(id));
        if (at(method, path, "DELETE", "folders", "*", "members", "*")) return removeFolderMember(self, folder(id), path.get(3));
        if (at(method, path, "PUT", "folders", "*", "members", "*")) return setFolderPermission(self, folder(id), path.get(3), body);
        if (at(method, path, "GET", "invitations")) return listInvitations(self, query);
        if (at(method, path, "POST", "invitations", "*", "*", "*")) {
            return switch (path.get(3)) {
                case "accept" -> respond(self, id, path.get(2), true);
                case "decline" -> respond(self, id, path.get(2), false);
                case "cancel" -> cancel(self, id, path.get(2), body);
                default -> throw new Fail(404, "not_found");
            };
        }
        if (at(method, path, "GET", "party")) return partyReply(self);
        if (at(method, path, "POST", "party")) return createParty(self, body);
        if (at(method, path, "POST", "party", "power-free")) throw new Fail(403, "party_promotion_inactive");
        if (at(method, path, "GET", "party", "notifications")) return notifications(self);
        if (at(method, path, "POST", "party", "notifications", "*", "ack")) {
            self.notifications.removeIf(item -> text(item, "notification_id").equals(path.get(2)));
            return Reply.empty();
        }
        if (at(method, path, "PUT", "party", "*", "folder")) return updateParty(self, party(id), body);
        if (at(method, path, "POST", "party", "*", "invitations")) return inviteToParty(self, party(id), body);
        if (at(method, path, "DELETE", "party", "*", "members", "*")) return removePartyMember(self, party(id), path.get(3));
        if (at(method, path, "POST", "party", "*", "transfer")) return transferParty(self, party(id), text(body, "username"));
        if (at(method, path, "POST", "party", "*", "leave")) return leaveParty(self, party(id));
        if (at(method, path, "DELETE", "party", "*")) return disbandParty(self, party(id));
        if (at(method, path, "POST", "party", "*", "warp")) return requestWarp(self, party(id));
        if (at(method, path, "PUT", "party", "*", "warp", "policy")) return warpPolicy(self, party(id), body);
        if (at(method, path, "POST", "party", "*", "warp", "*", "claim")) return claimWarp(self, party(id), path.get(3));
        throw new Fail(404, "not_found");
    }

    /** Whether the request is this method on this path; "*" matches any one segment. */
    private static boolean at(String method, List<String> path, String wantedMethod, String... pattern) {
        if (!method.equals(wantedMethod) || path.size() != pattern.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) return false;
        }
        return true;
    }

    private Reply presence(Account self, JsonObject body) {
        self.presence = new Presence(text(body, "server_key"), text(body, "world_key"), text(body, "dimension_key"),
                text(body, "instance_key"), strings(body.get("visible_players")), System.currentTimeMillis());
        JsonObject reply = new JsonObject();
        reply.addProperty("online", true);
        return new Reply(200, reply);
    }

    /** Called for a presence frame on the events socket. */
    synchronized void presence(String uuid, JsonObject frame) {
        Account account = accounts.get(uuid);
        if (account != null) presence(account, frame);
    }

    private JsonObject playersJson(Account self, JsonObject context, boolean network) {
        JsonArray players = new JsonArray();
        for (Account other : accounts.values()) {
            if (other == self || !online(other) || !other.presence.serverKey.equals(text(context, "server_key"))
                    || !network && !other.presence.worldKey.equals(text(context, "world_key"))) continue;
            players.add(playerJson(other, allows(other, self)));
        }
        JsonObject reply = new JsonObject();
        reply.add("players", players);
        return reply;
    }

    private Reply partyPlayers(Account self, JsonObject body) {
        Set<String> wanted = new HashSet<>();
        strings(body.get("usernames")).forEach(name -> wanted.add(name.toLowerCase(Locale.ROOT)));
        JsonArray players = new JsonArray();
        JsonObject ages = new JsonObject();
        long now = System.currentTimeMillis();
        for (Account other : accounts.values()) {
            if (!wanted.contains(other.username.toLowerCase(Locale.ROOT)) || !online(other)
                    || !other.presence.serverKey.equals(text(body, "server_key"))) continue;
            players.add(playerJson(other, allows(other, self)));
            ages.addProperty(other.username, now - other.presence.at);
        }
        JsonObject reply = new JsonObject();
        reply.add("players", players);
        return new Reply(200, reply).header("X-RennoTec-Presence-Age", ages.toString());
    }

    private JsonObject playerJson(Account player, boolean canShare) {
        JsonObject json = new JsonObject();
        json.addProperty("username", player.username);
        json.addProperty("uuid", player.uuid);
        json.addProperty("paid", paid(player));
        json.addProperty("can_one_time_share", canShare);
        JsonArray aliases = new JsonArray();
        if (player.presence != null) for (String name : player.presence.visible) {
            if (name.regionMatches(true, 0, "self:", 0, 5) && !name.substring(5).equalsIgnoreCase(player.username)) {
                aliases.add(name.substring(5));
            }
        }
        json.add("aliases", aliases);
        return json;
    }

    // One-time sends and credits

    private long cost(Account sender, Account recipient) {
        return paid(sender) || paid(recipient) ? 0L : 1L;
    }

    private Reply quote(Account self, JsonObject body) {
        Account recipient = recipient(self, text(body, "recipient_username"));
        JsonObject reply = credits(self, new JsonObject());
        reply.addProperty("credits_required", cost(self, recipient));
        return new Reply(200, reply);
    }

    /** The request id makes a repeat answer the first receipt without charging again. */
    private Reply sendOneTime(Account self, JsonObject body) {
        String requestId = text(body, "request_id");
        JsonObject payload = body.has("payload") && body.get("payload").isJsonObject() ? body.getAsJsonObject("payload") : null;
        if (requestId.isBlank() || payload == null) throw new Fail(400, "invalid_request");
        Sent previous = self.sends.get(requestId);
        JsonObject identity = body.deepCopy();
        identity.remove("instance_key");
        identity.remove("visible_players");
        identity.remove("authorize_credits");
        identity.remove("maximum_cost");
        if (previous != null) {
            if (!previous.identity.equals(identity)) throw new Fail(409, "idempotency_conflict");
            return new Reply(201, previous.receipt);
        }
        Account recipient = recipient(self, text(body, "recipient_username"));
        if (!online(recipient) || !recipient.presence.serverKey.equals(text(body, "server_key"))
                || !recipient.presence.worldKey.equals(text(body, "world_key"))) {
            throw new Fail(409, "player_not_in_world");
        }
        long cost = cost(self, recipient);
        if (cost > (body.has("maximum_cost") ? body.get("maximum_cost").getAsLong() : 0L)) throw new Fail(409, "credit_cost_changed");
        if (cost > self.credits) throw new Fail(402, "insufficient_credits");
        self.credits -= cost;
        Invitation invitation = new Invitation(id(), "waypoints", self.uuid, recipient.uuid, waypointsName(payload),
                text(body, "server_key"), text(body, "world_key"), text(body, "dimension_key"),
                System.currentTimeMillis() + WAYPOINTS_EXPIRY_MS, payload.deepCopy(), "");
        invitations.put(invitation.id, invitation);
        JsonObject receipt = credits(self, new JsonObject());
        receipt.addProperty("credits_spent", cost);
        receipt.addProperty("invitation_id", invitation.id);
        self.sends.put(requestId, new Sent(identity, receipt));
        changes.accept(recipient.uuid, "inbox");
        return new Reply(201, receipt);
    }

    private static String waypointsName(JsonObject payload) {
        JsonElement items = payload.get("items");
        if (items != null && items.isJsonArray() && !items.getAsJsonArray().isEmpty() && items.getAsJsonArray().get(0).isJsonObject()) {
            String name = text(items.getAsJsonArray().get(0).getAsJsonObject(), "name");
            if (!name.isBlank()) return name;
        }
        return "Waypoints";
    }

    private JsonObject credits(Account account, JsonObject into) {
        into.addProperty("credits_enabled", true);
        into.addProperty("balance", account.credits);
        into.addProperty("accepting", true);
        into.add("expires_at", JsonNull.INSTANCE);
        return into;
    }

    /** Billing is not rebuilt: there is no promotion and no trial. */
    private static JsonObject offer() {
        JsonObject offer = new JsonObject();
        offer.addProperty("party_promotion_enabled", false);
        offer.addProperty("party_promotion_active", false);
        offer.add("party_promotion_expires_on", JsonNull.INSTANCE);
        offer.addProperty("patreon_trial_available", false);
        offer.addProperty("revision", 1);
        return offer;
    }

    // Receive policy

    private JsonObject policyJson(Account account) {
        JsonObject policy = new JsonObject();
        policy.addProperty("mode", account.policyMode);
        JsonArray players = new JsonArray();
        account.policyPlayers.forEach((uuid, name) -> {
            JsonObject player = new JsonObject();
            player.addProperty("uuid", uuid);
            player.addProperty("username", name);
            players.add(player);
        });
        policy.add("players", players);
        return policy;
    }

    private Reply savePolicy(Account self, JsonObject body) {
        String mode = text(body, "mode");
        JsonArray players = body.has("players") && body.get("players").isJsonArray() ? body.getAsJsonArray("players") : new JsonArray();
        if (!mode.equals("blacklist") && !mode.equals("whitelist") || players.size() > 100) throw new Fail(400, "invalid_policy");
        Map<String, String> saved = new LinkedHashMap<>();
        for (JsonElement element : players) {
            JsonObject player = element.getAsJsonObject();
            String uuid = text(player, "uuid").replace("-", "").toLowerCase(Locale.ROOT);
            if (!uuid.matches("[0-9a-f]{32}")) throw new Fail(400, "invalid_policy");
            saved.put(uuid, text(player, "username"));
        }
        self.policyMode = mode;
        self.policyPlayers = saved;
        return new Reply(200, policyJson(self));
    }

    private Reply lookup(String username) {
        Account account = accounts.get(names.get(username.toLowerCase(Locale.ROOT)));
        if (account == null) throw new Fail(404, "player_not_found");
        JsonObject player = new JsonObject();
        player.addProperty("uuid", account.uuid.replace("-", ""));
        player.addProperty("username", account.username);
        return new Reply(200, player);
    }

    /** Whether the recipient's receive policy lets the sender in. */
    private static boolean allows(Account recipient, Account sender) {
        boolean listed = recipient.policyPlayers.containsKey(sender.uuid.replace("-", ""));
        return recipient.policyMode.equals("whitelist") == listed;
    }

    private Account recipient(Account self, String username) {
        Account recipient = accounts.get(names.get(username.toLowerCase(Locale.ROOT)));
        if (recipient == null) throw new Fail(404, "player_not_found");
        if (recipient == self) throw new Fail(400, "cannot_share_with_self");
        if (!allows(recipient, self)) throw new Fail(403, "recipient_restricted");
        return recipient;
    }

    // Shared folders

    private Folder folder(String id) {
        Folder folder = folders.get(id);
        if (folder == null) throw new Fail(404, "folder_not_found");
        return folder;
    }

    private Reply createFolder(Account self, JsonObject body) {
        if (!paid(self)) throw new Fail(403, "paid_plan_required");
        if (folders.values().stream().filter(folder -> folder.owner.equals(self.uuid)).count() >= FOLDER_LIMIT) {
            throw new Fail(409, "shared_folder_limit");
        }
        JsonObject content = body.has("folder") && body.get("folder").isJsonObject() ? body.getAsJsonObject("folder") : null;
        if (content == null) throw new Fail(400, "invalid_request");
        List<Account> invited = new ArrayList<>();
        for (String name : strings(body.get("members"))) invited.add(recipient(self, name));
        Folder folder = new Folder(id(), self.uuid, text(body, "name"), text(body, "server_key"), text(body, "world_key"),
                text(body, "dimension_key"));
        folder.content = content.deepCopy();
        folders.put(folder.id, folder);
        for (Account member : invited) invite("shared_folder", self, member, folder.name, body, folder.id);
        return new Reply(201, folderJson(folder, self));
    }

    private Reply listFolders(Account self, Map<String, String> query) {
        JsonArray list = new JsonArray();
        for (Folder folder : folders.values()) {
            if ((folder.owner.equals(self.uuid) || folder.members.containsKey(self.uuid))
                    && folder.serverKey.equals(query.getOrDefault("server_key", ""))
                    && folder.worldKey.equals(query.getOrDefault("world_key", ""))) list.add(folderJson(folder, self));
        }
        JsonObject reply = new JsonObject();
        reply.add("folders", list);
        reply.addProperty("next_cursor", "");
        reply.addProperty("complete", true);
        return new Reply(200, reply);
    }

    private Reply ownedFolders(Account self) {
        JsonArray list = new JsonArray();
        for (Folder folder : folders.values()) {
            if (!folder.owner.equals(self.uuid)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("folder_id", folder.id);
            item.addProperty("name", folder.name);
            item.addProperty("server_key", folder.serverKey);
            item.addProperty("world_key", folder.worldKey);
            item.addProperty("dimension_key", folder.dimensionKey);
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("folders", list);
        return new Reply(200, reply);
    }

    private Reply updateFolder(Account self, Folder folder, JsonObject body) {
        boolean owner = folder.owner.equals(self.uuid);
        if (!owner && !folder.members.containsKey(self.uuid)) throw new Fail(403, "member_not_found");
        if (!owner && !folder.members.get(self.uuid)) throw new Fail(403, "edit_permission_required");
        if (body.get("base_revision").getAsLong() != folder.revision) throw new Fail(409, "revision_conflict");
        if (!body.has("folder") || !body.get("folder").isJsonObject()) throw new Fail(400, "invalid_request");
        folder.content = body.getAsJsonObject("folder").deepCopy();
        if (!text(body, "name").isBlank()) folder.name = text(body, "name");
        folder.revision++;
        folderChanged(folder, self);
        JsonObject reply = new JsonObject();
        reply.addProperty("revision", folder.revision);
        return new Reply(200, reply);
    }

    private Reply stopFolder(Account self, Folder folder) {
        if (!folder.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        folders.remove(folder.id);
        dropInvitations(folder.id);
        folderChanged(folder, self);
        return Reply.empty();
    }

    private Reply inviteToFolder(Account self, Folder folder, JsonObject body) {
        if (!folder.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        Account member = recipient(self, text(body, "username"));
        if (folder.members.containsKey(member.uuid)) throw new Fail(409, "already_member");
        invite("shared_folder", self, member, folder.name, body, folder.id);
        return Reply.empty();
    }

    private Reply leaveFolder(Account self, Folder folder) {
        if (folder.owner.equals(self.uuid)) throw new Fail(409, "owner_must_stop_sharing");
        if (folder.members.remove(self.uuid) == null) throw new Fail(404, "member_not_found");
        folderChanged(folder, self);
        return Reply.empty();
    }

    private Reply removeFolderMember(Account self, Folder folder, String username) {
        if (!folder.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        String uuid = names.get(username.toLowerCase(Locale.ROOT));
        if (uuid == null || folder.members.remove(uuid) == null) throw new Fail(404, "member_not_found");
        changes.accept(uuid, "folders");
        folderChanged(folder, self);
        return Reply.empty();
    }

    private Reply setFolderPermission(Account self, Folder folder, String username, JsonObject body) {
        if (!folder.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        String uuid = names.get(username.toLowerCase(Locale.ROOT));
        if (uuid == null || !folder.members.containsKey(uuid)) throw new Fail(404, "member_not_found");
        folder.members.put(uuid, body.get("can_edit").getAsBoolean());
        folderChanged(folder, self);
        return Reply.empty();
    }

    private JsonObject folderJson(Folder folder, Account viewer) {
        JsonObject json = new JsonObject();
        Account owner = accounts.get(folder.owner);
        json.addProperty("folder_id", folder.id);
        json.addProperty("name", folder.name);
        json.addProperty("owner", owner.username);
        json.addProperty("owner_uuid", owner.uuid);
        json.addProperty("owned", owner == viewer);
        json.addProperty("can_edit", owner == viewer || Boolean.TRUE.equals(folder.members.get(viewer.uuid)));
        JsonArray members = new JsonArray();
        JsonObject permissions = new JsonObject(), uuids = new JsonObject();
        folder.members.forEach((uuid, canEdit) -> {
            String name = accounts.get(uuid).username;
            members.add(name);
            permissions.addProperty(name, canEdit);
            uuids.addProperty(name, uuid);
        });
        json.add("members", members);
        json.add("member_permissions", permissions);
        json.add("member_uuids", uuids);
        json.add("folder", folder.content.deepCopy());
        json.addProperty("revision", folder.revision);
        json.addProperty("server_key", folder.serverKey);
        json.addProperty("world_key", folder.worldKey);
        json.addProperty("dimension_key", folder.dimensionKey);
        return json;
    }

    private void folderChanged(Folder folder, Account by) {
        if (!folder.owner.equals(by.uuid)) changes.accept(folder.owner, "folders");
        folder.members.keySet().forEach(uuid -> { if (!uuid.equals(by.uuid)) changes.accept(uuid, "folders"); });
    }

    // Invitations

    private void invite(String kind, Account sender, Account recipient, String name, JsonObject context, String target) {
        long expiry = System.currentTimeMillis() + INVITATION_EXPIRY_MS;
        invitations.values().removeIf(old -> old.kind.equals(kind) && old.target.equals(target) && old.recipient.equals(recipient.uuid));
        Invitation invitation = new Invitation(id(), kind, sender.uuid, recipient.uuid, name, text(context, "server_key"),
                text(context, "world_key"), text(context, "dimension_key"), expiry, new JsonObject(), target);
        invitations.put(invitation.id, invitation);
        changes.accept(recipient.uuid, "inbox");
    }

    private void dropInvitations(String target) {
        invitations.values().removeIf(invitation -> {
            if (!invitation.target.equals(target)) return false;
            changes.accept(invitation.recipient, "inbox");
            return true;
        });
    }

    private Reply listInvitations(Account self, Map<String, String> query) {
        long now = System.currentTimeMillis();
        invitations.values().removeIf(invitation -> invitation.expiresAt <= now);
        JsonArray list = new JsonArray();
        for (Invitation invitation : invitations.values()) {
            boolean incoming = invitation.recipient.equals(self.uuid);
            if (!incoming && !invitation.sender.equals(self.uuid)
                    || !invitation.serverKey.equals(query.getOrDefault("server_key", ""))
                    || !invitation.worldKey.equals(query.getOrDefault("world_key", ""))) continue;
            Account sender = accounts.get(invitation.sender);
            JsonObject item = new JsonObject();
            item.addProperty("invitation_id", invitation.id);
            item.addProperty("kind", invitation.kind);
            item.addProperty("direction", incoming ? "incoming" : "outgoing");
            item.addProperty("sender", sender.username);
            item.addProperty("recipient", accounts.get(invitation.recipient).username);
            item.addProperty("sender_uuid", sender.uuid);
            item.addProperty("name", invitation.name);
            item.addProperty("dimension_key", invitation.dimensionKey);
            item.addProperty("expires_at_epoch_ms", invitation.expiresAt);
            item.add("payload", invitation.payload.deepCopy());
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("invitations", list);
        return new Reply(200, reply);
    }

    private Invitation pending(String kind, String id) {
        Invitation invitation = invitations.get(id);
        if (invitation == null || !invitation.kind.equals(kind) || invitation.expiresAt <= System.currentTimeMillis()) {
            throw new Fail(404, "invitation_not_found");
        }
        return invitation;
    }

    private Reply respond(Account self, String kind, String id, boolean accept) {
        Invitation invitation = pending(kind, id);
        if (!invitation.recipient.equals(self.uuid)) throw new Fail(404, "invitation_not_found");
        if (accept && kind.equals("shared_folder")) {
            Folder folder = folders.get(invitation.target);
            if (folder == null) throw new Fail(404, "invitation_not_found");
            folder.members.putIfAbsent(self.uuid, false);
            folderChanged(folder, self);
        } else if (accept && kind.equals("party")) {
            Party party = parties.get(invitation.target);
            if (party == null) throw new Fail(404, "invitation_not_found");
            if (partyOf(self) != null) throw new Fail(409, "already_in_party");
            if (party.members.size() + 1 >= PARTY_LIMIT) throw new Fail(409, "party_full");
            party.members.add(self.uuid);
            partyChanged(party, self);
        }
        invitations.remove(id);
        changes.accept(invitation.sender, "inbox");
        return Reply.empty();
    }

    private Reply cancel(Account self, String kind, String id, JsonObject body) {
        Invitation invitation = pending(kind, id);
        Account recipient = accounts.get(invitation.recipient);
        if (!invitation.sender.equals(self.uuid) || !recipient.username.equalsIgnoreCase(text(body, "recipient"))) {
            throw new Fail(404, "invitation_not_found");
        }
        invitations.remove(id);
        changes.accept(recipient.uuid, "inbox");
        return Reply.empty();
    }

    // Parties

    private Party party(String id) {
        Party party = parties.get(id);
        if (party == null) throw new Fail(404, "party_not_found");
        return party;
    }

    private Party partyOf(Account account) {
        return parties.values().stream()
                .filter(party -> party.owner.equals(account.uuid) || party.members.contains(account.uuid))
                .findFirst().orElse(null);
    }

    private Party memberParty(Account self, Party party) {
        if (!party.owner.equals(self.uuid) && !party.members.contains(self.uuid)) throw new Fail(404, "not_in_party");
        return party;
    }

    private Reply partyReply(Account self) {
        Party party = partyOf(self);
        JsonObject reply = new JsonObject();
        reply.add("party", party == null ? JsonNull.INSTANCE : partyJson(party, self));
        return withAges(new Reply(200, reply), party);
    }

    private Reply withAges(Reply reply, Party party) {
        if (party == null) return reply;
        JsonObject ages = new JsonObject();
        long now = System.currentTimeMillis();
        List<String> everyone = new ArrayList<>(party.members);
        everyone.add(party.owner);
        for (String uuid : everyone) {
            Account account = accounts.get(uuid);
            if (online(account)) ages.addProperty(account.username, now - account.presence.at);
        }
        return reply.header("X-RennoTec-Presence-Age", ages.toString());
    }

    private Reply createParty(Account self, JsonObject body) {
        if (!paid(self)) throw new Fail(403, "paid_plan_required");
        if (partyOf(self) != null) throw new Fail(409, "already_in_party");
        List<Account> invited = new ArrayList<>();
        for (String name : strings(body.get("members"))) invited.add(recipient(self, name));
        Party party = new Party(id(), self.uuid, text(body, "server_key"), text(body, "dimension_key"));
        if (body.has("folder") && body.get("folder").isJsonObject()) party.content = body.getAsJsonObject("folder").deepCopy();
        parties.put(party.id, party);
        for (Account member : invited) invite("party", self, member, "Party Folder", body, party.id);
        return withAges(new Reply(201, partyJson(party, self)), party);
    }

    private Reply updateParty(Account self, Party party, JsonObject body) {
        memberParty(self, party);
        if (!active(party)) throw new Fail(403, "edit_permission_required");
        if (body.get("context_epoch").getAsLong() != party.epoch) throw new Fail(409, "party_context_changed");
        if (body.get("base_revision").getAsLong() != party.revision) throw new Fail(409, "revision_conflict");
        if (!body.has("folder") || !body.get("folder").isJsonObject()) throw new Fail(400, "invalid_request");
        party.content = body.getAsJsonObject("folder").deepCopy();
        party.dimensionKey = text(body, "dimension_key");
        party.revision++;
        partyChanged(party, self);
        JsonObject reply = new JsonObject();
        reply.addProperty("revision", party.revision);
        return new Reply(200, reply);
    }

    private Reply inviteToParty(Account self, Party party, JsonObject body) {
        if (!party.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        Account member = recipient(self, text(body, "username"));
        if (!online(member) || !member.presence.serverKey.equals(party.serverKey)) throw new Fail(409, "player_not_on_server");
        if (partyOf(member) != null) throw new Fail(409, "already_in_party");
        if (party.members.size() + 1 >= PARTY_LIMIT) throw new Fail(409, "party_full");
        invite("party", self, member, "Party Folder", body, party.id);
        return Reply.empty();
    }

    private Reply removePartyMember(Account self, Party party, String username) {
        if (!party.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        String uuid = names.get(username.toLowerCase(Locale.ROOT));
        if (uuid == null || !party.members.remove(uuid)) throw new Fail(404, "member_not_found");
        changes.accept(uuid, "party");
        partyChanged(party, self);
        return Reply.empty();
    }

    private Reply transferParty(Account self, Party party, String username) {
        if (!party.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        String uuid = names.get(username.toLowerCase(Locale.ROOT));
        if (uuid == null || !party.members.remove(uuid)) throw new Fail(404, "member_not_found");
        party.members.add(0, self.uuid);
        party.owner = uuid;
        party.epoch++;
        party.warp = new Warp();
        partyChanged(party, self);
        return Reply.empty();
    }

    private Reply leaveParty(Account self, Party party) {
        if (party.owner.equals(self.uuid)) throw new Fail(409, "owner_must_disband");
        if (!party.members.remove(self.uuid)) throw new Fail(404, "not_in_party");
        partyChanged(party, self);
        return Reply.empty();
    }

    private Reply disbandParty(Account self, Party party) {
        if (!party.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        parties.remove(party.id);
        dropInvitations(party.id);
        for (String uuid : party.members) {
            JsonObject notice = new JsonObject();
            notice.addProperty("notification_id", id());
            notice.addProperty("kind", "host_disbanded");
            notice.addProperty("party_id", party.id);
            notice.addProperty("owner", self.username);
            accounts.get(uuid).notifications.add(notice);
            changes.accept(uuid, "party");
        }
        return Reply.empty();
    }

    private Reply notifications(Account self) {
        JsonArray list = new JsonArray();
        self.notifications.forEach(notice -> list.add(notice.deepCopy()));
        JsonObject reply = new JsonObject();
        reply.add("notifications", list);
        return new Reply(200, reply);
    }

    private Reply requestWarp(Account self, Party party) {
        memberParty(self, party);
        Account owner = accounts.get(party.owner);
        long now = System.currentTimeMillis();
        if (!paid(owner)) throw new Fail(403, "party_warp_unpowered");
        if (!party.warp.policyReady || !online(owner)) throw new Fail(409, "party_warp_unavailable");
        if (!party.warp.allowed) throw new Fail(403, "party_warp_disabled");
        if (now < party.warp.cooldownUntil) throw new Fail(409, "party_warp_cooldown");
        party.warp.requestId = id();
        party.warp.requestExpiresAt = now + 30_000L;
        party.warp.cooldownUntil = now + 15_000L;
        changes.accept(owner.uuid, "party");
        return new Reply(200, warpJson(party));
    }

    private Reply warpPolicy(Account self, Party party, JsonObject body) {
        if (!party.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        party.warp.policyReady = true;
        party.warp.allowed = body.get("allow").getAsBoolean();
        partyChanged(party, self);
        return new Reply(200, warpJson(party));
    }

    private Reply claimWarp(Account self, Party party, String requestId) {
        if (!party.owner.equals(self.uuid)) throw new Fail(403, "owner_required");
        boolean claimed = requestId.equals(party.warp.requestId) && System.currentTimeMillis() < party.warp.requestExpiresAt;
        if (claimed) {
            party.warp.requestId = "";
            party.warp.requestExpiresAt = 0L;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("claimed", claimed);
        return new Reply(200, reply);
    }

    private JsonObject warpJson(Party party) {
        JsonObject warp = new JsonObject();
        warp.addProperty("supported", true);
        warp.addProperty("policy_ready", party.warp.policyReady);
        warp.addProperty("allowed", party.warp.allowed);
        warp.addProperty("leader_username", accounts.get(party.owner).username);
        warp.addProperty("cooldown_until_epoch_ms", party.warp.cooldownUntil);
        warp.addProperty("request_id", party.warp.requestId);
        warp.addProperty("request_expires_at_epoch_ms", party.warp.requestExpiresAt);
        return warp;
    }

    /** A party is active while its host is paid. */
    private boolean active(Party party) {
        return paid(accounts.get(party.owner));
    }

    private JsonObject partyJson(Party party, Account viewer) {
        Account owner = accounts.get(party.owner);
        JsonObject json = new JsonObject();
        json.addProperty("party_id", party.id);
        json.addProperty("owner", owner.username);
        json.addProperty("owner_uuid", owner.uuid);
        json.addProperty("owned", owner == viewer);
        json.addProperty("status", active(party) ? "active" : "access_paused");
        json.addProperty("grace_seconds", 0);
        json.addProperty("owner_rennotec_user", true);
        json.addProperty("owner_paid", paid(owner));
        json.addProperty("owner_connected", online(owner));
        json.addProperty("can_edit", active(party));
        json.addProperty("can_coordinate", owner == viewer);
        JsonArray members = new JsonArray();
        JsonObject memberPaid = new JsonObject(), memberConnected = new JsonObject(), uuids = new JsonObject();
        for (String uuid : party.members) {
            Account member = accounts.get(uuid);
            members.add(member.username);
            memberPaid.addProperty(member.username, paid(member));
            memberConnected.addProperty(member.username, online(member));
            uuids.addProperty(member.username, member.uuid);
        }
        json.add("members", members);
        json.add("member_paid", memberPaid);
        json.add("member_connected", memberConnected);
        json.add("member_uuids", uuids);
        json.addProperty("server_key", party.serverKey);
        json.addProperty("dimension_key", party.dimensionKey);
        json.add("folder", party.content == null ? JsonNull.INSTANCE : party.content.deepCopy());
        json.addProperty("revision", party.revision);
        json.addProperty("context_epoch", party.epoch);
        json.add("warp", warpJson(party));
        return json;
    }

    private void partyChanged(Party party, Account by) {
        if (!party.owner.equals(by.uuid)) changes.accept(party.owner, "party");
        party.members.forEach(uuid -> { if (!uuid.equals(by.uuid)) changes.accept(uuid, "party"); });
    }

    // Presets, relative to /api/v3/sharing/presets

    synchronized Reply presets(String token, String method, List<String> path, JsonObject body) {
        Account self = auth(token);
        long now = System.currentTimeMillis();
        presets.values().removeIf(preset -> preset.expiresAt <= now && !preset.accepted);
        if (path.isEmpty() && method.equals("GET")) {
            JsonArray requests = new JsonArray();
            for (Preset preset : presets.values()) {
                if (!preset.recipient.equals(self.uuid) || preset.accepted || requests.size() >= 32) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", preset.id);
                item.addProperty("sender_username", accounts.get(preset.sender).username);
                item.addProperty("preset_name", preset.name);
                item.add("payload", preset.payload.deepCopy());
                requests.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("requests", requests);
            return new Reply(200, reply);
        }
        if (path.isEmpty() && method.equals("POST")) {
            String requestId = text(body, "request_id");
            for (Preset preset : presets.values()) {
                if (preset.sender.equals(self.uuid) && preset.requestId.equals(requestId)) return new Reply(201, presetId(preset));
            }
            Account recipient = recipient(self, text(body, "target_username"));
            if (presets.values().stream().filter(preset -> preset.recipient.equals(recipient.uuid)).count() >= 32) {
                throw new Fail(429, "inbox_full");
            }
            JsonObject payload = body.has("payload") && body.get("payload").isJsonObject() ? body.getAsJsonObject("payload") : new JsonObject();
            Preset preset = new Preset(id(), requestId, self.uuid, recipient.uuid, text(body, "preset_name"), payload.deepCopy(),
                    now + PRESET_EXPIRY_MS);
            presets.put(preset.id, preset);
            changes.accept(recipient.uuid, "inbox");
            return new Reply(201, presetId(preset));
        }
        if (path.size() == 2 && method.equals("POST")) {
            Preset preset = presets.get(path.get(0));
            if (preset == null || !preset.recipient.equals(self.uuid)) throw new Fail(404, "request_not_found");
            switch (path.get(1)) {
                case "accept" -> {
                    preset.accepted = true;
                    JsonObject reply = new JsonObject();
                    reply.add("payload", preset.payload.deepCopy());
                    return new Reply(200, reply);
                }
                case "reject" -> presets.remove(preset.id);
                case "ack" -> {
                    if (!preset.accepted) throw new Fail(409, "request_changed");
                    presets.remove(preset.id);
                }
                default -> throw new Fail(404, "not_found");
            }
            return Reply.empty();
        }
        throw new Fail(404, "not_found");
    }

    private static JsonObject presetId(Preset preset) {
        JsonObject reply = new JsonObject();
        reply.addProperty("id", preset.id);
        return reply;
    }

    // Helpers

    /** The account signed in with this session token, if any. */
    synchronized String accountFor(String token) {
        return sessions.get(token);
    }

    private Account auth(String token) {
        Account account = accounts.get(sessions.get(token));
        if (account == null) throw new Fail(401, "unauthorized");
        return account;
    }

    private boolean paid(Account account) {
        return paidNames.contains(account.username.toLowerCase(Locale.ROOT));
    }

    private static boolean online(Account account) {
        return account.presence != null && System.currentTimeMillis() - account.presence.at < PRESENCE_TTL_MS;
    }

    private JsonObject sessionJson(Account account) {
        boolean paid = paid(account);
        JsonObject json = new JsonObject();
        json.addProperty("authenticated", true);
        json.addProperty("minecraft_verified", true);
        json.addProperty("minecraft_username", account.username);
        json.addProperty("display_name", account.username);
        json.addProperty("patreon_connected", paid);
        json.addProperty("paid", paid);
        json.addProperty("membership_tier", paid ? "Sharing" : "");
        return credits(account, json);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** Ids are 32 lowercase hex characters, the form the client accepts for deliveries and warps. */
    private static String id() {
        return random(16);
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static List<String> strings(JsonElement element) {
        List<String> result = new ArrayList<>();
        if (element != null && element.isJsonArray()) for (JsonElement value : element.getAsJsonArray()) result.add(value.getAsString());
        return result;
    }

    private static final class Account {
        final String uuid;
        final String username;
        long credits = FREE_CREDITS;
        long lastActivity;
        Presence presence;
        String policyMode = "blacklist";
        Map<String, String> policyPlayers = new LinkedHashMap<>();
        final Map<String, Sent> sends = new HashMap<>();
        final List<JsonObject> notifications = new ArrayList<>();
        final Set<String> acknowledged = new HashSet<>();

        Account(String uuid, String username) {
            this.uuid = uuid;
            this.username = username;
        }
    }

    private record Presence(String serverKey, String worldKey, String dimensionKey, String instanceKey,
                            List<String> visible, long at) {}

    private record Sent(JsonObject identity, JsonObject receipt) {}

    private record Invitation(String id, String kind, String sender, String recipient, String name, String serverKey,
                              String worldKey, String dimensionKey, long expiresAt, JsonObject payload, String target) {}

    private static final class Folder {
        final String id, owner, serverKey, worldKey, dimensionKey;
        String name;
        JsonObject content;
        long revision = 1L;
        /** Member uuid to whether they may edit; members join with view access. */
        final Map<String, Boolean> members = new LinkedHashMap<>();

        Folder(String id, String owner, String name, String serverKey, String worldKey, String dimensionKey) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.serverKey = serverKey;
            this.worldKey = worldKey;
            this.dimensionKey = dimensionKey;
        }
    }

    private static final class Party {
        final String id, serverKey;
        String owner, dimensionKey;
        final List<String> members = new ArrayList<>();
        JsonObject content;
        long revision = 1L, epoch = 1L;
        Warp warp = new Warp();

        Party(String id, String owner, String serverKey, String dimensionKey) {
            this.id = id;
            this.owner = owner;
            this.serverKey = serverKey;
            this.dimensionKey = dimensionKey;
        }
    }

    private static final class Warp {
        boolean policyReady, allowed;
        long cooldownUntil, requestExpiresAt;
        String requestId = "";
    }

    private static final class Preset {
        final String id, requestId, sender, recipient, name;
        final JsonObject payload;
        final long expiresAt;
        boolean accepted;

        Preset(String id, String requestId, String sender, String recipient, String name, JsonObject payload, long expiresAt) {
            this.id = id;
            this.requestId = requestId;
            this.sender = sender;
            this.recipient = recipient;
            this.name = name;
            this.payload = payload;
            this.expiresAt = expiresAt;
        }
    }
}
