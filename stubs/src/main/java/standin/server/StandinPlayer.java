// Host stand-in: an online player: an Audience that prints what it receives, with a place, permissions and an open inventory.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public final class StandinPlayer extends PrintingAudience implements Player {
    private final StandinServer server;
    private final Connection connection;
    private final StandinEntityScheduler scheduler;
    private volatile Location location;
    private volatile PlayerProfile profile;
    private volatile @Nullable InventoryView openView;
    private volatile boolean valid = true;

    StandinPlayer(StandinServer server, Connection connection) {
        super(server.output());
        this.server = server;
        this.connection = connection;
        this.profile = connection.profile();
        this.location = server.spawn();
        this.scheduler = new StandinEntityScheduler(server.scheduling(), this);
    }

    public Connection connection() {
        return connection;
    }

    @Override
    protected String audienceName() {
        return getName();
    }

    @Override
    public String getName() {
        return connection.name();
    }

    @Override
    public UUID getUniqueId() {
        return connection.profile().getId();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the player without events and prints where they are. */
    @Override
    public boolean teleport(Location to) {
        if (!valid) return false;
        location = to.clone();
        printPosition();
        return true;
    }

    public void printPosition() {
        Location l = location;
        print("[position] " + num(l.getX()) + " " + num(l.getY()) + " " + num(l.getZ()));
    }

    private static String num(double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public boolean isOnline() {
        return valid;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public @Nullable InetSocketAddress getAddress() {
        return connection.address();
    }

    @Override
    public boolean isOp() {
        return server.permissions().isOp(getName());
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissions().has(getName(), permission);
    }

    @Override
    public void kick(@Nullable Component reason) {
        server.close(connection, reason == null ? Component.text("Kicked by an operator") : reason);
    }

    @Override
    public void updateCommands() {
        // no client command tree here
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName()
                    + " tried to send a message through the unregistered channel '" + channel + "'");
        }
        // Prints every message once the plug-in has registered the channel; Paper also drops the
        // message unless the client itself registered that channel.
        print("[plugin message " + channel + "] " + Base64.getEncoder().encodeToString(message));
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    /** Sets the profile every player sees and prints "[profile] <uuid>, skin of <owner> (signed)". */
    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
        print("[profile] " + StandinProfile.describe(profile));
    }

    /** Opens the inventory and prints its title and every filled slot as "slot: item". */
    @Override
    public @Nullable InventoryView openInventory(Inventory inventory) {
        // Fires no InventoryOpenEvent and does not close a view that is already open, unlike
        // Paper, which does both.
        if (!valid) return null;
        Component title = inventory instanceof StandinInventory si ? si.title() : Component.empty();
        InventoryView view = new StandinInventoryView(inventory, this, title);
        openView = view;
        print("[inventory] " + plain(title));
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) print("[inventory] " + i + ": " + item);
        }
        return view;
    }

    @Override
    public void closeInventory() {
        // Fires no InventoryCloseEvent, unlike Paper.
        if (openView != null) {
            openView = null;
            print("[inventory closed]");
        }
    }

    @Override
    public @Nullable InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + getName() + "}";
    }
}
