// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: a tab-list entry: profile, skin, display name and team.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;
    private Component tabListDisplayName;
    private PlayerTeam team;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** The skin the server sent, else the default skin for the player's id. */
    public PlayerSkin getSkin() {
        return skin != null ? skin : DefaultPlayerSkin.get(profile.id());
    }

    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(Component tabListDisplayName) {
        this.tabListDisplayName = tabListDisplayName;
    }

    public PlayerTeam getTeam() {
        return team;
    }

    public void setTeam(PlayerTeam team) {
        this.team = team;
    }
}
