// Host stand-in: plain stand-in of Paper's dialog response view, not Minecraft.
package io.papermc.paper.dialog;

import org.jspecify.annotations.Nullable;

/** The input values a client sent with a dialog button press. */
public interface DialogResponseView {

    /** The text typed into the input with this key, or null when the dialog had no such text input. */
    @Nullable String getText(String key);
}
