// Host stand-in: plain stand-in of Paper's dialog body element, a data holder, not Minecraft.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** A body element of a dialog. */
public sealed interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody(contents, width);
    }

    record PlainMessageDialogBody(Component contents, int width) implements DialogBody {}
}
