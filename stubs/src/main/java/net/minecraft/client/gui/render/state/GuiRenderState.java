// Stand-in for Minecraft's net.minecraft.client.gui.render.state.GuiRenderState: the GUI elements submitted during one frame, in order, until the GUI renderer draws them.
package net.minecraft.client.gui.render.state;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
    private final List<GuiItemRenderState> items = new ArrayList<>();
    private final List<BlitRenderState> blits = new ArrayList<>();

    public void submitItem(GuiItemRenderState item) {
        items.add(item);
    }

    public void submitBlit(BlitRenderState blit) {
        blits.add(blit);
    }

    public List<GuiItemRenderState> items() {
        return List.copyOf(items);
    }

    public List<BlitRenderState> blits() {
        return List.copyOf(blits);
    }

    public void reset() {
        items.clear();
        blits.clear();
    }
}
