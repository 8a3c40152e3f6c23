/*
 * Decides whether the mod's optional extras are on through a three-state flag where null means
 * undecided. migrate infers it from older saved settings, tick settles a still-null flag from key
 * bindings and saves it, and prepareReplacement undoes sneak state when a new config turns extras
 * off.
 */
package com.rennotec.client;

import com.google.gson.JsonObject;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class ExtraFeatures {
    private ExtraFeatures() {}

    public static boolean enabled(ModConfig config) {
        // A null flag counts as off, so undecided configs behave as disabled.
        return config != null && Boolean.TRUE.equals(config.extrasEnabled);
    }

    public static ModConfig prepareReplacement(ModConfig previous, ModConfig next, KeyMapping toggle) {
        // Only an on-to-off transition resets sneak state; otherwise next is returned untouched.
        if (enabled(previous) && !enabled(next)) {
            Minecraft client = Minecraft.getInstance();
            SneakKeybindMigration.restoreHoldIfNeeded(client, toggle);
            ToggleSneakService.forceDisable(client);
        }
        return next;
    }

    static boolean migrate(JsonObject source, ModConfig config) {
        // An explicit value already in the JSON means nothing to migrate, reported by returning
        // false.
        if (source.has("extrasEnabled") && !source.get("extrasEnabled").isJsonNull()) return false;
        boolean configured = !config.signGuiPopup
                || config.nickHider
                || config.sneakKeybindOverrides
                || config.crawlToggleSneakIndicator
                || (config.toggleSneakIndicatorMode != null
                        && config.toggleSneakIndicatorMode != ModConfig.ToggleSneakIndicatorMode.OFF)
                || (source.has("showHiddenPotionEffectsOnHud") && config.showHiddenPotionEffectsOnHud)
                || Boolean.FALSE.equals(config.toggleSneakStaySneakedInContainers)
                || Boolean.FALSE.equals(config.toggleSneakBetterInteractions);
        // Never writes FALSE: with no changed setting the flag stays null for tick to settle from
        // bindings.
        config.extrasEnabled = configured ? Boolean.TRUE : null;
        return true;
    }

    static boolean resolveLegacyBindings(ModConfig config, boolean toggleBound, boolean signBound, boolean vanillaToggle) {
        if (config.extrasEnabled != null) return false;
        // E.g. both keys unbound and vanilla toggle crouch off gives FALSE.
        config.extrasEnabled = toggleBound || signBound || vanillaToggle;
        return true;
    }

    public static void tick(Minecraft client, ModConfig config, KeyMapping toggle, KeyMapping sign) {
        if (config == null || client == null || client.options == null) return;
        if (config.extrasEnabled == null) {
            // Waits until the toggle mapping, compared by identity, appears in the client's
            // registered mappings.
            if (toggle == null || sign == null || client.options.keyMappings == null
                    || Arrays.stream(client.options.keyMappings).noneMatch(key -> key == toggle)) {
                return;
            }
            resolveLegacyBindings(config, !toggle.isUnbound(), !sign.isUnbound(),
                    client.options.toggleCrouch().get());
            // Saving makes this resolution happen once.
            ConfigStorage.save(config);
        }
        if (enabled(config)) SneakKeybindMigration.tick(client, config, toggle);
    }
}
