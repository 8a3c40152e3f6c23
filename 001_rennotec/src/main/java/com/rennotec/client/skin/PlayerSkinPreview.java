package com.rennotec.client.skin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.TextureCompat;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerSkinPreview {
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
	private static final SkinPreviewCache<Texture> CACHE = new SkinPreviewCache<>(128, 8, PlayerSkinPreview::download,
			Texture::close, System::nanoTime);
	private static long nextId;

	private PlayerSkinPreview() {}

	static String key(String username, UUID uuid) {
		// Name-based (version 3) UUIDs are keyed by username instead; any other UUID version is
		// used directly as the key.
		if (uuid != null && uuid.version() != 3) return uuid.toString();
		// Names outside 3-16 letters, digits or underscores give null, which means uncacheable.
		// Lowercasing lets case variants share one entry.
		return username != null && username.matches("[A-Za-z0-9_]{3,16}") ? username.toLowerCase(Locale.ROOT) : null;
	}

	public static boolean cached(String username, UUID uuid) {
		var key = key(username, uuid);
		return key != null && CACHE.peek(key) != null;
	}

	public static void preload(String username, UUID uuid) {
		var key = key(username, uuid);
		if (key != null) CACHE.get(key);
	}

	/** True once this player is uncacheable or its async lookup can no longer block rendering. */
	public static boolean fallbackReady(String username, UUID uuid) {
		var key = key(username, uuid);
		return key == null || CACHE.fallbackReady(key);
	}

	/** Draws the face and hat layers from the cached provider image, preserving source pixels. */
	public static boolean renderFace(GuiGraphics graphics, String username, UUID uuid, int x, int y, int size) {
		var key = key(username, uuid);
		var texture = key == null ? null : CACHE.get(key);
		if (texture == null) return false;
		var id = texture.id();
		// The face is drawn first at (8,8) and the hat overlay at (40,8) covers it. The real
		// height is passed so 64x32 skins sample correctly.
		GuiCompat.blit(graphics, id, x, y, 8, 8, size, size, 8, 8, 64, texture.height);
		GuiCompat.blit(graphics, id, x, y, 40, 8, size, size, 8, 8, 64, texture.height);
		return true;
	}

	public static PlayerSkin withBody(PlayerSkin original, String username, UUID uuid, GameProfile profile) {
		if (uuid == null) return original;
		// Only a vanilla default skin may be replaced; any other skin is kept as it is.
		var vanillaDefault = DefaultPlayerSkin.get(uuid);
		if (!original.body().texturePath().equals(vanillaDefault.body().texturePath())) return original;
		var key = key(username, uuid);
		var texture = key == null ? null : CACHE.get(key);
		var model = SkinPreviewModel.fromProfile(profile);
		// Only an already-loaded full 64x64 provider skin may replace the body texture;
		// older 64x32 skins are never used as modern full skins.
		if (texture == null || texture.height != 64 || model == null) return original;
		return new PlayerSkin(new ClientAsset.DownloadedTexture(texture.id(), "https://mc-heads.net/skin/" + key),
				original.cape(), original.elytra(), PlayerModelType.byLegacyServicesName(model), false);
	}

	/** Returns the profile's skin model, or the fallback when the profile has none. */
	public static String modelName(GameProfile profile, String fallback) {
		var parsed = SkinPreviewModel.fromProfile(profile);
		return parsed == null ? fallback : parsed;
	}

	private static CompletableFuture<Texture> download(String key) {
		var request = HttpRequest.newBuilder(com.rennotec.client.sharing.SharingBackend.host("https://mc-heads.net/skin/" + key)).timeout(Duration.ofSeconds(2)).build();
		// orTimeout limits the whole exchange to 3 seconds, on top of the 2-second request
		// timeout.
		return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).orTimeout(3, TimeUnit.SECONDS).thenApplyAsync(response -> {
			if (response.statusCode() != 200) throw new IllegalStateException("Skin preview unavailable");
			var png = response.body();
			validatePng(png);
			try {
				var image = NativeImage.read(png);
				// The 128 pixels are the face and then the hat, each 8x8 in row order. This order
				// must match the hash in SkinPreviewFallback.
				var face = new int[128];
				var i = 0;
				for (var x0 : new int[] {8, 40}) for (var y = 8; y < 16; y++)
					for (var x = x0; x < x0 + 8; x++) face[i++] = TextureCompat.getPixelArgb(image, x, y);

				// A default face from the provider is treated as a miss.
				if (SkinPreviewFallback.matches(face)) {
					// No Texture will own this image, so it is closed here.
					image.close();
					throw new IllegalStateException("Provider returned a default face; use official lookup");
				}
				// Registration happens later on the render thread, in Texture.id().
				return new Texture(image);
			} catch (IOException e) {
				// A wrapped failure fails the future, and the cache treats that as a miss.
				throw new CompletionException(e);
			}
		});
	}

	/**
	 * The 33-byte minimum covers the 8-byte signature plus the first chunk: 4 length, 4 type, 13
	 * data and 4 CRC bytes. The header and size are checked before NativeImage decodes anything,
	 * and anything over 64 KiB is rejected.
	 */
	static void validatePng(byte[] png) {
		if (png == null || png.length < 33 || png.length > 65_536
				|| ByteBuffer.wrap(png).getLong() != 0x89504e470d0a1a0aL
				|| ByteBuffer.wrap(png, 8, 8).getLong() != 0x0000000d49484452L)
			throw new IllegalArgumentException("Invalid skin preview PNG");
		// PNG stores width and height big-endian at offsets 16 and 20, so only 64x64 and 64x32
		// skins pass.
		var width = ByteBuffer.wrap(png, 16, 4).getInt();
		var height = ByteBuffer.wrap(png, 20, 4).getInt();
		if (width != 64 || (height != 64 && height != 32))
			throw new IllegalArgumentException("Invalid skin preview dimensions");
	}

	/** Owns a CPU image until the render thread registers it, then owns the GPU texture until release. */
	private static final class Texture {
		private NativeImage image;
		private Identifier id;
		private final int height;

		Texture(NativeImage image) { this.image = image; this.height = image.getHeight(); }

		Identifier id() {
			if (id == null) {
				// nextId is a plain static, so ids stay unique only while id() is called from one
				// thread.
				id = CompatId.of("rennotec", "dynamic/player_skin_preview/" + nextId++);
				Minecraft.getInstance().getTextureManager().register(id, TextureCompat.dynamic(() -> "Player skin preview", image));
				// The registered texture now owns the image, so close() must not close it a second
				// time.
				image = null;
			}
			return id;
		}

		void close() {
			// Release can run on whichever thread completes the future, so the texture work is
			// moved to the client thread.
			Minecraft.getInstance().execute(() -> {
				if (id != null) Minecraft.getInstance().getTextureManager().release(id);
				else if (image != null) image.close();
			});
		}
	}
}
