package com.rennotec.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rennotec.WaypointsClient;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * "Better sneak interactions" for toggle sneak.
 *
 * <p>This mixin intercepts {@code Minecraft.startUseItem}'s interaction calls and, where it looks useful,
 * runs the interaction as if the player were not sneaking (by sending a short-lived player input packet
 * without shift and restoring it afterwards).
 *
 * <p>Heuristic:
 * <ul>
 *   <li>Only when better sneak interactions and toggle sneak are both enabled.</li>
 *   <li>Only when the target looks "interactable" (block with menu provider, or key blocks like Door/Button/Lever),
 *   or when waterlogging a slab with a water bucket.</li>
 * </ul>
 */
@Mixin(Minecraft.class)
public class MinecraftToggleSneakUseItemMixin {
	@Shadow
	public MultiPlayerGameMode gameMode;

	@Shadow
	public LocalPlayer player;

	@Shadow
	public HitResult hitResult;

	@WrapOperation(
		method = "startUseItem",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;useItemOn(Lnet/minecraft/client/player/LocalPlayer;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/InteractionResult;"
		)
	)
	private InteractionResult rennotec$toggleSneakImprove_useItemOn(
		MultiPlayerGameMode gm,
		LocalPlayer player,
		InteractionHand hand,
		BlockHitResult hitResult,
		Operation<InteractionResult> original
	) {
		// Wrapped so the original call can run plainly, inside the shift-suppressed window, or
		// twice: a plain attempt first, then again without sneak.
		Supplier<InteractionResult> originalCall = () -> original.call(gm, player, hand, hitResult);

		// Only "improve" when better sneak interactions and toggle-sneak are enabled. Otherwise
		// Minecraft's interaction logic is left untouched.
		if (!WaypointsClient.areBetterSneakInteractionsEnabled() || !WaypointsClient.isToggleSneakEnabled()) {
			return originalCall.get();
		}

		// While the vanilla sneak interaction override is active, leave the interaction alone.
		if (WaypointsClient.isToggleSneakVanillaSneakInteractionOverrideActive()) {
			return originalCall.get();
		}

		// With any argument missing the original is never called and nothing happens on either
		// side.
		if (gm == null || player == null || hitResult == null) {
			return InteractionResult.PASS;
		}

		// Special case: water bucket on a non-waterlogged slab, run the use without sneak.
		if (rennotec$shouldWaterlogSlabWithBucket(player, hand)) {
			return rennotec$withToggleSneakShiftSuppressed(player, originalCall);
		}

		// Ignore non-interactable hits.
		if (!rennotec$hitLooksInteractable(player, hitResult)) {
			return originalCall.get();
		}

		// If the held item would likely do something here, try the plain use first.
		if (rennotec$itemWouldSucceedHere(player, hand, hitResult)) {
			InteractionResult attempt = originalCall.get();
			// A plain attempt that does not consume the action is discarded, and the original then
			// runs a second time without sneak.
			if (attempt != null && attempt.consumesAction()) return attempt;
		}

		// Otherwise try it as if we weren't sneaking.
		InteractionResult unsneaked = rennotec$useItemOnAsIfNotSneaking(player, originalCall);
		if (unsneaked instanceof InteractionResult.Success success) {
			// Ensure predicted swing so the local player animates.
			if (success.swingSource() != InteractionResult.SwingSource.PREDICTED) {
				// Keeps the item context and only swaps the swing source, so a server-decided
				// swing still animates on the client.
				return new InteractionResult.Success(
					InteractionResult.SwingSource.PREDICTED,
					success.itemContext()
				);
			}
			return unsneaked;
		}
		// Nothing happened: swing locally for the main hand and return FAIL,
		// so the other hand is not tried as well.
		if (unsneaked == InteractionResult.PASS) {
			// Only the main hand swings locally; the FAIL below is returned for either hand.
			if (hand == InteractionHand.MAIN_HAND) {
				player.swing(hand, player.getItemInHand(hand).getInteractAnimation(), false);
			}
			return InteractionResult.FAIL;
		}
		if (unsneaked instanceof InteractionResult.Fail) {
			// A failed rerouted use is reported as PASS.
			return InteractionResult.PASS;
		}
		// Any other result is returned as is.
		return unsneaked;
	}

