// Stand-in for Minecraft's net.minecraft.client.MouseHandler: mouse buttons, drags and the wheel at GUI
// positions go to the open screen, else to the key mappings bound to mouse buttons.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private static final long DOUBLE_CLICK_MS = 250L;
    private final Minecraft minecraft;
    private double x;
    private double y;
    private boolean mouseGrabbed;
    private long lastClickTime;
    private int lastClickButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /** A button went down or up at GUI position (x, y). */
    public void onButton(double x, double y, int button, int modifiers, boolean down) {
        this.x = x;
        this.y = y;
        Screen screen = minecraft.screen;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers));
        if (screen != null) {
            if (down) {
                long now = System.currentTimeMillis();
                boolean doubleClick = button == lastClickButton && now - lastClickTime < DOUBLE_CLICK_MS;
                lastClickTime = now;
                lastClickButton = button;
                screen.mouseClicked(event, doubleClick);
            } else {
                screen.mouseReleased(event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (down) KeyMapping.click(key);
        KeyMapping.set(key, down);
    }

    /** The mouse moved to (x, y) with a button held. */
    public void onDrag(double x, double y, int button, int modifiers) {
        double dx = x - this.x;
        double dy = y - this.y;
        this.x = x;
        this.y = y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers)), dx, dy);
        }
    }

    public void onMove(double x, double y) {
        this.x = x;
        this.y = y;
        if (minecraft.screen != null) minecraft.screen.mouseMoved(x, y);
    }

    public void onScroll(double x, double y, double horizontal, double vertical) {
        this.x = x;
        this.y = y;
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(x, y, horizontal, vertical);
    }
}
