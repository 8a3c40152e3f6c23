// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: the chat history; new lines are
// also printed for the player of the start (with what clicking a piece runs), and the recent ones drawn on the HUD.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ChatComponent {
    private static final int SHOWN_TICKS = 200;
    private final Minecraft minecraft;
    /**
     * Every message is kept in this stub with no cap, unlike Minecraft, which drops the oldest
     * lines beyond one hundred.
     */
    private final List<Line> messages = new ArrayList<>();
    private int ticks;

    private record Line(Component text, int addedAt) {
    }

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        messages.add(new Line(message, ticks));
        System.out.println("[chat] " + message.getString());
        message.visit((style, text) -> {
            if (style.getClickEvent() instanceof ClickEvent.RunCommand run) System.out.println("[chat] click " + text + " runs " + run.command());
            return Optional.empty();
        }, Style.EMPTY);
    }

    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    /** Every line received, oldest first. */
    public List<Component> getMessages() {
        return messages.stream().map(Line::text).toList();
    }

    public void tick() {
        ticks++;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, boolean focused) {
        int width = Math.min(320, graphics.guiWidth() - 4);
        int y = graphics.guiHeight() - 40;
        for (int i = messages.size() - 1; i >= 0 && y > 0; i--) {
            Line line = messages.get(i);
            // Older lines vanish at once after 200 ticks here, unlike Minecraft, which fades them
            // out before hiding them.
            if (!focused && ticks - line.addedAt() > SHOWN_TICKS) break;
            List<FormattedCharSequence> wrapped = minecraft.font.split(line.text(), width);
            for (int j = wrapped.size() - 1; j >= 0; j--) {
                graphics.fill(0, y, width + 4, y + 9, 0x80000000);
                graphics.drawString(minecraft.font, wrapped.get(j), 2, y, 0xFFFFFFFF);
                y -= 9;
            }
        }
    }
}
