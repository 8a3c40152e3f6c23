// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerTabOverlay: the player list shown while the
// list key is held; each row is a player's display name.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerTabOverlay {
    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The name the list shows: the server's tab-list name, else the profile name formatted for the team. */
    public Component getNameForDisplay(PlayerInfo info) {
        if (info.getTabListDisplayName() != null) return info.getTabListDisplayName().copy();
        return PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(info.getProfile().name()));
    }

    public void render(GuiGraphics graphics, int width) {
        if (minecraft.getConnection() == null) return;
        int y = 10;
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            Component name = getNameForDisplay(info);
            int w = minecraft.font.width(name);
            graphics.fill(width / 2 - w / 2 - 2, y - 1, width / 2 + w / 2 + 2, y + 9, 0x80000000);
            graphics.drawCenteredString(minecraft.font, name, width / 2, y, 0xFFFFFFFF);
            y += 10;
        }
    }
}
