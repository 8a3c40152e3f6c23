// Stand-in for Forge's net.minecraftforge.event.GameShuttingDownEvent: posted when the game stops.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public record GameShuttingDownEvent() {
    public static final EventBus<GameShuttingDownEvent> BUS = new EventBus<>();
}
