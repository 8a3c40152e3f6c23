/*
 * Base for modal screens drawn at their own scale. init works out a scale factor, shrinks width
 * and height into a virtual space, sizes and centres the panel there, then hands off to initModal.
 * render and the mouse handlers map between window and virtual coordinates. Subclasses supply
 * layout, content, overlays and optional Enter submission through protected hooks, and a screen
 * that watches sharing state is laid out again from tick when that state changes. Closing by key
 * 41 or onClose goes through closeToParent.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.sharing.SharingAvailability;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Shared modal frame: a centered, scaled panel with a header title drawn over a dimmed background.
 */
abstract class ScaledModalScreen extends CompatScreen {
    protected static final int DEFAULT_PADDING = 10;
    protected static final int DEFAULT_BUTTON_HEIGHT = 20;

    protected final Screen parent;
    protected final int preferredPanelWidth;
    protected final int preferredPanelHeight;
    protected final int minimumPanelHeight;

    protected int panelX;
    protected int panelY;
    protected int panelWidth;
    protected int panelHeight;
    protected int padding = DEFAULT_PADDING;
    protected int buttonHeight = DEFAULT_BUTTON_HEIGHT;
    /**
     * Starts at 1 so coordinate division does nothing before the first init.
     */
    protected float screenScale = 1.0f;
    /** Set by the sharing notice: the screen shows sharing state. */
    boolean watchSharingAvailability;
    /** True while the sharing notice replaces the normal layout. */
    boolean sharingUnavailable;
    /** What the blocked action would have done, shown in the notice; may be null. */
    String sharingUnavailableContext;

    protected ScaledModalScreen(Screen parent, Component title,
                                int preferredPanelWidth,
                                int preferredPanelHeight,
                                int minimumPanelHeight) {
        super(title);
        this.parent = parent;
        this.preferredPanelWidth = preferredPanelWidth;
        this.preferredPanelHeight = preferredPanelHeight;
        this.minimumPanelHeight = minimumPanelHeight;
    }

    @Override
    protected final void init() {
        // init is final and also runs again from tick, so it starts by clearing widgets and the
        // sharing flags; subclasses rebuild everything in initModal.
        clearWidgets();
        sharingUnavailable = false;
        sharingUnavailableContext = null;
        Minecraft minecraft = Minecraft.getInstance();
        float base = UiScale.menuScaleFactor(minecraft, WaypointsClient.getConfig());
        int actualWidth = minecraft.getWindow().getGuiScaledWidth();
        int actualHeight = minecraft.getWindow().getGuiScaledHeight();
        // The scale comes from the menu scale setting, the GUI scale and the window size, with the
        // subclass minimum layout size passed in as a constraint.
        screenScale = ModalScaleFit.fit(base, minecraft.getWindow().getGuiScale(),
                actualWidth, actualHeight,
                minimumLayoutWidth(), minimumLayoutHeight());
        // width and height become the virtual size, never below 1; 480 by 270 at scale 1.5 gives
        // 320 by 180.
        this.width = Math.max(1, Math.round(actualWidth / screenScale));
        this.height = Math.max(1, Math.round(actualHeight / screenScale));

        // Width is the preferred width capped to the screen less 24, but never under 220; width
        // 320 and preferred 400 give min(400, max(220, 296)) = 296 and panelX = 12. Height follows
        // the same rule with minimumPanelHeight as the floor.
        panelWidth = Math.min(preferredPanelWidth, Math.max(220, width - 24));
        panelHeight = Math.min(preferredPanelHeight, Math.max(minimumPanelHeight, height - 24));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        initModal();
    }

    protected abstract void initModal();

    /** A screen that shows sharing state is laid out again when sharing becomes blocked or available. */
    @Override
    public void tick() {
        super.tick();
        // Runs init on every tick where the flag disagrees with SharingAvailability.outdated();
        // since init resets the flag to false, only the layout setting it back keeps the two in
        // step.
        if (watchSharingAvailability && sharingUnavailable != SharingAvailability.outdated()) init();
    }

    /** Minimum layout width the scale fit has to accommodate; 0 means no constraint. */
    protected int minimumLayoutWidth() {
        return 0;
    }

