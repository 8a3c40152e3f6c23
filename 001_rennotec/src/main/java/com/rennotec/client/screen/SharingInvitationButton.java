/*
 * Draws a square button for sharing requests that runs its callback on a left press rather than on
 * release. It draws a shaded tile with an outline and shows the incoming-invitation icon with a
 * red count badge while the supplier reports a positive count, and the outgoing icon otherwise.
 * The pressed shading appears only while the left button is held and the pointer is over the
 * button.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SharingInvitationButton extends CompatAbstractWidget {
    private static final Identifier INCOMING_ICON = CompatId.of("rennotec", "textures/gui/icons/invitation.png");
    static final Identifier OUTGOING_ICON = CompatId.of("rennotec", "textures/gui/icons/sharing_sent.png");
    private final Runnable onPress;
    private final IntSupplier incomingCountSupplier;
    /**
     * Set by a left press on the button and cleared by any left release.
     */
    private boolean pressedVisual;

    SharingInvitationButton(int x, int y, int size, IntSupplier incomingCountSupplier, Runnable onPress) {
        super(x, y, size, size, Component.literal("Sharing requests"));
        this.incomingCountSupplier = incomingCountSupplier;
        this.onPress = onPress;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Other buttons, and clicks outside the bounds or while hidden or inactive, fall through
        // to the superclass.
        if (event != null && visible && active
                && SdlInputCompat.legacyMouseButton(event) == 0
                && isMouseOver(event.x(), event.y())) {
            pressedVisual = true;
            if (onPress != null) onPress.run();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any left release clears the pressed state, including one away from the button, so
        // dragging off and releasing does not leave it stuck.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) pressedVisual = false;
        return super.mouseReleased(event);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // The tile is darkest when pressed and hovered, lighter when only hovered, and faintest
        // when idle.
        int fill = pressedVisual && isHovered
                ? 0xA03A3A3A
                : isHovered ? 0x8A404040 : 0x70303030;
        int accent = isHovered ? 0x70FFFFFF : 0x45FFFFFF;
        graphics.fill(x, y, x + w, y + h, fill);
        GuiCompat.renderOutline(graphics, x, y, w, h, accent);
        // When pressed, the light top inner line turns into a dark one and a matching left line is
        // added, giving a sunken look.
        graphics.hLine(x + 1, x + w - 2, y + 1, pressedVisual && isHovered ? 0x24000000 : 0x16FFFFFF);
        if (pressedVisual && isHovered) graphics.vLine(x + 1, y + 1, y + h - 2, 0x24000000);

        // A null supplier counts as 0, which gives the outgoing icon and no badge.
        int badgeCount = incomingCountSupplier != null ? incomingCountSupplier.getAsInt() : 0;
        Identifier icon = badgeCount > 0 ? INCOMING_ICON : OUTGOING_ICON;
        int iconColor = 0xFFFFFFFF;
        // The 16 by 16 icon is centred, so a size of 20 places it 2 pixels in from each edge.
        WaypointListRenderUtil.blitTintedScaledIcon(graphics, icon, x + (w - 16) / 2, y + (h - 16) / 2, 16, 16, 16, iconColor);

        if (badgeCount > 0) {
            // Counts above 9 show as "9+"; the badge is a 9 by 9 square straddling the top-right
            // corner, extending 2 pixels past the right and top edges.
            String badge = badgeCount > 9 ? "9+" : Integer.toString(badgeCount);
            graphics.fill(x + w - 7, y - 2, x + w + 2, y + 7, 0xFFE44C67);
            graphics.drawCenteredString(Minecraft.getInstance().font, badge, x + w - 2, y - 1, 0xFFFFFFFF);
        }
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
