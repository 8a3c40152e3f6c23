// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.SystemToast: a toast with a title and a
// message, kept per id (adding again for the same id replaces its text) and shown for its id's time.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private List<FormattedCharSequence> messageLines;
    private long changedAt;

    public SystemToast(SystemToastId id, Component title, Component message, Font font) {
        this.id = id;
        reset(title, message, font);
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(id, title, message, net.minecraft.client.Minecraft.getInstance().font));
    }

    private void reset(Component title, Component message, Font font) {
        this.title = title;
        this.messageLines = message == null ? List.of() : font.split(message, 200);
        this.changedAt = System.currentTimeMillis();
        // Unlike Minecraft, this stub prints the title and message to standard output whenever the
        // text is set.
        System.out.println("[toast] " + title.getString() + (message == null ? "" : ": " + message.getString()));
    }

    @Override
    public int width() {
        return 200 + 30;
    }

    @Override
    public int height() {
        return 20 + Math.max(messageLines.size(), 1) * 12;
    }

    @Override
    public boolean visible(long shownMillis) {
        // This stub ignores shownMillis and uses the id's time as is; Minecraft scales it by the
        // notification display time option.
        return System.currentTimeMillis() - changedAt < id.displayTime;
    }

    @Override
    public void render(GuiGraphics graphics, Font font, long shownMillis) {
        graphics.fill(0, 0, width(), height(), 0xF0202020);
        graphics.renderOutline(0, 0, width(), height(), 0xFF808080);
        graphics.drawString(font, title, 18, 7, 0xFFFFFF00, false);
        int y = 18;
        for (FormattedCharSequence line : messageLines) {
            graphics.drawString(font, line, 18, y, 0xFFFFFFFF, false);
            y += 12;
        }
    }

    public static class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }
}
