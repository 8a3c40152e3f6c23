/*
 * Adjusts the sort order of key bindings. The mod's three categories sort in a fixed order among
 * themselves. Waypoint preset keys sort by their preset order. The toggle-sneak key is placed
 * directly after vanilla sneak within the movement category. Any pair not covered returns without
 * setting a value, which leaves the result to vanilla comparison.
 */
package com.rennotec.client.mixin;

import com.rennotec.client.ModKeybindings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public class KeyMappingCompareToMixin {
    /**
     * These category ids are matched against the string form of each binding's category id.
     */
    private static final String CATEGORY_RENNOTEC = "rennotec:rennotec";
    private static final String CATEGORY_CREATE_WAYPOINT = "rennotec:create_waypoint";
    private static final String CATEGORY_EXTRAS = "rennotec:extras";
    private static final String TOGGLE_SNEAK = "key.rennotec.toggle_sneak";

    @Inject(method = "compareTo(Lnet/minecraft/client/KeyMapping;)I", at = @At("HEAD"), cancellable = true)
    private void rennotec$sortSpecialModKeybinds(KeyMapping other, CallbackInfoReturnable<Integer> cir) {
        if (other == null) {
            return;
        }

        // The cast through Object is needed because the mixin class is not declared as a
        // KeyMapping, although at runtime this is one.
        KeyMapping self = (KeyMapping) (Object) this;
        String selfName = self.getName();
        String otherName = other.getName();

        int selfCategoryOrder = rennotec$categoryOrder(self);
        int otherCategoryOrder = rennotec$categoryOrder(other);
        // This only decides the order when both bindings are in mod categories and the categories
        // differ. For example, extras (2) against create_waypoint (1) gives compare(2, 1) = 1, so
        // extras comes after.
        if (selfCategoryOrder >= 0 && otherCategoryOrder >= 0 && self.getCategory() != other.getCategory()) {
            cir.setReturnValue(Integer.compare(selfCategoryOrder, otherCategoryOrder));
            return;
        }

        int selfCreateOrder = ModKeybindings.createPresetKeyOrder(selfName);
        int otherCreateOrder = ModKeybindings.createPresetKeyOrder(otherName);
        // A preset key paired with a non-preset key returns without a value, so vanilla orders
        // that pair.
        if (selfCreateOrder >= 0 || otherCreateOrder >= 0) {
            if (selfCreateOrder >= 0 && otherCreateOrder >= 0) {
                cir.setReturnValue(Integer.compare(selfCreateOrder, otherCreateOrder));
            }
            return;
        }

        boolean selfIsToggle = TOGGLE_SNEAK.equals(selfName);
        boolean otherIsToggle = TOGGLE_SNEAK.equals(otherName);
        if (!selfIsToggle && !otherIsToggle) {
            return;
        }
        if (selfIsToggle && otherIsToggle) {
            cir.setReturnValue(0);
            return;
        }

        // Placement next to sneak applies only when both bindings are in the movement category.
        // Any other pair involving toggle sneak falls back to vanilla.
        if (self.getCategory() != KeyMapping.Category.MOVEMENT || other.getCategory() != KeyMapping.Category.MOVEMENT) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Options may not exist yet, for example early in startup. Without a sneak binding to
        // anchor to, vanilla ordering is used.
        KeyMapping sneak = mc != null && mc.options != null ? mc.options.keyShift : null;
        if (sneak == null) {
            return;
        }

        if (selfIsToggle) {
            // Toggle sneak always sorts after vanilla sneak itself.
            if ("key.sneak".equals(otherName)) {
                cir.setReturnValue(1);
                return;
            }
            // Toggle copies sneak's position relative to the other key, and a tie counts as after.
            // So if sneak sorts before jump, toggle does too, and toggle then lands immediately
            // after sneak.
            int sneakVsOther = sneak.compareTo(other);
            if (sneakVsOther < 0) {
                cir.setReturnValue(-1);
            } else if (sneakVsOther > 0) {
                cir.setReturnValue(1);
            } else {
                cir.setReturnValue(1);
            }
            return;
        }

        // This mirrors the branch above with self and other swapped, so the signs are inverted to
        // keep the comparison symmetric.
        if ("key.sneak".equals(selfName)) {
            cir.setReturnValue(-1);
            return;
        }
        int sneakVsSelf = sneak.compareTo(self);
        if (sneakVsSelf < 0) {
            cir.setReturnValue(1);
        } else if (sneakVsSelf > 0) {
            cir.setReturnValue(-1);
        } else {
            cir.setReturnValue(-1);
        }
    }

    /**
     * Returns -1 when the category or its id is null, or when the category is not one of the mod's
     * three. Callers treat any negative value as "not a mod category".
     */
    private static int rennotec$categoryOrder(KeyMapping mapping) {
        if (mapping == null || mapping.getCategory() == null || mapping.getCategory().id() == null) {
            return -1;
        }
        return switch (mapping.getCategory().id().toString()) {
            case CATEGORY_RENNOTEC -> 0;
            case CATEGORY_CREATE_WAYPOINT -> 1;
            case CATEGORY_EXTRAS -> 2;
            default -> -1;
        };
    }
}
