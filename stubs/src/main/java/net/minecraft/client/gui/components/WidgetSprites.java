// Stand-in for Minecraft's net.minecraft.client.gui.components.WidgetSprites: a widget's sprites by state.
package net.minecraft.client.gui.components;

import net.minecraft.resources.Identifier;

public record WidgetSprites(Identifier enabled, Identifier disabled, Identifier enabledFocused, Identifier disabledFocused) {
    public WidgetSprites(Identifier enabled, Identifier enabledFocused) {
        this(enabled, enabled, enabledFocused, enabled);
    }

    public Identifier get(boolean enabled, boolean focused) {
        if (enabled) return focused ? enabledFocused : this.enabled;
        return focused ? disabledFocused : disabled;
    }
}
