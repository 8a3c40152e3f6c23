// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player's profile, hands, health, game mode and permissions.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    public static final float MAX_HEALTH = 20.0F;

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    /**
     * The hands are separate fields, not tied to the inventory; in the game the main hand is the
     * selected hotbar slot.
     */
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private float health = MAX_HEALTH;
    private int foodLevel = 20;
    private boolean creative;
    private boolean spectator;
    private PermissionSet permissions = PermissionSet.NONE;
    private GlobalPos lastDeathLocation;
    private InteractionHand swingingArm;

    public Player(Level level, GameProfile gameProfile) {
        super(gameProfile.id(), level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offHand;
    }

    /**
     * Only records the hand; the other arguments are ignored and no swing animation runs.
     */
    public void swing(InteractionHand hand, ItemUseAnimation animation, boolean updateSelf) {
        swingingArm = hand;
    }

    /** The hand last swung, or null. */
    public InteractionHand getSwingingArm() {
        return swingingArm;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(MAX_HEALTH, health));
    }

    @Override
    public boolean isAlive() {
        return health > 0;
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public boolean canEat(boolean canAlwaysEat) {
        return creative || canAlwaysEat || foodLevel < 20;
    }

    public boolean isCreative() {
        return creative;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    public boolean canUseGameMasterBlocks() {
        return creative && permissions.hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public Optional<GlobalPos> getLastDeathLocation() {
        return Optional.ofNullable(lastDeathLocation);
    }

    public void setLastDeathLocation(GlobalPos pos) {
        this.lastDeathLocation = pos;
    }

    /** Using an item on a block acts as with sneak held. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.ArrayList<>();

    /** The effects on the player (the HUD draws their icons). */
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() {
        return activeEffects;
    }
}