    /** Minimum layout height the scale fit has to accommodate; 0 means no constraint. */
    protected int minimumLayoutHeight() {
        return 0;
    }

    final <T extends GuiEventListener & Renderable & NarratableEntry> T addModalWidget(T widget) {
        // Package-level entry to the inherited addRenderableWidget.
        return addRenderableWidget(widget);
    }

    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    protected void renderModalOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected void renderScreenOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected int modalPanelBackground() {
        // Hosted popups get a different fill, matching the full-screen dim that render skips for
        // them.
        return ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xB0101010;
    }

    protected int modalHeaderBackground() {
        return ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020;
    }

    protected boolean renderPanelShadow() {
        return true;
    }

    protected void renderModalHeaderTitle(GuiGraphics graphics) {
        graphics.drawCenteredString(font, title, panelX + panelWidth / 2, panelY + 8, 0xFFEAEAEA);
    }

    protected boolean submitOnEnter() {
        return false;
    }

    protected void submitModal() {
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Checked before super, so these keys take precedence over any focused widget; keys 40 and
        // 88 submit only when submitOnEnter returns true, and key 41 always closes.
        if (event != null && submitOnEnter()
                && (event.key() == 40
                || event.key() == 88)) {
            submitModal();
            return true;
        }
        if (event != null && event.key() == 41) {
            closeToParent();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Mouse positions are divided by the scale to land in the virtual space the panel was laid
        // out in.
        int scaledMouseX = Math.round(mouseX / screenScale);
        int scaledMouseY = Math.round(mouseY / screenScale);
        GuiCompat.pose(graphics).pushMatrix();
        GuiCompat.pose(graphics).scale(screenScale, screenScale);
        // Hosted popups skip the full-screen dim and use a different shadow colour.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            graphics.fill(0, 0, width, height, 0x8C000000);
        }
        // The shadow extends 6 units past every side; the header band is 24 tall, with the title
        // drawn at 8.
        if (renderPanelShadow()) {
            graphics.fill(panelX - 6, panelY - 6, panelX + panelWidth + 6,
                    panelY + panelHeight + 6,
                    ScreenPopupHost.isRenderingHostedPopup() ? 0xD00B0D10 : 0x30000000);
        }
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight,
                modalPanelBackground());
        GuiCompat.renderOutline(graphics, panelX, panelY, panelWidth, panelHeight, 0x30FFFFFF);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + 24,
                modalHeaderBackground());
        renderModalHeaderTitle(graphics);

        // Content is skipped only when sharing is blocked and the notice actually drew.
        if (!sharingUnavailable || !SharingUnavailableUi.renderIfBlocked(this, graphics)) {
            renderModalContent(graphics, scaledMouseX, scaledMouseY, delta);
        }
        // Widgets draw after the content, inside the scaled matrix, with the scaled mouse.
        super.render(graphics, scaledMouseX, scaledMouseY, delta);
        renderModalOverlay(graphics, scaledMouseX, scaledMouseY);
        if (sharingUnavailable) {
            SharingUnavailableUi.renderButtonHint(children(), graphics, scaledMouseX, scaledMouseY, scaledMouseX, scaledMouseY);
        }
        // Popped before the celebration overlay and renderScreenOverlay, which therefore draw in
        // window coordinates and get the raw mouse position.
        GuiCompat.pose(graphics).popMatrix();
        MembershipCelebrationOverlay.render(this, graphics);
        renderScreenOverlay(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(scale(event), doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(scale(event), dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(scale(event));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only the position is scaled; scroll amounts pass through unchanged, unlike drag deltas.
        return super.mouseScrolled(mouseX / screenScale, mouseY / screenScale, deltaX, deltaY);
    }

    private MouseButtonEvent scale(MouseButtonEvent event) {
        // Rebuilds the event with virtual coordinates and the same button info so widget hit tests
        // match their laid-out positions; null passes through.
        return event == null ? null : new MouseButtonEvent(event.x() / screenScale,
                event.y() / screenScale, event.buttonInfo());
    }

    @Override
    public final void onClose() {
        closeToParent();
    }

    protected final void closeToParent() {
        ScreenPopupHost.closeTo(parent);
    }
}
