// Stand-in for the host (Brigadier), written for Vigil's callers; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parses a command line against the registered tree, runs it, and completes a partial line. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.children.put(node.name, node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = parse(new StringReader(input, 0), source, arguments);
        if (node.command == null) throw unknown(input);
        return node.command.run(new CommandContext<>(source, arguments));
    }

    /** What the source may type in place of the last word of {@code input}. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes the raw line and returns the list at once, where real Brigadier takes ParseResults
        // and returns a CompletableFuture.
        int split = input.lastIndexOf(' ');
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = split < 0 ? root : parse(new StringReader(input.substring(0, split), 0), source, arguments);
        String partial = input.substring(split + 1);
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : node.children.values()) {
            if (!child.requirement.test(source)) continue;
            if (child.type == null) {
                if (child.name.startsWith(partial)) out.add(child.name);
            } else if (child.suggestions != null) {
                out.addAll(child.suggestions.getSuggestions(new CommandContext<>(source, arguments),
                        new SuggestionsBuilder(partial)).join().getList());
            }
        }
        return new Suggestions(out);
    }

    private CommandNode<S> parse(StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw unknown(reader.getString());
                reader.skip();
            }
            node = step(node, reader, source, arguments);
        }
        return node;
    }

    private CommandNode<S> step(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // The first child that parses wins, in the order the children map yields them, with no
        // backtracking if a later word fails; real Brigadier parses every matching branch and
        // keeps the best result.
        for (CommandNode<S> child : node.children.values()) {
            if (!child.requirement.test(source)) continue;
            reader.setCursor(start);
            if (child.type == null) {
                if (reader.readWord().equals(child.name)) return child;
                continue;
            }
            try {
                arguments.put(child.name, child.type.parse(reader));
                return child;
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        reader.setCursor(start);
        throw error != null ? error : unknown(reader.getString());
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
    }
}
