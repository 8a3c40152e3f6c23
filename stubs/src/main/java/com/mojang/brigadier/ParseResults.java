// Stand-in for Mojang's brigadier com.mojang.brigadier.ParseResults: how far a parse got, what it read, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    private final String input;
    private final CommandContextBuilder<S> context;
    private final int cursor;
    private final CommandNode<S> node;
    private final int tokenStart;
    private final CommandNode<S> parent;
    private final CommandSyntaxException exception;

    ParseResults(String input, CommandContextBuilder<S> context, int cursor, CommandNode<S> node, int tokenStart,
            CommandNode<S> parent, CommandSyntaxException exception) {
        this.input = input;
        this.context = context;
        this.cursor = cursor;
        this.node = node;
        this.tokenStart = tokenStart;
        this.parent = parent;
        this.exception = exception;
    }

    public String getInput() {
        return input;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }

    /** Where the unread input starts. */
    public int getCursor() {
        return cursor;
    }

    /** The last node matched (the root when nothing matched). */
    public CommandNode<S> getNode() {
        return node;
    }

    int getTokenStart() {
        return tokenStart;
    }

    CommandNode<S> getParent() {
        return parent;
    }

    public CommandSyntaxException getException() {
        return exception;
    }
}
