/*
 * An 18-pixel square widget draws a reset icon beside a setting. A left click, or an activation
 * key while focused, opens an undo transaction for the active screen and then reverts the setting
 * to its default. It appears only while it and its owner are visible and the setting differs from
 * its default. Each render recomputes whether it is active and eases a hover highlight.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import net.minecraft.client.gui.GuiGraphics;
import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class SettingsRevertButton extends CompatAbstractWidget {
    private final AbstractWidget owner;
    private final DefaultSetting setting;
    /**
     * Runs from 0 to 1 and drives both the highlight's size and its alpha.
     */
    private float hoverProgress;

    SettingsRevertButton(AbstractWidget owner, DefaultSetting setting, String settingName, int x, int y) {
        super(x, y, 18, 18, Component.literal("Revert " + settingName + " to default"));
        this.owner = owner;
        this.setting = setting;
    }

    private boolean shown() {
        // The setting is queried on every call, so a revert hides the button at the next check
        // with no extra bookkeeping.
        return this.visible && this.owner.visible && this.setting.differsFromDefault();
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return this.shown() && super.isMouseOver(mouseX, mouseY);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 0 as mapped by legacyMouseButton counts, and isMouseOver already rejects a
        // hidden button.
        if (event != null && this.active && this.owner.active && this.isMouseOver(event.x(), event.y())
                && SdlInputCompat.legacyMouseButton(event) == 0) {
            // The transaction is opened before the revert so that the revert's change falls inside
            // it.
            SettingsComposerChangeCoordinator.beginUndoTransactionForActiveScreen();
            this.setting.revertToDefault();
            return true;
        }
        return false;
    }

    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Active is refreshed only here, so input between frames sees the state from the last
        // render.
        this.active = this.owner.active && this.shown();
        if (!this.shown()) {
            this.setFocused(false);
            return;
        }
        boolean hovered = this.active && (this.isMouseOver(mouseX, mouseY) || this.isFocused());
        // With animations on, each frame closes 35% of the gap: starting from 0 toward 1 gives
        // 0.35, then 0.5775.
        hoverProgress = UiAnimations.enabled()
                ? Mth.lerp(0.35F, hoverProgress, hovered ? 1.0F : 0.0F)
                : hovered ? 1.0F : 0.0F;

        // At full hover, expand is 3 and the alpha is 48, giving a 16x16 white wash behind the
        // 10x10 icon. At progress 0.1, expand rounds to 0 and no wash is drawn.
        int expand = Math.round(3.0F * hoverProgress);
        int iconX = this.getX() + 4;
        int iconY = this.getY() + 4;
        if (expand > 0) {
            int wash = Math.round(48.0F * hoverProgress);
            UiRenderUtil.fillRounded(guiGraphics,
                    iconX - expand,
                    iconY - expand,
                    iconX + 10 + expand,
                    iconY + 10 + expand,
                    wash << 24 | 0x00FFFFFF);
        }
        GuiCompat.blit(guiGraphics, ComposerResetButton.RESET_ICON,
                iconX, iconY,
                0.0F, 0.0F, 10, 10, 10, 10,
                !this.active ? 0xFF8FA0B3
                        : hovered ? 0xFFFFFFFF : 0xFFBFC7D0);
    }

    public boolean keyPressed(KeyEvent event) {
        // Enter, space or keypad enter revert the focused setting.
        if (event != null && this.isFocused() && this.active && this.owner.active && this.shown()
                && UiKeyActivation.isActivation(event)) {
            SettingsComposerChangeCoordinator.beginUndoTransactionForActiveScreen();
            this.setting.revertToDefault();
            return true;
        }
        // Keys not handled above fall through to the base widget.
        return super.keyPressed(event);
    }

    protected void updateWidgetNarration(NarrationElementOutput narration) {
        if (this.shown()) {
            this.defaultButtonNarrationText(narration);
        }
    }
}