	@WrapOperation(
		method = "startUseItem",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;useItem(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;"
		)
	)
	private InteractionResult rennotec$toggleSneakImprove_useItem(
		MultiPlayerGameMode gm,
		Player player,
		InteractionHand hand,
		Operation<InteractionResult> original
	) {
		Supplier<InteractionResult> originalCall = () -> original.call(gm, player, hand);

		// Only "improve" when better sneak interactions and toggle-sneak are enabled. Otherwise
		// Minecraft's interaction logic is left untouched.
		if (!WaypointsClient.areBetterSneakInteractionsEnabled() || !WaypointsClient.isToggleSneakEnabled()) {
			return originalCall.get();
		}

		// While the vanilla sneak interaction override is active, leave the interaction alone.
		if (WaypointsClient.isToggleSneakVanillaSneakInteractionOverrideActive()) {
			return originalCall.get();
		}

		// Special case: water bucket on a non-waterlogged slab, run the use without sneak.
		if (
			player instanceof LocalPlayer lp
			&& rennotec$shouldWaterlogSlabWithBucket(lp, hand)
		) {
			return rennotec$withToggleSneakShiftSuppressed(lp, originalCall);
		}

		return originalCall.get();
	}

	/**
	 * Returns whether the hit target looks interactable at all.
	 */
	@Unique
	private boolean rennotec$hitLooksInteractable(LocalPlayer player, BlockHitResult hit) {
		Level level = player.level();
		if (level == null) return false;

		BlockPos pos = hit.getBlockPos();
		BlockState state = level.getBlockState(pos);
		if (state == null) return false;

		// MENU interactable blocks (chests, furnaces, anvils, crafting tables, etc.)
		if (state.getMenuProvider(level, pos) != null) return true;

		// Common non-menu interactables
		Block b = state.getBlock();
		return b instanceof DoorBlock
			|| b instanceof TrapDoorBlock
			|| b instanceof FenceGateBlock
			|| b instanceof ButtonBlock
			|| b instanceof LeverBlock
			|| b instanceof NoteBlock
			|| b instanceof RepeaterBlock
			|| b instanceof ComparatorBlock
			|| b instanceof EnderChestBlock;
	}

	/**
	 * Returns whether using the held item on the hit block would likely do something.
	 */
	@Unique
	private boolean rennotec$itemWouldSucceedHere(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
		ItemStack stack = player.getItemInHand(hand);
		if (stack == null || stack.isEmpty()) return false;

		// Food: succeeds if the player can eat it
		if (stack.has(DataComponents.FOOD)) {
			FoodProperties food = stack.get(DataComponents.FOOD);
			// Missing food data is treated as not always edible.
			boolean canAlways = food != null && food.canAlwaysEat();
			return player.canEat(canAlways);
		}

		// Block placement
		if (stack.getItem() instanceof BlockItem bi) {
			// Build the placement context
			BlockPlaceContext ctx = new BlockPlaceContext(player, hand, stack, hit);
			ctx = bi.updatePlacementContext(ctx);
			// A null context means the item cannot place here, so no plain attempt is made.
			if (ctx == null) return false;

			// Placement state and placement check for this ctx
			BlockItemInvoker inv = (BlockItemInvoker) bi;
			// The invoker reaches BlockItem's own placement-state and canPlace checks, so this
			// predicts placement without placing anything.
			BlockState placeState = inv.rennotec$getPlacementState(ctx);
			if (placeState == null) return false;
			return inv.rennotec$canPlace(ctx, placeState);
		}

		// Tools and weapons
		if (
			stack.is(ItemTags.SWORDS)
			|| stack.is(ItemTags.AXES)
			|| stack.is(ItemTags.PICKAXES)
			|| stack.is(ItemTags.SHOVELS)
			|| stack.is(ItemTags.HOES)
		) {
			// Returning false skips the plain attempt, so these items go straight to the unsneaked
			// use on an interactable block.
			return false;
		}

		// Totem of Undying
		if (stack.is(Items.TOTEM_OF_UNDYING)) return false;

		// Default to treat it as a success if nothing suggests otherwise.
		return true;
	}

