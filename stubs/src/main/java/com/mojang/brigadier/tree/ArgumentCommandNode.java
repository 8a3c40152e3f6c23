// Stand-in for Mojang's brigadier com.mojang.brigadier.tree.ArgumentCommandNode: a node that parses a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, CommandNode<S> redirect,
            SuggestionProvider<S> customSuggestions) {
        super(command, redirect);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        T value = type.parse(reader);
        // Both checks are the stub's own: brigadier's node only parses and records the value, and
        // its dispatcher demands the separating space.
        if (reader.getCursor() == start) {
            throw new CommandSyntaxException("Expected " + name, reader.getString(), start);
        }
        if (reader.canRead() && reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Expected whitespace to end one argument", reader.getString(), start);
        }
        context.withArgument(name, value);
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContextBuilder<S> context, SuggestionsBuilder builder) {
        if (customSuggestions == null) {
            // Without a custom provider this offers nothing; brigadier asks the argument type's
            // listSuggestions instead.
            return builder.buildFuture();
        }
        try {
            return customSuggestions.getSuggestions(context.build(builder.getInput()), builder);
        } catch (CommandSyntaxException e) {
            return builder.buildFuture();
        }
    }
}
