// Host stand-in: plain stand-in of Bukkit's InventoryHolder, not Minecraft.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
