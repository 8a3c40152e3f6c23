// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientCommandsEvent: hands mods the client command dispatcher.
package net.minecraftforge.client.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record RegisterClientCommandsEvent(CommandDispatcher<CommandSourceStack> getDispatcher) {
    public static final EventBus<RegisterClientCommandsEvent> BUS = new EventBus<>();
}
