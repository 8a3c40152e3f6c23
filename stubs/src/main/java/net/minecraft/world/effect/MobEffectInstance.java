// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: an active effect and whether its HUD icon shows.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final boolean showIcon;

    public MobEffectInstance(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public boolean showIcon() {
        return showIcon;
    }
}
