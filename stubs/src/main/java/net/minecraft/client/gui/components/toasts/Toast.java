// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast: a notice shown in the top-right corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    int SLOT_HEIGHT = 32;

    default int width() {
        return 160;
    }

    default int height() {
        return SLOT_HEIGHT;
    }

    /** Whether the toast is still shown, this many milliseconds after it appeared. */
    boolean visible(long shownMillis);

    void render(GuiGraphics graphics, Font font, long shownMillis);
}
