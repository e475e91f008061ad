/*
 * Checks a candidate password against the CoreSettings rules and returns the first rule it breaks,
 * or null when it passes. Checks run in a fixed order (blank, length, same as username, common
 * list), so a caller sees one violation at a time.
 */
package me.fennoto.justlogin.core.security;

import java.util.Locale;
import java.util.Set;

import me.fennoto.justlogin.core.model.CoreSettings;

import org.jspecify.annotations.Nullable;

public final class PasswordPolicy {

    public enum Violation {
        BLANK,
        TOO_SHORT,
        TOO_LONG,
        SAME_AS_USERNAME,
        COMMON_PASSWORD
    }

    private static final Set<String> COMMON_PASSWORDS = Set.of(
            "password", "password1", "password123", "passw0rd", "123456", "1234567", "12345678",
            "123456789", "1234567890", "12345", "123123", "111111", "000000", "654321",
            "qwerty", "qwerty123", "qwertyuiop", "abc123", "admin", "admin123", "administrator",
            "minecraft", "minecraft1", "minecraft123", "creeper", "steve", "heslo", "heslo123",
            "tajneheslo", "letmein", "welcome", "monkey", "dragon", "baseball", "football",
            "iloveyou", "trustno1", "sunshine", "princess", "master", "shadow", "superman",
            "michael", "ashley", "bailey", "pass1234", "changeme", "default", "asdfgh",
            "asdfghjkl", "zxcvbnm", "qazwsx", "1q2w3e4r"
    );

    private PasswordPolicy() {}

    public static @Nullable Violation validate(char[] password, String username, CoreSettings settings) {
        // Null, empty and whitespace-only input all give BLANK.
        if (password == null || password.length == 0) {
            return Violation.BLANK;
        }
        String raw = new String(password);
        if (raw.isBlank()) {
            return Violation.BLANK;
        }
        // Length counts char units, so a character outside the Basic Multilingual Plane counts as
        // 2; with a minimum of 8, a 7-char password is TOO_SHORT.
        if (password.length < settings.minPasswordLength()) {
            return Violation.TOO_SHORT;
        }
        if (password.length > settings.maxPasswordLength()) {
            return Violation.TOO_LONG;
        }
        // Lower-casing with Locale.ROOT makes both the username match and the list lookup
        // case-insensitive, e.g. "Password" matches the lower-case entry "password".
        String lower = raw.toLowerCase(Locale.ROOT);
        if (settings.rejectUsernameAsPassword()
                && username != null
                && !username.isBlank()
                && lower.equals(username.toLowerCase(Locale.ROOT))) {
            return Violation.SAME_AS_USERNAME;
        }
        if (settings.rejectCommonPasswords() && COMMON_PASSWORDS.contains(lower)) {
            return Violation.COMMON_PASSWORD;
        }
        return null;
    }
}
