// Host stand-in: plain stand-in of Bukkit's InventoryView, not Minecraft.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.jspecify.annotations.Nullable;

public interface InventoryView {
    Inventory getTopInventory();

    /** The player's own inventory; this stand-in keeps none, so null. */
    @Nullable Inventory getBottomInventory();

    HumanEntity getPlayer();

    Component title();
}
