// Stand-in for Minecraft's net.minecraft.client.gui.Hud: the in-game overlay; here the chat lines of the last
// ten seconds above the bottom-left corner.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

public class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList;
    private Component overlayMessage;
    private int overlayMessageTime;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** A line shown above the hotbar for three seconds. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        // This stub ignores animateColor, so the line keeps one colour, unlike Minecraft, which
        // cycles the colour when it is set; it also prints the text to standard output, which
        // Minecraft does not.
        overlayMessage = message;
        overlayMessageTime = 60;
        System.out.println("[overlay] " + message.getString());
    }

    public void tick() {
        chat.tick();
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    public void extractRenderState(GuiGraphicsExtractor extractor, DeltaTracker deltaTracker) {
        GuiGraphics graphics = extractor.graphics();
        if (minecraft.screen == null || minecraft.level != null) chat.render(graphics, 0, 0, false);
        if (overlayMessage != null && overlayMessageTime > 0) {
            graphics.drawCenteredString(minecraft.font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
        }
        // The tab list shows here whenever the key is held, unlike Minecraft, which hides it when
        // a local server has at most one listed player and no tab objective.
        if (minecraft.options.keyPlayerList.isDown()) tabList.render(graphics, graphics.guiWidth());
    }
}
