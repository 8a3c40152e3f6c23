// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player, its input, connection and open menu.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientPacketListener connection;
    public ClientInput input;
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public boolean isShiftKeyDown() {
        return input.keyPresses.shift();
    }

    /** Overlay messages go to the action bar, others to chat. */
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.hud.setOverlayMessage(message, false);
        } else {
            minecraft.gui.hud.getChat().addMessage(message);
        }
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound.location(), volume, pitch));
    }

    /** Reads the input and updates the crouching pose from it. */
    public void tick() {
        input.tick();
        if (getPose() != Pose.SWIMMING) {
            setPose(isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
        }
    }
}