	@Unique
	private boolean rennotec$shouldWaterlogSlabWithBucket(Player player, InteractionHand hand) {
		// Check for hit being a non-waterlogged slab with a water bucket.
		if (player == null || hand == null || !(hitResult instanceof BlockHitResult hit)) return false;

		ItemStack stack = player.getItemInHand(hand);
		if (stack == null || !stack.is(Items.WATER_BUCKET)) return false;

		Level level = player.level();
		if (level == null) return false;

		BlockPos pos = hit.getBlockPos();
		BlockState state = level.getBlockState(pos);
		if (state == null || !(state.getBlock() instanceof SlabBlock)) return false;

		if (state.getValue(SlabBlock.WATERLOGGED)) return false;

		// Only if the slab can take water here
		return state.getBlock() instanceof LiquidBlockContainer lc
			&& lc.canPlaceLiquid(player, level, pos, state, Fluids.WATER);
	}

	@Unique
	private InteractionResult rennotec$ensureClientSwingResult(
		LocalPlayer player,
		InteractionHand hand,
		InteractionResult result
	) {
		if (result instanceof InteractionResult.Success success) {
			if (success.swingSource() == InteractionResult.SwingSource.PREDICTED) return result;
			return new InteractionResult.Success(
				InteractionResult.SwingSource.PREDICTED,
				success.itemContext()
			);
		}

		if (result != null && result.consumesAction() && player != null) {
			player.swing(hand, player.getItemInHand(hand).getInteractAnimation(), false);
		}

		return result;
	}

	@Unique
	private InteractionResult rennotec$useItemOnAsIfNotSneaking(
		LocalPlayer player,
		Supplier<InteractionResult> originalCall
	) {
		return rennotec$withToggleSneakShiftSuppressed(player, originalCall);
	}

	@Unique
	private InteractionResult rennotec$withToggleSneakShiftSuppressed(
		LocalPlayer player,
		Supplier<InteractionResult> action
	) {
		// Without a connection or input nothing is sent and the action never runs.
		if (player == null || player.connection == null) return InteractionResult.PASS;

		if (player.input == null || player.input.keyPresses == null) {
			return InteractionResult.PASS;
		}

		Input originalInput = player.input.keyPresses;
		Input unsneaked = rennotec$inputWithShift(originalInput, false);
		// The server always ends with shift held. Example: local shift false gives restored shift
		// true, while local keyPresses goes back to shift false.
		Input restored = originalInput.shift() ? originalInput : rennotec$inputWithShift(originalInput, true);

		// The outer finally restores local input and resends the input packet even if the action
		// throws.
		try {
			// Tell the server shift is released.
			player.input.keyPresses = unsneaked;
			player.connection.send(new ServerboundPlayerInputPacket(unsneaked));
			// Makes secondary use report false while the action runs.
			WaypointsClient.pushToggleSneakInteractionSuppression();
			// Push and pop are paired by this inner finally, so suppression ends before the input
			// is restored.
			try {
				return action.get();
			} finally {
				WaypointsClient.popToggleSneakInteractionSuppression();
			}
		} finally {
			player.input.keyPresses = originalInput;
			player.connection.send(new ServerboundPlayerInputPacket(restored));
		}
	}

	@Unique
	private Input rennotec$inputWithShift(Input input, boolean sneaking) {
		// Argument order must follow the Input constructor; only the shift slot changes.
		return new Input(
			input.forward(),
			input.backward(),
			input.left(),
			input.right(),
			input.jump(),
			sneaking,
			input.sprint()
		);
	}
}
