// Host stand-in: plain stand-in of brigadier's CommandNode, not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/** A node of the command tree: a name, who may use it, what it runs, and its children. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final @Nullable Command<S> command;

    protected CommandNode(Predicate<S> requirement, @Nullable Command<S> command) {
        this.requirement = requirement;
        this.command = command;
    }

    public abstract String getName();

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public synchronized Collection<CommandNode<S>> getChildren() {
        return java.util.List.copyOf(children.values());
    }

    public synchronized @Nullable CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; one of the same name is replaced. */
    public synchronized void addChild(CommandNode<S> child) {
        children.put(child.getName(), child);
    }
}
