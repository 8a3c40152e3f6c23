package com.rennotec.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Another mod's settings page, as a caller of SettingsExtensions registers it (loaded in the start's loader). */
public final class OtherModSettingsPage {
    static final Identifier ID = Identifier.fromNamespaceAndPath("othermod", "settings");

    private OtherModSettingsPage() {
    }

    public static void register() {
        SettingsExtensions.register(ID, "Other Mod", null, ctx -> {
            ctx.header("Other Mod options");
            ctx.button("Reopen", "Opens this page through createScreen.", Component.literal("Reopen"),
                    () -> Minecraft.getInstance().setScreen(SettingsExtensions.createScreen(null, ID)), false);
        });
    }
}
