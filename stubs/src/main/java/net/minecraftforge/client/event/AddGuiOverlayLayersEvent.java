// Stand-in for Forge's net.minecraftforge.client.event.AddGuiOverlayLayersEvent: lets mods add HUD layers.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record AddGuiOverlayLayersEvent(ForgeLayeredDraw getLayeredDraw) {
    public static final EventBus<AddGuiOverlayLayersEvent> BUS = new EventBus<>();
}
