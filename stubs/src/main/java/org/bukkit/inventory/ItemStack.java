// Host stand-in: plain stand-in of Bukkit's ItemStack (kind, amount, display name and lore), not Minecraft.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;
import standin.server.StandinItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    /**
     * Bukkit offers getAmount and setAmount; here the amount is set only at construction and read
     * only by clone and toString.
     */
    private int amount;
    private @Nullable StandinItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    /** A copy of this item's meta (null for AIR); changes apply through {@link #setItemMeta}. */
    public @Nullable ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new StandinItemMeta() : meta.clone();
    }

    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        if (type == Material.AIR) return false;
        this.meta = itemMeta == null ? null : ((StandinItemMeta) itemMeta).clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** e.g. {@code EMERALD x1 "Name" [lore 1 / lore 2]}. */
    @Override
    public String toString() {
        // Bukkit prints ItemStack{TYPE x amount, meta}; this stub prints a compact form that drops
        // the amount when it is 1.
        StringBuilder sb = new StringBuilder(type.name());
        if (amount != 1) sb.append(" x").append(amount);
        if (meta != null) {
            Component name = meta.displayName();
            if (name != null) sb.append(" \"").append(plain(name)).append('"');
            if (meta.lore() != null && !meta.lore().isEmpty()) {
                sb.append(" [");
                for (int i = 0; i < meta.lore().size(); i++) {
                    if (i > 0) sb.append(" / ");
                    sb.append(plain(meta.lore().get(i)));
                }
                sb.append(']');
            }
        }
        return sb.toString();
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }
}
