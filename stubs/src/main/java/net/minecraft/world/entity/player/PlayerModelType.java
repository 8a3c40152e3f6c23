// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelType: wide or slim arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE("default"),
    SLIM("slim");

    private final String legacyServicesName;

    PlayerModelType(String legacyServicesName) {
        this.legacyServicesName = legacyServicesName;
    }

    /** "slim" gives SLIM; anything else WIDE. */
    public static PlayerModelType byLegacyServicesName(String name) {
        return SLIM.legacyServicesName.equals(name) ? SLIM : WIDE;
    }
}
