// Host stand-in: plain stand-in of Bukkit's ItemMeta (display name and lore), not Minecraft.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.jspecify.annotations.Nullable;

public interface ItemMeta {

    @Nullable Component displayName();

    void displayName(@Nullable Component displayName);

    @Nullable List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);
}
