// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where a held block item would go.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Player player;
    private final BlockHitResult hit;
    private final boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.hit = hit;
        this.replaceClicked = player.level().getBlockState(hit.getBlockPos()).canBeReplaced();
    }

    public Level getLevel() {
        return player.level();
    }

    /** The clicked block when it can be replaced, else the block in front of the clicked face. */
    public BlockPos getClickedPos() {
        return replaceClicked ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
    }

    public boolean canPlace() {
        return getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }
}
