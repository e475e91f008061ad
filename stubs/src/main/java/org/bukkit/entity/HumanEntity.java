// Host stand-in: plain stand-in of Bukkit's HumanEntity, not Minecraft.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jspecify.annotations.Nullable;

public interface HumanEntity extends Entity {
    @Nullable InventoryView openInventory(Inventory inventory);

    void closeInventory();

    @Nullable InventoryView getOpenInventory();
}
