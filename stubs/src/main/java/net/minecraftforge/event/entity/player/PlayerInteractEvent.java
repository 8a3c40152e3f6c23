// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerInteractEvent: posted when a player interacts with a block.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class PlayerInteractEvent {
    private final Player player;
    private final BlockPos pos;
    private final Direction face;

    /**
     * The hand argument is dropped; Forge's event keeps it and returns it from getHand.
     */
    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        this.player = player;
        this.pos = pos;
        this.face = face;
    }

    public Player getEntity() {
        return player;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getFace() {
        return face;
    }

    public Level getLevel() {
        return player.level();
    }

    public static final class RightClickBlock extends PlayerInteractEvent {
        public static final EventBus<RightClickBlock> BUS = new EventBus<>();

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, Direction face) {
            super(player, hand, pos, face);
        }
    }
}
