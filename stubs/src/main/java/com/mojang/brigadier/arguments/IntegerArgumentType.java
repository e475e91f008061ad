// Host stand-in: plain stand-in of brigadier's IntegerArgumentType, not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // The whole word is taken, so 12x fails here as an invalid integer; brigadier's reader
        // stops before the x and leaves it to the dispatcher.
        String token = reader.readWord();
        if (token.isEmpty()) throw new CommandSyntaxException("Expected integer", reader.getString(), start);
        int value;
        try {
            value = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + token + "'", reader.getString(), start);
        }
        if (value < min) {
            throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + value,
                    reader.getString(), start);
        }
        if (value > max) {
            throw new CommandSyntaxException("Integer must not be more than " + max + ", found " + value,
                    reader.getString(), start);
        }
        return value;
    }
}
