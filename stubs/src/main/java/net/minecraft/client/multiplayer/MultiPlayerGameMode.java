// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's use-item, use-block and container-click actions.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.main.ForgeStart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Resolves the client's block use, item use and container clicks; unlike Minecraft, which sends
 * use-item and use-block packets to the server, only container clicks reach the connection here,
 * and a placed block is set straight into the client's level.
 */
public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /**
     * The mod's use-block listeners go first; then a block with a menu opens unless sneaking, and
     * a held block item is placed where it fits.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (ForgeStart.active) PlayerInteractEvent.RightClickBlock.BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit.getDirection()));
        InteractionResult event = ForgeStart.active ? InteractionResult.PASS : UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
        if (event != InteractionResult.PASS) {
            return event;
        }
        BlockState clicked = player.level().getBlockState(hit.getBlockPos());
        if (!player.isSecondaryUseActive() && clicked.getMenuProvider(player.level(), hit.getBlockPos()) != null) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getItem() instanceof BlockItem item && !stack.isEmpty()) {
            BlockPlaceContext context = new BlockPlaceContext(player, hand, stack, hit);
            if (context.canPlace()) {
                player.level().setBlock(context.getClickedPos(), item.getBlock().defaultBlockState());
                if (!player.isCreative()) {
                    stack.setCount(stack.getCount() - 1);
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /** Eating works when the player can eat; other items do nothing here. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            return player.canEat(food.canAlwaysEat()) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        // Minecraft also applies the click to the open menu on the client before sending; this
        // stub only sends the packet.
        connection.send(new ServerboundContainerClickPacket(containerId, slot, button, input));
    }
}
