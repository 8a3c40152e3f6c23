// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: shows toasts stacked in
// slots of 32 px down the top-right corner until each one's time is over.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class ToastManager {
    private static final int SLOTS = 5;
    private final Minecraft minecraft;
    private final BitSet occupiedSlots = new BitSet(SLOTS);
    private final List<Shown> visible = new ArrayList<>();
    private final List<Toast> queued = new ArrayList<>();

    private static final class Shown {
        final Toast toast;
        final int slot;
        final int slots;
        final long since = System.currentTimeMillis();

        Shown(Toast toast, int slot, int slots) {
            this.toast = toast;
            this.slot = slot;
            this.slots = slots;
        }
    }

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    /** The toasts on screen and waiting, in order. */
    public List<Toast> toasts() {
        List<Toast> all = new ArrayList<>();
        for (Shown shown : visible) all.add(shown.toast);
        all.addAll(queued);
        return all;
    }

    public void render(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        visible.removeIf(shown -> {
            if (shown.toast.visible(now - shown.since)) return false;
            occupiedSlots.clear(shown.slot, shown.slot + shown.slots);
            return true;
        });
        queued.removeIf(toast -> {
            int slots = Math.max(1, (toast.height() + Toast.SLOT_HEIGHT - 1) / Toast.SLOT_HEIGHT);
            for (int slot = 0; slot + slots <= SLOTS; slot++) {
                if (occupiedSlots.get(slot, slot + slots).isEmpty()) {
                    occupiedSlots.set(slot, slot + slots);
                    visible.add(new Shown(toast, slot, slots));
                    return true;
                }
            }
            return false;
        });
        for (Shown shown : visible) {
            graphics.pose().pushMatrix();
            // Toasts here appear and vanish at once, drawn fully in place from the first frame;
            // Minecraft slides each one in and out from the right edge.
            graphics.pose().translate(graphics.guiWidth() - shown.toast.width(), shown.slot * Toast.SLOT_HEIGHT);
            shown.toast.render(graphics, minecraft.font, now - shown.since);
            graphics.pose().popMatrix();
        }
    }
}
