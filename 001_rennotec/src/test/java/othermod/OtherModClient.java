/*
 * Registers a settings page for another mod through SettingsExtensions. The builder callback adds
 * a header and a button that opens the same page again through createScreen.
 */
package othermod;

import com.rennotec.client.screen.SettingsExtensions;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Another mod's client entry point, as the README's example: a settings page through SettingsExtensions. */
public final class OtherModClient implements ClientModInitializer {
    /**
     * The same id both registers the page and looks it up in createScreen, so the two calls must
     * use this one constant.
     */
    static final Identifier PAGE = Identifier.fromNamespaceAndPath("othermod", "settings");

    @Override
    public void onInitializeClient() {
        SettingsExtensions.register(PAGE, "Other Mod", null, ctx -> {
            ctx.header("Other Mod options");
            ctx.button("Reopen", "Opens this page through createScreen.", Component.literal("Reopen"),
                    () -> Minecraft.getInstance().setScreen(SettingsExtensions.createScreen(null, PAGE)), false);
        });
    }
}
