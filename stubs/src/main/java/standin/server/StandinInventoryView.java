// Host stand-in: the inventory a player has open (the top one; the player's own is not kept).
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jspecify.annotations.Nullable;

public record StandinInventoryView(Inventory top, HumanEntity player, Component title) implements InventoryView {
    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public @Nullable Inventory getBottomInventory() {
        return null;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }
}
