// Host stand-in: a chest-like inventory of fixed size with a holder and a title.
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public final class StandinInventory implements Inventory {
    private final @Nullable InventoryHolder holder;
    private final Component title;
    private final @Nullable ItemStack[] items;

    public StandinInventory(@Nullable InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 between 9 and 54, got " + size);
        }
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized @Nullable ItemStack getItem(int index) {
        ItemStack i = items[index];
        // Returns a copy, so changes to the returned stack do not reach the slot; CraftBukkit's
        // getItem returns a mirror whose changes write through to the inventory.
        return i == null ? null : i.clone();
    }

    @Override
    public synchronized void setItem(int index, @Nullable ItemStack item) {
        items[index] = item == null ? null : item.clone();
    }

    @Override
    public @Nullable InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(items, null);
    }
}
