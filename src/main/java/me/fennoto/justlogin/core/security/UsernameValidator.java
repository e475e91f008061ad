package me.fennoto.justlogin.core.security;

import java.util.Locale;
import java.util.regex.Pattern;

/** Username validation and normalization. */
public final class UsernameValidator {
    private UsernameValidator() {
    }

    public static boolean isValid(String username, Pattern pattern) {
        return isValid(username, pattern, false);
    }

    /**
     * Validates local account names. For Floodgate Bedrock clients, a name prefixed with
     * {@code .} or {@code *} is also accepted when the rest, with spaces replaced by
     * underscores, matches the pattern.
     */
    public static boolean isValid(String username, Pattern pattern, boolean floodgateClient) {
        // Names over 32 chars are rejected before any regex work.
        if (username == null || username.isEmpty() || username.length() > 32) {
            return false;
        }
        if (pattern.matcher(username).matches()) {
            return true;
        }
        // A length of at least 4 leaves 3 or more chars after the prefix, as in ".Bob". This path
        // applies only when floodgateClient is true.
        if (floodgateClient && (username.startsWith(".") || username.startsWith("*")) && username.length() >= 4) {
            String stripped = username.substring(1).replace(' ', '_');
            return pattern.matcher(stripped).matches();
        }
        return false;
    }

    public static String normalizeLower(String username) {
        // Locale.ROOT gives the same key on every server locale.
        return username.toLowerCase(Locale.ROOT);
    }
}
