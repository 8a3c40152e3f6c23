// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource: the source client commands run with.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;

public interface FabricClientCommandSource extends SharedSuggestionProvider {
    Minecraft getClient();
}
