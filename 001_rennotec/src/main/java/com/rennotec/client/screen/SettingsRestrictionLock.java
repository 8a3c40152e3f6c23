/*
 * Draws a 16×16 lock icon centred on the knob of another widget while that widget is visible and
 * the server policy counts as restricted; otherwise it stays hidden, unhovered and silent.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SettingsRestrictionLock extends CompatAbstractWidget {
    private final AbstractWidget owner;
    private final SettingsServerRestriction policy;

    private static final Identifier ICON = CompatId.of("rennotec", "textures/gui/icons/lock.png");

    SettingsRestrictionLock(AbstractWidget owner, SettingsServerRestriction policy) {
        // Knob size 20 gives x offset 3 + (20 − 16) / 2 = 5, and height 20 gives y offset (20 −
        // 16) / 2 = 2.
        super(owner.getX() + 3 + (UiToggle.knobSize(owner.getHeight()) - 16) / 2,
                owner.getY() + (owner.getHeight() - 16) / 2, 16, 16,
                Component.literal("Restricted by server"));
        this.owner = owner;
        this.policy = policy;
    }

    private boolean shown() {
        return visible && owner.visible && SettingsServerRestriction.restricted(policy);
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        // While hidden, the lock reports no hover.
        return shown() && super.isMouseOver(x, y);
    }

    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!shown()) {
            // Drops focus when hidden so the lock cannot keep focus while invisible.
            setFocused(false);
            return;
        }
        GuiCompat.blit(graphics, ICON, getX(), getY(),
                0.0f, 0.0f, 16, 16, 16, 16, 0xFF101010);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are always reported as unhandled.
        return false;
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narrates only while the icon is shown.
        if (shown()) {
            defaultButtonNarrationText(output);
        }
    }
}
