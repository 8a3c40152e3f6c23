/*
 * Shows one screen as a popup over another that stays drawn beneath it. open wraps a parent and a
 * popup in a host that becomes the current screen. render draws the parent first, then the popup
 * under a dimming fill with a short scale-in, and all input goes to the popup alone. Hosts can
 * nest, because a host's parent may itself be a host; visualParent and activeContent walk that
 * chain in opposite directions. Static flags are set only during the matching render or open call,
 * so other code can tell whether it is being drawn as the backdrop, drawn as the hosted popup, or
 * being covered by a new host. closeTo, closeCurrent and onClose step back toward the parent.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.InputCompat;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Full-screen host that keeps a parent screen visible behind a popup.
 */
public final class ScreenPopupHost extends CompatScreen {
    /**
     * Duration of the open scale-in; pushOpenPose divides elapsed time by it to get a 0..1
     * progress value.
     */
    private static final long OPEN_ANIM_MS = 130L;
    /**
     * Static, so it is true while whichever host is currently drawing renders its popup, and false
     * at every other time.
     */
    private static boolean renderingHostedPopup = false;
    /**
     * Set for the backdrop pass; render saves and restores the previous value, so a nested host
     * drawing its own parent through the same path leaves the outer pass's state intact.
     */
    private static boolean renderingVisualParent = false;
    /**
     * Holds the requested parent while open swaps screens, so that the outgoing host's removed can
     * see that its popup is being kept as a backdrop and must not be detached.
     */
    private static Screen openingOver = null;

    /**
     * Screen drawn behind the popup; when popups are stacked this is another host.
     */
    private final Screen parent;
    private final Screen popup;
    /**
     * Start time read by pushOpenPose to drive the open animation.
     */
    private final long openedAtMs;
    /**
     * Tracks whether popup.added() has run without a matching popup.removed(), so the popup gets
     * each lifecycle call at most once while attached.
     */
    private boolean popupAttached;

    private ScreenPopupHost(Screen parent, Screen popup) {
        super(popup != null ? popup.getTitle() : Component.empty());
        openedAtMs = System.currentTimeMillis();
        this.parent = parent;
        this.popup = popup;
    }

