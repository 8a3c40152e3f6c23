// Stand-in for Minecraft's net.minecraft.world.InteractionResult: the outcome of using an item or block.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Only PASS, FAIL and SUCCESS exist here; the game also has SUCCESS_SERVER, CONSUME and
 * TRY_WITH_EMPTY_HAND.
 */
public sealed interface InteractionResult {
    Pass PASS = new Pass();
    Fail FAIL = new Fail();
    Success SUCCESS = new Success(SwingSource.CLIENT, ItemContext.DEFAULT);

    default boolean consumesAction() {
        return false;
    }

    enum SwingSource {
        NONE,
        CLIENT,
        SERVER,
        PREDICTED
    }

    record ItemContext(boolean wasItemInteraction, ItemStack heldItemTransformedTo) {
        public static final ItemContext DEFAULT = new ItemContext(true, null);
    }

    record Success(SwingSource swingSource, ItemContext itemContext) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Pass() implements InteractionResult {
    }
}
