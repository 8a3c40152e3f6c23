// Stand-in for Minecraft's net.minecraft.client.resources.SkinManager: the skin of a player profile. It reads the
// skin address from the profile's "textures" property, downloads the PNG and registers it as a texture; a
// profile without one (or a failed download) has its default skin.
package net.minecraft.client.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Unlike Minecraft's, which caches skins per profile and unpacks textures through the session
 * service, each call here decodes the profile's property itself and downloads the image again,
 * with no cache.
 */
public class SkinManager {
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        PlayerSkin fallback = DefaultPlayerSkin.get(profile.id());
        JsonObject skin = null;
        for (Property property : profile.properties().get("textures")) {
            JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(property.value()), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("textures");
            if (textures != null && textures.has("SKIN")) skin = textures.getAsJsonObject("SKIN");
        }
        if (skin == null) return CompletableFuture.completedFuture(Optional.of(fallback));
        String url = skin.get("url").getAsString();
        boolean slim = skin.has("metadata") && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
        Identifier id = Identifier.withDefaultNamespace("skins/" + Integer.toHexString(url.hashCode()));
        return http.sendAsync(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    if (response.statusCode() != 200) return Optional.of(fallback);
                    try {
                        NativeImage image = NativeImage.read(response.body());
                        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
                    } catch (java.io.IOException e) {
                        return Optional.of(fallback);
                    }
                    return Optional.of(new PlayerSkin(new ClientAsset.DownloadedTexture(id, url), null, null,
                            slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true));
                })
                .exceptionally(error -> Optional.of(fallback));
    }
}
