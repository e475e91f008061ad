// Host stand-in: plain stand-in of Paper's dialog action, a data holder, not Minecraft.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

import org.jspecify.annotations.Nullable;

/** What a dialog button does when pressed. */
public sealed interface DialogAction {

    /** Sends a custom click with this id and extra SNBT payload back to the server. */
    static CustomClickAction customClick(Key id, @Nullable BinaryTagHolder additions) {
        return new CustomClickAction(id, additions);
    }

    record CustomClickAction(Key id, @Nullable BinaryTagHolder additions) implements DialogAction {}
}
