/*
 * Declares how callers show the authentication dialogs to an audience: register, login, TOTP code
 * and forced password change. Each method takes a nonce that the dialog's buttons echo back, and
 * an optional error component shown with the body text.
 */
package me.fennoto.justlogin.paper.dialog;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

/**
 * Public surface for showing dialogs. The Paper implementation lives in
 * {@link PaperDialogUi}.
 */
public interface DialogUi {

    void showRegisterDialog(Audience target, String playerName, int minPasswordLength, String nonce,
                            @Nullable Component error);

    void showLoginDialog(Audience target, String playerName, String nonce,
                         @Nullable Component error);

    void showTotpDialog(Audience target, String nonce, @Nullable Component error);

    void showForcePasswordChangeDialog(Audience target, int minPasswordLength, String nonce,
                                       @Nullable Component error);

    void close(Audience target);
}
