// Stand-in for Brigadier: not the real library.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A command node: its name, the command it runs and its children. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    protected final String name;
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected ArgumentBuilder(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T executes(Command<S> command) {
        this.command = command;
        return (T) this;
    }

    public Command<S> getCommand() {
        return command;
    }

    public ArgumentBuilder<S, ?> getChild(String name) {
        return children.stream().filter(child -> child.name.equals(name)).findFirst().orElse(null);
    }

    /** Whether this node takes {@code word}; an argument puts its parsed value in {@code arguments}. */
    protected abstract boolean accepts(String word, Map<String, Object> arguments) throws CommandSyntaxException;

    /** The node reached by matching {@code words} from index {@code i} against the children, depth first. */
    public ArgumentBuilder<S, ?> next(String[] words, int i, Map<String, Object> arguments) throws CommandSyntaxException {
        if (i == words.length) {
            return this;
        }
        CommandSyntaxException error = null;
        // The first child that takes the word wins, in the order added, without backtracking;
        // Brigadier tries a matching literal before any argument.
        for (ArgumentBuilder<S, ?> child : children) {
            try {
                if (child.accepts(words[i], arguments)) {
                    return child.next(words, i + 1, arguments);
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown command or argument at '" + words[i] + "'");
    }
}
