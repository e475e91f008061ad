// Host stand-in: the ItemMeta behind the stand-in's ItemStack; not Minecraft.
package standin.server;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

/**
 * Holds only a display name and lore; Paper's item meta also carries enchantments and flags.
 */
public final class StandinItemMeta implements ItemMeta, Cloneable {
    private @Nullable Component displayName;
    private @Nullable List<Component> lore;

    @Override
    public @Nullable Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(@Nullable Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public @Nullable List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(@Nullable List<? extends Component> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    @Override
    public StandinItemMeta clone() {
        StandinItemMeta copy = new StandinItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        return copy;
    }
}
