// Host stand-in: plain stand-in of Paper's PaperAdventure (adventure <-> vanilla text), not Paper.
package io.papermc.paper.adventure;

import net.kyori.adventure.text.Component;

public final class PaperAdventure {
    private PaperAdventure() {
    }

    public static net.minecraft.network.chat.Component asVanilla(Component component) {
        return new net.minecraft.network.chat.Component(component);
    }

}
