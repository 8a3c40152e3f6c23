// Stand-in for Mojang's authlib com.mojang.authlib.minecraft.MinecraftSessionService: looks up profiles on a session server whose address the start sets.
package com.mojang.authlib.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.services.ProfileResult;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

/**
 * A concrete class built on a given base URI, unlike authlib, where MinecraftSessionService is an
 * interface and its Yggdrasil implementation supplies the session server address.
 */
public class MinecraftSessionService {
    private final URI baseUri;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public MinecraftSessionService(URI baseUri) {
        this.baseUri = baseUri;
    }

    /** The profile with its properties, or null when the server does not know the id or cannot be reached. */
    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        String id = profileId.toString().replace("-", "");
        URI uri = baseUri.resolve("session/minecraft/profile/" + id + "?unsigned=" + !requireSecure);
        try {
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200 || response.body().isBlank()) {
                return null;
            }
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            GameProfile profile = new GameProfile(profileId, json.get("name").getAsString());
            if (json.has("properties")) {
                for (JsonElement element : json.getAsJsonArray("properties")) {
                    JsonObject p = element.getAsJsonObject();
                    String name = p.get("name").getAsString();
                    String signature = p.has("signature") ? p.get("signature").getAsString() : null;
                    profile.properties().put(name, new Property(name, p.get("value").getAsString(), signature));
                }
            }
            return new ProfileResult(profile);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
