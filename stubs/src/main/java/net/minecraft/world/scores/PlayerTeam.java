// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: a scoreboard team's name prefix and suffix.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final String name;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlayerPrefix(Component prefix) {
        this.playerPrefix = prefix;
    }

    public void setPlayerSuffix(Component suffix) {
        this.playerSuffix = suffix;
    }

    /** The name between the team's prefix and suffix; without a team, a copy of the name. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        if (team == null) {
            return name.copy();
        }
        return Component.empty().append(team.playerPrefix).append(name).append(team.playerSuffix);
    }
}
