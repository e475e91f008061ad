// Host stand-in: plain stand-in of Paper's brigadier Commands registrar, not Minecraft.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/** Where plug-ins register their command trees. */
public interface Commands {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Registers {@code node} under its literal and under each alias. */
    void register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description, Collection<String> aliases);
}
