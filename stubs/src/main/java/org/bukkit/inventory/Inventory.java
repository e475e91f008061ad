// Host stand-in: plain stand-in of Bukkit's Inventory, not Minecraft.
package org.bukkit.inventory;

import org.jspecify.annotations.Nullable;

public interface Inventory {
    int getSize();

    @Nullable ItemStack getItem(int index);

    void setItem(int index, @Nullable ItemStack item);

    @Nullable InventoryHolder getHolder();

    void clear();
}
