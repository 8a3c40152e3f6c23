// Stand-in for Mojang's brigadier com.mojang.brigadier.CommandDispatcher: holds the command tree, parses input against it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // This returns whatever node the root holds under that name after adding, which can be an
        // older node of the same name; brigadier returns the newly built node.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public ParseResults<S> parse(String command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        return parseNodes(command, root, new StringReader(command), context, 0, null);
    }

    /**
     * Tries each usable child at the cursor (literals before arguments). A parse that reads the
     * whole input wins; otherwise the one that got furthest is kept.
     */
    private ParseResults<S> parseNodes(String input, CommandNode<S> node, StringReader reader, CommandContextBuilder<S> context,
            int tokenStart, CommandNode<S> parent) {
        int start = reader.getCursor();
        ParseResults<S> best = new ParseResults<>(input, context, start, node, tokenStart, parent, null);
        // Literals are tried first, then every argument. Brigadier tries only the literal named by
        // the next word when one exists, and otherwise only the arguments.
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S>) {
                children.add(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) {
                children.add(child);
            }
        }
        CommandSyntaxException error = null;
        // No child is skipped for its requirement here; brigadier skips a child whose canUse is
        // false for the source.
        for (CommandNode<S> child : children) {
            StringReader childReader = new StringReader(input);
            childReader.setCursor(start);
            CommandContextBuilder<S> childContext = context.copy();
            try {
                child.parse(childReader, childContext);
            } catch (CommandSyntaxException e) {
                error = e;
                continue;
            }
            childContext.withCommand(child.getCommand());
            CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
            ParseResults<S> result;
            if (childReader.canRead()) {
                // Any character after the token is skipped as a separator, so an integer argument
                // reads "5x" as 5. Brigadier fails there unless the character is a space.
                childReader.skip();
                if (!next.getChildren().iterator().hasNext() && childReader.canRead()) {
                    result = new ParseResults<>(input, childContext, childReader.getCursor(), child, start, node,
                            new CommandSyntaxException("Incorrect argument for command", input, childReader.getCursor()));
                } else {
                    childContext.withCommand(null);
                    result = parseNodes(input, next, childReader, childContext, start, node);
                    if (result.getNode() == next && result.getCursor() == childReader.getCursor() && !childReader.canRead()) {
                        // Only a trailing space after this node: it stands as the match.
                        childContext.withCommand(child.getCommand());
                    }
                }
            } else {
                result = new ParseResults<>(input, childContext, childReader.getCursor(), next, start, node, null);
            }
            if (result.getCursor() >= input.length() && result.getException() == null) {
                return result;
            }
            if (result.getCursor() > best.getCursor() || best.getException() == null && best.getNode() == node) {
                best = result;
            }
        }
        if (best.getNode() == node && best.getException() == null && error != null && start < input.length()) {
            best = new ParseResults<>(input, context, start, node, tokenStart, parent, error);
        }
        return best;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getCursor() < parse.getInput().length()) {
            if (parse.getException() != null) {
                throw parse.getException();
            }
            throw new CommandSyntaxException("Incorrect argument for command", parse.getInput(), parse.getCursor());
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.getInput(), parse.getCursor());
        }
        return command.run(parse.getContext().build(parse.getInput()));
    }

    /**
     * Completions for the end of the input: the children of the last node matched when the input
     * ends in a space, else the alternatives for the word being typed.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getInput();
        CommandNode<S> node = parse.getNode();
        int start = parse.getCursor();
        boolean partialWord = parse.getException() != null || (start >= input.length() && !input.endsWith(" ") && parse.getParent() != null);
        if (start >= input.length() && !input.endsWith(" ") && parse.getParent() != null) {
            node = parse.getParent();
            start = parse.getTokenStart();
        }
        if (partialWord && start < input.length() && input.indexOf(' ', start) >= 0) {
            return CompletableFuture.completedFuture(new Suggestions(start, List.of()));
        }
        // Texts keep the order the children give them; brigadier merges them with
        // Suggestions.merge, which sorts them.
        List<String> all = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            for (String text : child.listSuggestions(parse.getContext(), new SuggestionsBuilder(input, start)).join().getList()) {
                if (!all.contains(text)) {
                    all.add(text);
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(start, List.copyOf(all)));
    }
}
