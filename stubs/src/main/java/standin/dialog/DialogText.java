// Host stand-in: shows a dialog as plain text lines and turns a typed button press back into its click data.
package standin.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.jspecify.annotations.Nullable;

public final class DialogText {

    /** The custom click a button sends: its id and its SNBT additions. */
    public record ButtonAction(Key key, @Nullable BinaryTagHolder additions) {}

    /** Input values as a client sends them, keyed by input key. */
    public record ResponseView(Map<String, String> values) implements DialogResponseView {
        public ResponseView {
            values = Map.copyOf(values);
        }

        @Override
        public @Nullable String getText(String key) {
            return values.get(key);
        }
    }

    private DialogText() {}

    /** Title, body lines, inputs ("input key: label"), buttons ("[label] -> namespace:value"). */
    public static List<String> render(Dialog dialog) {
        List<String> lines = new ArrayList<>();
        lines.add("== " + plain(dialog.base().title()) + " ==");
        for (DialogBody body : dialog.base().body()) {
            if (body instanceof DialogBody.PlainMessageDialogBody message) {
                lines.addAll(plain(message.contents()).lines().toList());
            }
        }
        for (DialogInput input : dialog.base().inputs()) {
            if (input instanceof DialogInput.TextDialogInput text) {
                lines.add("input " + text.key() + ": " + plain(text.label()));
            }
        }
        for (ActionButton button : dialog.type().buttons()) {
            String line = "[" + plain(button.label()) + "]";
            if (button.action() instanceof DialogAction.CustomClickAction click) {
                line += " -> " + click.id().asString();
            }
            lines.add(line);
        }
        return lines;
    }

    /** The custom click of the dialog's button whose action id is {@code actionKey} ("namespace:value"). */
    public static Optional<ButtonAction> findButton(Dialog dialog, String actionKey) {
        for (ActionButton button : dialog.type().buttons()) {
            if (button.action() instanceof DialogAction.CustomClickAction click
                    && click.id().asString().equals(actionKey)) {
                return Optional.of(new ButtonAction(click.id(), click.additions()));
            }
        }
        return Optional.empty();
    }

    /**
     * What a client sends with a button press: every input of the dialog, with the typed value or,
     * when nothing was typed for it, its initial value. Keys the dialog does not have are dropped.
     */
    public static ResponseView response(Dialog dialog, Map<String, String> typed) {
        Map<String, String> values = new LinkedHashMap<>();
        for (DialogInput input : dialog.base().inputs()) {
            if (input instanceof DialogInput.TextDialogInput text) {
                values.put(text.key(), typed.getOrDefault(text.key(), text.initial()));
            }
        }
        return new ResponseView(values);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
