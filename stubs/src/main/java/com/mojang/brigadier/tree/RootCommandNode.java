// Host stand-in: plain stand-in of brigadier's RootCommandNode, not the real library.
package com.mojang.brigadier.tree;

/** The nameless top of a tree; its children are the commands. */
public final class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(s -> true, null);
    }

    @Override
    public String getName() {
        return "";
    }
}
