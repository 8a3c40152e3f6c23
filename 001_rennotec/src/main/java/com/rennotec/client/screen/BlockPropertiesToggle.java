/*
 * Draws a labelled on/off setting with a 14-pixel UiFillBox indicator near the widget's right
 * edge. A left click, keyboard activation and the indicator's own callback all run the same
 * action. It implements DefaultSetting so a revert control can compare the current value with an
 * optional default, and it leaves mouse hits over the attached reset button to that button. When
 * locked, it draws a lock icon left of the indicator, with a tooltip about Block Display.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class BlockPropertiesToggle extends CompatAbstractWidget implements DefaultSetting {
    private static final Identifier LOCK_ICON = CompatId.of("rennotec", "textures/gui/icons/lock.png");
    /**
     * Invoked for every toggle: mouse clicks, key activation, the indicator's callback and
     * revertToDefault.
     */
    private final Runnable action;
    private final BooleanSupplier getter;
    private final UiFillBox indicator;
    private BooleanSupplier defaultValue;
    private SettingsRevertButton reset;
    private boolean locked;

    BlockPropertiesToggle(int x, int y, String label, BooleanSupplier getter, Runnable action) {
        super(x, y, 14, 14, Component.literal(label));
        this.action = action;
        this.getter = getter;
        this.indicator = new UiFillBox(x, y, 14, 14, getter, ignored -> action.run());
    }

    BlockPropertiesToggle withDefault(BooleanSupplier defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    void setResetButton(SettingsRevertButton reset) {
        this.reset = reset;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    boolean isLocked() {
        return locked;
    }

    /**
     * For a widget 200 wide at x 10, the lock spans 164 to 180 and the indicator starts at 186,
     * which leaves a 6-pixel gap between them.
     */
    private int lockX() {
        return getX() + getWidth() - 46;
    }

    private int lockY() {
        // Centres the 16-pixel icon vertically. For a 14-pixel tall widget, (14 - 16) / 2 is -1,
        // so the icon overhangs by one pixel above and one below.
        return getY() + (getHeight() - 16) / 2;
    }

    boolean isLockHovered(double mouseX, double mouseY) {
        return visible
                && locked
                && mouseX >= lockX()
                && mouseX < lockX() + 16
                && mouseY >= lockY()
                && mouseY < lockY() + 16;
    }

    /**
     * hoverX and hoverY drive the hit test, while screenMouseX and screenMouseY place the tooltip,
     * so a caller may pass different coordinate spaces for the two.
     */
    void renderLockTooltip(GuiGraphics graphics, Font font, int hoverX, int hoverY,
            int screenMouseX, int screenMouseY) {
        if (isLockHovered(hoverX, hoverY)) {
            GuiCompat.tooltip(graphics,
                    font,
                    List.of(Component.literal("Block Display must stay on for the Block Only preset.")),
                    screenMouseX,
                    screenMouseY);
        }
    }

    @Override
    public boolean hasDefault() { return defaultValue != null; }

    @Override
    public boolean differsFromDefault() { return hasDefault() && getter.getAsBoolean() != defaultValue.getAsBoolean(); }

    @Override
    public void revertToDefault() { if (differsFromDefault()) action.run(); }

    @Override
    public boolean isMouseOver(double x, double y) {
        // Points over the reset button do not count as over this widget, so a click there does not
        // toggle the setting.
        return (reset == null || !reset.isMouseOver(x, y)) && super.isMouseOver(x, y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubleClick) {
        // Only the left button (0) toggles, and the doubleClick flag is not consulted.
        if (input != null && input.button() == 0 && active && visible && isMouseOver(input.x(), input.y())) { action.run(); return true; }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event == null || !active || !visible || !isFocused()) return false;
        // Space, Enter or keypad Enter toggle the value.
        if (UiKeyActivation.isActivation(event)) { action.run(); return true; }
        return false;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Places the indicator again on every frame so it follows the widget's current position
        // and size, and gives it the widget's active state.
        indicator.setX(getX() + getWidth() - 24);
        indicator.setY(getY() + (getHeight() - 14) / 2);
        indicator.active = active;
        GuiCompat.render(indicator, graphics, mouseX, mouseY, delta);
        if (locked) {
            GuiCompat.blit(graphics,
                    LOCK_ICON,
                    lockX(),
                    lockY(),
                    0,
                    0,
                    16,
                    16,
                    16,
                    16,
                    0xFF8FA0B3);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
}