    public static void open(Screen parent, Screen popup) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || popup == null) return;
        // Without a parent the popup simply becomes the current screen, with no host around it.
        if (parent == null) {
            minecraft.setScreenAndShow(popup);
            return;
        }
        // If the current screen is a host whose popup is the requested parent, that whole host
        // becomes the new parent, so its backdrop keeps rendering beneath the new popup rather
        // than the old popup alone.
        Screen actualParent = ClientScreenCompat.screen(minecraft) instanceof ScreenPopupHost currentHost
            && currentHost.popup == parent
            ? currentHost
            : parent;
        // Set around the swap so the outgoing host's removed skips detaching its popup; finally
        // clears it even if showing the new screen throws.
        openingOver = parent;
        try {
            minecraft.setScreenAndShow(new ScreenPopupHost(actualParent, popup));
        } finally {
            openingOver = null;
        }
    }

    /**
     * If the current host sits on a parent host whose popup is target, that parent host is shown
     * again, which restores target together with its backdrop. For example, host X holds A behind
     * B and host Y holds X behind C; closeTo(B) from Y returns to X rather than to a bare B.
     * Otherwise target is shown directly.
     */
    public static void closeTo(Screen target) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return;
        if (ClientScreenCompat.screen(minecraft) instanceof ScreenPopupHost host
            && host.parent instanceof ScreenPopupHost grandparent
            && grandparent.popup == target) {
            minecraft.setScreenAndShow(grandparent);
            return;
        }
        minecraft.setScreenAndShow(target);
    }

    public static boolean closeCurrent() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns false and changes nothing when the current screen is not a host.
        if (minecraft == null || !(ClientScreenCompat.screen(minecraft) instanceof ScreenPopupHost host)) return false;
        minecraft.setScreenAndShow(host.parent);
        return true;
    }

    /** True only while this host renders its nested popup. */
    public static boolean isRenderingHostedPopup() { return renderingHostedPopup; }
    static boolean isRenderingVisualParent() { return renderingVisualParent; }
    /**
     * Follows parent links down to the first screen that is not a host with a parent; for example,
     * a host with parent host(A, B) and popup C gives A.
     */
    public static Screen visualParent(Screen screen) {
        Screen current = screen;
        while (current instanceof ScreenPopupHost host && host.parent != null) current = host.parent;
        return current;
    }
    /**
     * The screen whose content a host shows: a host gives its popup (through nested hosts), any
     * other screen itself.
     */
    public static Screen activeContent(Screen screen) {
        Screen current = screen;
        while (current instanceof ScreenPopupHost host && host.popup != null) current = host.popup;
        return current;
    }
    /**
     * True only while open is swapping in a host over exactly this screen; a null argument never
     * matches.
     */
    public static boolean isOpeningOver(Screen screen) {
        return screen != null && openingOver == screen;
    }
    static boolean isActive(Screen screen) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return false;
        Screen current = ClientScreenCompat.screen(client);
        // Looks only one level into the current host, so a popup nested two hosts deep does not
        // count as active.
        return current == screen || (current instanceof ScreenPopupHost host && host.popup == screen);
    }

    @Override protected void init() {
        // Nothing is initialised when there is no popup.
        if (popup == null || minecraft == null) return;
        // The hosted popup is not the current GUI screen, so it must be initialized manually.
        popup.init(width, height);
    }

    @Override public void tick() {
        if (popup != null) popup.tick();
    }

    @Override public void added() {
        super.added();
        // The host's own added runs first; the flag stops a repeated added from reaching the popup
        // twice.
        if (popup != null && !popupAttached) {
            popup.added();
            popupAttached = true;
        }
    }

    @Override public void removed() {
        super.removed();
        // When a new host is opening over this popup, the popup stays attached and popupAttached
        // stays true, because it lives on as the backdrop.
        if (popupAttached && !isOpeningOver(popup)) {
            popup.removed();
            popupAttached = false;
        }
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (parent != null) {
            boolean previousVisualParentPass = renderingVisualParent;
            renderingVisualParent = true;
            try {
                // The parent gets mouse coordinates far outside the screen, so the real pointer
                // position is not passed to it.
                GuiCompat.renderScreen(parent, g, -99999, -99999, partialTick);
            } finally {
                renderingVisualParent = previousVisualParentPass;
            }
        }
        if (popup == null) return;
        // The dimming fill covers the parent before the popup is drawn, so only the backdrop is
        // darkened.
        GuiCompat.beginOverlay(g);
        g.fill(0, 0, width, height, 0x8c000000);
        // Returns true only if a matrix was pushed; finally pops it only in that case, keeping the
        // pose stack balanced even if the popup render throws.
        boolean animated = pushOpenPose(g);
        renderingHostedPopup = true;
        try {
            GuiCompat.renderScreen(popup, g, mouseX, mouseY, partialTick);
        } finally {
            renderingHostedPopup = false;
            if (animated) GuiCompat.pose(g).popMatrix();
        }
        // Drawn after the popup, so the celebration overlay sits on top of it.
        MembershipCelebrationOverlay.render(this, g);
    }

    private boolean pushOpenPose(GuiGraphics g) {
        // Progress is elapsed time over 130 ms, capped at 1; for example, 65 ms gives 0.5.
        float u = Math.min(1f, (System.currentTimeMillis() - openedAtMs) / (float) OPEN_ANIM_MS);
        // Once the animation has finished, nothing is pushed and render pops nothing.
        if (u >= 1f) return false;
        float eased = UiAnimations.easeOutCubic(u);
        // Scale eases from 0.965 at open up to 1.0, reached at u = 1.
        float s = 0.965f + eased * 0.035f;
        float cx = width / 2f, cy = height / 2f;
        GuiCompat.pose(g).pushMatrix();
        // Translating to the centre, scaling, then translating back makes the popup grow around
        // the screen centre instead of the top-left corner.
        GuiCompat.pose(g).translate(cx, cy);
        GuiCompat.pose(g).scale(s, s);
        GuiCompat.pose(g).translate(-cx, -cy);
        return true;
    }

    /**
     * Every input event goes to the popup through InputCompat; the parent receives none.
     */
    @Override public boolean keyPressed(KeyEvent event) { return InputCompat.keyPressed(popup, event); }
    @Override public boolean keyReleased(KeyEvent event) { return InputCompat.keyReleased(popup, event); }
    @Override public boolean charTyped(CharacterEvent event) { return InputCompat.charTyped(popup, event); }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        return InputCompat.mouseClicked(popup, event, isDoubleClick);
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) { return InputCompat.mouseReleased(popup, event); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return InputCompat.mouseDragged(popup, event, deltaX, deltaY);
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollDelta, double verticalAmount) {
        // With no popup, the scroll is reported as unhandled.
        return popup != null && popup.mouseScrolled(mouseX, mouseY, scrollDelta, verticalAmount);
    }

    @Override public void onFilesDrop(List<Path> paths) {
        if (popup != null) popup.onFilesDrop(paths);
    }

    @Override public void onClose() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns to the parent, which may itself be a host, so closing pops one level of the
        // stack.
        if (minecraft != null) closeTo(parent);
    }
}
