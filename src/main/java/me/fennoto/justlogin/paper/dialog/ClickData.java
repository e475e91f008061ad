package me.fennoto.justlogin.paper.dialog;

import io.papermc.paper.dialog.DialogResponseView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

import org.jspecify.annotations.Nullable;

/**
 * Decoded payload of an inbound {@code minecraft:custom_click_action}. Every dialog button
 * we ever build sets {@code {nonce:"..."}} as its additional payload, so the listener only
 * has to read the action id + nonce to recover everything it needs.
 */
public record ClickData(Action action, String nonce) {

    public enum Action {
        LOGIN, REGISTER, TOTP, FORCE_PW, CANCEL
    }

    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_CONFIRM = "confirm";
    public static final String FIELD_CODE = "code";

    /**
     * Nonce must be 8 to 64 hex characters, with or without single or double quotes around it.
     * find() lets the key sit anywhere inside the SNBT compound.
     */
    private static final Pattern NONCE_SNBT =
            Pattern.compile("nonce\\s*:\\s*[\"']?([a-fA-F0-9]{8,64})[\"']?");

    /**
     * Parses a click. Returns null if the action does not belong to JustLogin.
     */
    public static @Nullable ClickData parse(Key id, @Nullable BinaryTagHolder tag) {
        // Clicks outside the justlogin namespace return null so the caller can ignore them.
        if (!Clicks.NAMESPACE.equals(id.namespace())) {
            return null;
        }
        Action action = switch (id.value()) {
            case "login" -> Action.LOGIN;
            case "register" -> Action.REGISTER;
            case "totp" -> Action.TOTP;
            case "force_pw" -> Action.FORCE_PW;
            case "cancel" -> Action.CANCEL;
            // An unknown action inside our own namespace is treated the same as a foreign click.
            default -> null;
        };
        if (action == null) {
            return null;
        }
        // A click with no tag, or no nonce that matches, is rejected as a whole.
        String nonce = extractNonce(tag == null ? null : tag.string());
        if (nonce == null) {
            return null;
        }
        return new ClickData(action, nonce);
    }

    public static @Nullable String extractNonce(@Nullable String snbt) {
        if (snbt == null || snbt.isBlank()) {
            return null;
        }
        Matcher m = NONCE_SNBT.matcher(snbt);
        // Only the first nonce match is used.
        return m.find() ? m.group(1) : null;
    }

    /** Convenience accessor with a non-null default for absent text inputs. */
    public static String readText(@Nullable DialogResponseView view, String key) {
        // Never returns null. A missing view or field reads as an empty string.
        if (view == null) return "";
        String v = view.getText(key);
        return v == null ? "" : v;
    }
}
