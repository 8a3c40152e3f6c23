// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: the source a command runs for.
package net.minecraft.commands;

public class CommandSourceStack implements SharedSuggestionProvider {
}
