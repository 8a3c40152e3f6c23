// Stand-in for Minecraft's net.minecraft.client.resources.SkinManager: the skin of a player profile; with no
// skin service here, a profile's skin is its default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class SkinManager {
    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.of(DefaultPlayerSkin.get(profile.id())));
    }
}
