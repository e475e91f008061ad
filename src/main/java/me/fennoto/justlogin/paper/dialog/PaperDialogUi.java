/*
 * Builds Paper dialogs for register, login, TOTP and forced password change, and shows them to an
 * audience. Each show method builds its body text from message keys, adds an optional error line
 * and picks its text inputs. It then hands these to one shared builder that makes a confirmation
 * dialog with a submit button and a disconnect button. Both buttons send a custom click carrying
 * the same nonce payload, which ClickData later reads back to tie the click to its dialog. The
 * dialog closes after either button fires.
 */
package me.fennoto.justlogin.paper.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.fennoto.justlogin.paper.config.Messages;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

/**
 * The Paper implementation of {@link DialogUi}.
 */
public final class PaperDialogUi implements DialogUi {

    /**
     * These widths go straight to the dialog body, input and button builders; MAX_INPUT_LEN caps
     * the password fields.
     */
    private static final int BODY_WIDTH = 280;
    private static final int INPUT_WIDTH = 220;
    private static final int BUTTON_WIDTH = 130;
    private static final int MAX_INPUT_LEN = 128;

    private final Messages messages;
    /**
     * Read each time the register dialog is shown, so a change in its answer applies to the next
     * dialog without rebuilding this object.
     */
    private final BooleanSupplier singlePasswordRegister;

    /**
     * Defaults to {@code true}, i.e. the single-password register dialog.
     */
    public PaperDialogUi(Messages messages) {
        this(messages, () -> true);
    }

    public PaperDialogUi(Messages messages, BooleanSupplier singlePasswordRegister) {
        this.messages = messages;
        this.singlePasswordRegister = singlePasswordRegister;
    }

    @Override
    public void showRegisterDialog(Audience target, String playerName, int minLen,
                                   String nonce, @Nullable Component error) {
        // minLen only fills the "min" placeholder of the body text; the input itself limits only
        // the maximum length, to MAX_INPUT_LEN.
        List<DialogBody> body = buildBody(
                messages.component("dialog.register-body",
                        Map.of("player", playerName, "min", String.valueOf(minLen))),
                error);

        // When the supplier is true, only the password field is shown. Otherwise a second field
        // keyed FIELD_CONFIRM follows it, and ClickData.readText yields an empty string for
        // whichever key the dialog did not include.
        List<DialogInput> inputs = singlePasswordRegister.getAsBoolean()
                ? List.of(textInput(ClickData.FIELD_PASSWORD,
                messages.component("dialog.label-password"), MAX_INPUT_LEN))
                : List.of(
                textInput(ClickData.FIELD_PASSWORD,
                        messages.component("dialog.label-password"), MAX_INPUT_LEN),
                textInput(ClickData.FIELD_CONFIRM,
                        messages.component("dialog.label-confirm"), MAX_INPUT_LEN));

        Dialog dialog = buildConfirmation(
                messages.component("dialog.register-title"),
                body, inputs,
                messages.component("dialog.btn-register"), Clicks.REGISTER, nonce);
        target.showDialog(dialog);
    }

    @Override
    public void showLoginDialog(Audience target, String playerName, String nonce,
                                @Nullable Component error) {
        List<DialogBody> body = buildBody(
                messages.component("dialog.login-body", Map.of("player", playerName)),
                error);
        List<DialogInput> inputs = List.of(
                textInput(ClickData.FIELD_PASSWORD,
                        messages.component("dialog.label-password"), MAX_INPUT_LEN));

        Dialog dialog = buildConfirmation(
                messages.component("dialog.login-title"),
                body, inputs,
                messages.component("dialog.btn-login"), Clicks.LOGIN, nonce);
        target.showDialog(dialog);
    }

