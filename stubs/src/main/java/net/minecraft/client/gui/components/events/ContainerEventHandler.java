// Stand-in for Minecraft's net.minecraft.client.gui.components.events.ContainerEventHandler: passes events to its
// children: a click to the child under the mouse (which takes the focus and, for the left button, starts a
// drag), drags and releases to the focused child, the wheel to the child under the mouse, keys and
// characters to the focused child.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import java.util.List;
import java.util.Optional;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    default Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(mouseX, mouseY)) return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && isDragging()) {
            setDragging(false);
            if (getFocused() != null) return getFocused().mouseReleased(event);
        }
        // When the release does not end a left-button drag with a focused child, this stub gives
        // false, unlike Minecraft, which then offers the release to the child under the mouse and
        // answers whether that child handled it.
        return false;
    }

    @Override
    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return getFocused() != null && isDragging() && event.button() == 0 && getFocused().mouseDragged(event, dragX, dragY);
    }

    @Override
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Optional<GuiEventListener> child = getChildAt(mouseX, mouseY);
        return child.isPresent() && child.get().mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    default boolean keyReleased(KeyEvent event) {
        return getFocused() != null && getFocused().keyReleased(event);
    }

    @Override
    default boolean charTyped(CharacterEvent event) {
        return getFocused() != null && getFocused().charTyped(event);
    }

    @Override
    default void setFocused(boolean focused) {
        if (!focused) setFocused((GuiEventListener) null);
    }

    @Override
    default boolean isFocused() {
        return getFocused() != null;
    }
}
