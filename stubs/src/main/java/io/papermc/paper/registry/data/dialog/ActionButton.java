// Host stand-in: plain stand-in of Paper's dialog action button, a data holder, not Minecraft.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

/** A dialog button; pressing it sends its action (none when {@code action} is null). */
public record ActionButton(Component label, @Nullable Component tooltip, int width, @Nullable DialogAction action) {

    public static ActionButton create(Component label, @Nullable Component tooltip, int width,
                                      @Nullable DialogAction action) {
        return new ActionButton(label, tooltip, width, action);
    }
}
