// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.SignEditScreen: edits one side of a sign,
// starting from the text the sign shows; closing it sends the lines to the server.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/**
 * Ignores typed keys, unlike Minecraft's sign editor, so the lines never change and closing sends
 * back the sign's own text.
 */
public class SignEditScreen extends Screen {
    private final SignBlockEntity sign;
    private final boolean front;
    private final String[] lines;

    public SignEditScreen(SignBlockEntity sign, boolean front) {
        super(Component.translatable("sign.edit"));
        this.sign = sign;
        this.front = front;
        this.lines = new String[4];
        for (int i = 0; i < lines.length; i++) lines[i] = sign.getText(front).getMessage(i, false).getString();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < lines.length; i++) graphics.drawCenteredString(font, lines[i], width / 2, 60 + i * 10, 0xFF000000);
    }

    @Override
    public void removed() {
        minecraft.getConnection().send(new ServerboundSignUpdatePacket(sign.getBlockPos(), front, lines.clone()));
    }
}
