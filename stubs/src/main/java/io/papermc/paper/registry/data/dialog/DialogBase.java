// Host stand-in: plain stand-in of Paper's dialog base, a data holder, not Minecraft.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/** What every dialog has: title, body, inputs and how it behaves. */
public record DialogBase(Component title, boolean canCloseWithEscape, boolean pause,
                         DialogAfterAction afterAction, List<DialogBody> body, List<DialogInput> inputs) {

    /**
     * Paper's enum also has NONE and WAIT_FOR_RESPONSE; this stub offers only CLOSE, and its base
     * has no external title.
     */
    public enum DialogAfterAction {
        /** The dialog closes once a button's action has been sent. */
        CLOSE
    }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public Builder pause(boolean pause) {
            this.pause = pause;
            return this;
        }

        public Builder afterAction(DialogAfterAction afterAction) {
            this.afterAction = afterAction;
            return this;
        }

        public Builder body(List<DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, canCloseWithEscape, pause, afterAction, body, inputs);
        }
    }
}
