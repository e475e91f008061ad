// Host stand-in: plain stand-in of Paper's dialog type, a data holder, not Minecraft.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

/** The kind of dialog, which fixes its buttons. */
public sealed interface DialogType {

    List<ActionButton> buttons();

    static ConfirmationType confirmation(ActionButton yes, ActionButton no) {
        return new ConfirmationType(yes, no);
    }

    /** Two buttons: yes, then no. */
    record ConfirmationType(ActionButton yes, ActionButton no) implements DialogType {
        @Override
        public List<ActionButton> buttons() {
            return List.of(yes, no);
        }
    }
}
