// Host stand-in: plain stand-in of brigadier's CommandDispatcher, not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Parses command lines against a tree of nodes and runs them. Words are separated by single
 * spaces. A literal child that matches wins over argument children; nodes whose requirement
 * fails for the source are invisible to it.
 */
public final class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Takes an already built node, where brigadier's dispatcher takes a LiteralArgumentBuilder and
     * builds it. A second node of the same name also replaces the first here, whereas brigadier
     * merges the two.
     */
    public LiteralCommandNode<S> register(LiteralCommandNode<S> node) {
        root.addChild(node);
        return node;
    }

    /** Parses {@code input} and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, input, 0, Map.of(), source);
        Command<S> command = parsed.node().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        return command.run(new CommandContext<>(source, parsed.arguments()));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    private Parsed<S> parse(CommandNode<S> node, String input, int pos, Map<String, Object> args, S source)
            throws CommandSyntaxException {
        if (pos >= input.length()) return new Parsed<>(node, args);
        String token = new StringReader(input, pos).readWord();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(token)
                    && child.canUse(source)) {
                return descend(child, input, pos + token.length(), args, source);
            }
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
            try {
                StringReader reader = new StringReader(input, pos);
                Object value = argument.getType().parse(reader);
                int end = reader.getCursor();
                if (end < input.length() && input.charAt(end) != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            input, end);
                }
                Map<String, Object> next = new HashMap<>(args);
                next.put(argument.getName(), value);
                return descend(child, input, end, next, source);
            } catch (CommandSyntaxException e) {
                if (error == null || e.getCursor() > error.getCursor()) error = e;
            }
        }
        if (error != null) throw error;
        String message = node == root ? "Unknown or incomplete command" : "Incorrect argument for command";
        throw new CommandSyntaxException(message, input, pos);
    }

    private Parsed<S> descend(CommandNode<S> child, String input, int end, Map<String, Object> args, S source)
            throws CommandSyntaxException {
        // end is the end of the input or a space; a trailing space is harmless.
        return parse(child, input, Math.min(end + 1, input.length()), args, source);
    }

    /**
     * Suggestions for the last word of {@code input} (for a greedy argument: everything from its
     * start), from every visible branch the input reaches: literal names that start with it,
     * ignoring case, and the argument nodes' suggestion providers.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes the raw input and walks the tree itself, where brigadier's version takes the
        // ParseResults returned by its parse method.
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        collect(root, input, 0, Map.of(), source, futures);
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApply(v -> Suggestions.merge(input, futures.stream().map(CompletableFuture::join).toList()));
    }

    private void collect(CommandNode<S> node, String input, int pos, Map<String, Object> args, S source,
            List<CompletableFuture<Suggestions>> out) {
        int space = input.indexOf(' ', pos);
        boolean last = space < 0;
        String token = last ? input.substring(pos) : input.substring(pos, space);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (!last) {
                    if (literal.getLiteral().equals(token)) collect(child, input, space + 1, args, source, out);
                } else if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(token.toLowerCase(Locale.ROOT))) {
                    out.add(new SuggestionsBuilder(input, pos).suggest(literal.getLiteral()).buildFuture());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                if (last || argument.getType().isGreedy()) {
                    CommandContext<S> context = new CommandContext<>(source, args);
                    SuggestionsBuilder builder = new SuggestionsBuilder(input, pos);
                    SuggestionProvider<S> provider = argument.getCustomSuggestions();
                    out.add(provider != null
                            ? provider.getSuggestions(context, builder)
                            : argument.getType().listSuggestions(context, builder));
                    continue;
                }
                try {
                    StringReader reader = new StringReader(input, pos);
                    Object value = argument.getType().parse(reader);
                    if (reader.getCursor() != space) continue;
                    Map<String, Object> next = new HashMap<>(args);
                    next.put(argument.getName(), value);
                    collect(child, input, space + 1, next, source, out);
                } catch (CommandSyntaxException ignored) {
                    // This branch does not fit the typed word; others may.
                }
            }
        }
    }
}
