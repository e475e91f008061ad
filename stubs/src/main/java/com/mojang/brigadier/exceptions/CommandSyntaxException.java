// Host stand-in: plain stand-in of brigadier's CommandSyntaxException, not the real library.
package com.mojang.brigadier.exceptions;

/** A command line that does not fit the tree; the message names the error and where it is. */
public final class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /** e.g. {@code Invalid integer 'x' at position 9: jl audit x<--[HERE]}, up to the end of the bad word. */
    @Override
    public String getMessage() {
        int end = Math.min(cursor, input.length());
        while (end < input.length() && input.charAt(end) != ' ') end++;
        int from = Math.max(0, end - CONTEXT);
        String context = (from > 0 ? "..." : "") + input.substring(from, end);
        return rawMessage + " at position " + cursor + ": " + context + "<--[HERE]";
    }
}
