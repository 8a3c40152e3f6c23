// Stand-in for Minecraft's net.minecraft.client.gui.components.events.AbstractContainerEventHandler: keeps the
// focused child (moving the focus flag between children) and whether a drag is going on.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean dragging;

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(GuiEventListener child) {
        if (focused == child) return;
        if (focused != null) focused.setFocused(false);
        if (child != null) child.setFocused(true);
        focused = child;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }
}
