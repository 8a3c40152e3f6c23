// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin: the default skin of a player id
// (wide or slim arms, picked from the id).
package net.minecraft.client.resources;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import java.util.UUID;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        boolean slim = (id.hashCode() & 1) == 1;
        Identifier path = Identifier.withDefaultNamespace("textures/entity/player/" + (slim ? "slim" : "wide") + "/default.png");
        return new PlayerSkin(new ClientAsset.ResourceTexture(path, path), null, null,
                slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }
}
