// Stand-in for Minecraft's net.minecraft.client.ToggleKeyMapping: a key mapping that, when its supplier
// says so, flips on each press instead of following the key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.BooleanSupplier;

public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;
    private final boolean shouldRestore;
    private boolean releasedByScreenWhenDown;

    public ToggleKeyMapping(String name, int keyCode, Category category, BooleanSupplier needsToggle, boolean shouldRestore) {
        super(name, InputConstants.Type.KEYBOARD, keyCode, category);
        this.needsToggle = needsToggle;
        this.shouldRestore = shouldRestore;
    }

    @Override
    public void setDown(boolean down) {
        if (needsToggle.getAsBoolean()) {
            if (down) super.setDown(!isDown());
        } else {
            super.setDown(down);
        }
    }

    @Override
    protected void release() {
        if (needsToggle.getAsBoolean() && isDown()) releasedByScreenWhenDown = true;
        super.release();
    }

    /** Whether the toggle a screen released must be set again when the screen closes. */
    public boolean shouldRestoreStateOnScreenClosed() {
        boolean restore = shouldRestore && needsToggle.getAsBoolean() && releasedByScreenWhenDown;
        releasedByScreenWhenDown = false;
        return restore;
    }
}