    @Override
    public void showTotpDialog(Audience target, String nonce, @Nullable Component error) {
        List<DialogBody> body = buildBody(
                messages.component("dialog.totp-body"), error);
        // The TOTP code has its own field keyed FIELD_CODE, capped at 32 characters rather than
        // MAX_INPUT_LEN.
        List<DialogInput> inputs = List.of(
                textInput(ClickData.FIELD_CODE,
                        messages.component("dialog.label-code"), 32));

        Dialog dialog = buildConfirmation(
                messages.component("dialog.totp-title"),
                body, inputs,
                messages.component("dialog.btn-verify"), Clicks.TOTP, nonce);
        target.showDialog(dialog);
    }

    @Override
    public void showForcePasswordChangeDialog(Audience target, int minLen,
                                              String nonce,
                                              @Nullable Component error) {
        List<DialogBody> body = buildBody(
                messages.component("dialog.forced-pw-body"), error);
        // The forced change always asks for the password twice, whatever the single-password
        // register setting says.
        List<DialogInput> inputs = List.of(
                textInput(ClickData.FIELD_PASSWORD,
                        messages.component("dialog.label-password"), MAX_INPUT_LEN),
                textInput(ClickData.FIELD_CONFIRM,
                        messages.component("dialog.label-confirm"), MAX_INPUT_LEN));

        Dialog dialog = buildConfirmation(
                messages.component("dialog.forced-pw-title"),
                body, inputs,
                messages.component("dialog.btn-save"), Clicks.FORCE_PW, nonce);
        target.showDialog(dialog);
    }

    @Override
    public void close(Audience target) {
        // No-op: dialogs are built with afterAction CLOSE, so they close once a button fires.
    }

    // ---- internals -------------------------------------------------------------------

    private Dialog buildConfirmation(Component title,
                                     List<DialogBody> body,
                                     List<DialogInput> inputs,
                                     Component confirmLabel,
                                     Key confirmKey,
                                     String nonce) {
        // The payload is an SNBT compound. ClickData.extractNonce only accepts 8 to 64 hex digits
        // after nonce:, so a nonce of any other form makes every click from this dialog parse to
        // null.
        BinaryTagHolder payload = BinaryTagHolder.binaryTagHolder("{nonce:\"" + nonce + "\"}");

        // Escape is disabled, so the dialog can only be left through one of its two buttons, and
        // afterAction CLOSE shuts it once either fires. pause(false) keeps the game from pausing
        // underneath.
        DialogBase base = DialogBase.builder(title)
                .canCloseWithEscape(false)
                .pause(false)
                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                .body(body)
                .inputs(inputs)
                .build();

        ActionButton confirm = ActionButton.create(confirmLabel, null, BUTTON_WIDTH,
                DialogAction.customClick(confirmKey, payload));
        // The disconnect button sends the CANCEL key with the same nonce payload, so a cancel
        // click is matched to its dialog the same way a submit is.
        ActionButton cancel = ActionButton.create(messages.component("dialog.btn-disconnect"),
                null, BUTTON_WIDTH, DialogAction.customClick(Clicks.CANCEL, payload));

        // The confirmation type takes the submit button first and the disconnect button second.
        return Dialog.create(factory -> factory.empty()
                .base(base)
                .type(DialogType.confirmation(confirm, cancel)));
    }

    /**
     * Returns the intro message, followed by the error message only when error is non-null, both
     * at BODY_WIDTH.
     */
    private static List<DialogBody> buildBody(Component intro, @Nullable Component error) {
        List<DialogBody> body = new ArrayList<>(2);
        body.add(DialogBody.plainMessage(intro, BODY_WIDTH));
        if (error != null) {
            body.add(DialogBody.plainMessage(error, BODY_WIDTH));
        }
        return body;
    }

    /**
     * Each field starts empty and shows its label. The key is the name under which the submitted
     * text comes back in the dialog response.
     */
    private static DialogInput textInput(String key, Component label, int maxLen) {
        return DialogInput.text(key, label)
                .width(INPUT_WIDTH)
                .labelVisible(true)
                .initial("")
                .maxLength(maxLen)
                .build();
    }
}
