package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennotec.WaypointsClient;
import com.rennotec.client.mixin.BiomeManagerAccessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Keeps a joined LAN world on one waypoint save although its address changes between sessions.
 * The world is recognised by LanWorldIdentity (host and world seed); config/lan-world-profiles.json
 * maps that identity's key to the world id of its save, a server save whose folder also holds
 * lan-profile.meta with the world's name.
 */
public final class LanWorldSession {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Identifies one joined session, so a screen can tell whether its session is still live. */
    public record Token(long session) {
    }

    private static long session;
    /** True until the session could be resolved; the level may be missing at join. */
    private static boolean pending;
    private static LanWorldIdentity.Identity identity;
    private static String worldId;

    private LanWorldSession() {
    }

    public static void begin(Minecraft client) {
        clear();
        pending = !resolve(client);
    }

    /**
     * Resolves a session the join could not resolve yet, and moves the waypoint set to its save.
     */
    public static void tick(Minecraft client) {
        if (!pending) return;
        pending = !resolve(client);
        if (!pending && worldId != null && !worldId.equals(WaypointsClient.getCurrentWorldId())) {
            activate(worldId);
        }
    }

    public static void clear() {
        session++;
        pending = false;
        identity = null;
        worldId = null;
    }

    /** The world id of the joined LAN world's save, or null when the connection is no LAN world. */
    public static String worldId(Minecraft client) {
        return client != null && client.getCurrentServer() != null ? worldId : null;
    }

    public static Token token() {
        return new Token(session);
    }

    /** True while the token's session is live and is a recognised LAN world. */
    public static boolean current(Token token, Minecraft client) {
        return token != null && token.session() == session && identity != null
                && client != null && client.getCurrentServer() != null;
    }

    /**
     * Binds the LAN world to the save of the given world id, or to a new save when it is null, and
     * switches the waypoint set to it at once.
     */
    public static void select(Token token, String selectedWorldId) throws IOException {
        if (!current(token, Minecraft.getInstance())) {
            throw new IOException("This LAN world is no longer joined.");
        }
        String target = selectedWorldId != null ? selectedWorldId : newWorldId(identity);
        JsonObject profiles = readProfiles();
        profiles.addProperty(identity.key(), target);
        writeProfiles(profiles);
        if (selectedWorldId == null) {
            writeMeta(target, identity.label());
        }
        worldId = target;
        activate(target);
    }

    /**
     * Returns false when the level is not there yet. A connection that is no LAN world, or a LAN
     * world that is neither bound nor recognised automatically, resolves without a world id.
     */
    private static boolean resolve(Minecraft client) {
        ServerData server = client != null ? client.getCurrentServer() : null;
        if (server == null) return true;
        if (client.level == null) return false;
        long seed = ((BiomeManagerAccessor) client.level.getBiomeManager()).rennotec$biomeZoomSeed();
        identity = LanWorldIdentity.resolve(server.isLan(), server.name,
                server.motd != null ? server.motd.getString() : null, server.ip, seed);
        if (identity == null) return true;
        try {
            JsonObject profiles = readProfiles();
            JsonElement bound = profiles.get(identity.key());
            if (bound != null && bound.isJsonPrimitive() && !bound.getAsString().isBlank()) {
                worldId = bound.getAsString();
            } else if (identity.automatic()) {
                String created = newWorldId(identity);
                profiles.addProperty(identity.key(), created);
                writeProfiles(profiles);
                writeMeta(created, identity.label());
                worldId = created;
            }
        } catch (IOException | RuntimeException ignored) {
            // Without a readable profile the connection keeps its address-based save.
        }
        return true;
    }

    /** "lan_" and a short hash of the identity key and a random part, e.g. "lan_3fa2c91b". */
    private static String newWorldId(LanWorldIdentity.Identity identity) {
        return "lan_" + ModPaths.shortHash(identity.key() + "\n" + UUID.randomUUID());
    }

    /**
     * Saves the current set, then makes the save of the given world id the active location and
     * loads it.
     */
    private static void activate(String id) {
        WaypointsClient.saveWaypoints();
        WaypointStorage.flushPendingSaves();
        WaypointStorage.setActiveLocation(new WaypointStorage.WorldLocation(
                ModPaths.WorldKind.SERVER, ModPaths.sanitizeForFilename(id)));
        WaypointsClient.reloadActiveDimensionWaypoints();
    }

    private static Path profilesPath() {
        return ModPaths.configDir().resolve("lan-world-profiles.json");
    }

    /** A missing file gives an empty object; an unreadable one falls back to its backup. */
    private static JsonObject readProfiles() throws IOException {
        Path primary = profilesPath();
        Path backup = primary.resolveSibling(primary.getFileName() + ".bak");
        try {
            return Files.exists(primary) ? readObject(primary) : new JsonObject();
        } catch (IOException failure) {
            if (!Files.exists(backup)) throw failure;
            return readObject(backup);
        }
    }

    private static void writeProfiles(JsonObject profiles) throws IOException {
        if (!AtomicJsonFile.write(profilesPath(), GSON, profiles)) {
            throw new IOException("Could not save the LAN world profile.");
        }
    }

    private static void writeMeta(String id, String name) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        Path file = ModPaths.worldDir(ModPaths.WorldKind.SERVER, id).resolve("lan-profile.meta");
        if (!AtomicJsonFile.write(file, GSON, meta)) {
            throw new IOException("Could not save the LAN world name.");
        }
    }

    private static JsonObject readObject(Path path) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException error) {
            throw new IOException("Could not read the LAN world profiles.", error);
        }
    }
}
