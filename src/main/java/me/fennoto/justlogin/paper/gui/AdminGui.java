/*
 * Shows staff a paged chest inventory of accounts and acts on clicks in it. open fetches the
 * account count and one page of rows asynchronously and combines them into a PageData. On the
 * player's scheduler it then builds a 54-slot inventory whose GuiHolder records the page, the page
 * count, the filter and which account sits in each slot. The click handler reads that holder to
 * change page, cycle the filter, print an account's details or toggle its forced password change,
 * then reopens the view to refresh it. Drags and clicks on the view are cancelled so items cannot
 * be taken.
 */
package me.fennoto.justlogin.paper.gui;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.service.AuthService;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

public final class AdminGui implements Listener {

    /**
     * Slots 0 to 44 hold the accounts of one page. The bottom row of the 54-slot inventory, slots
     * 45 to 53, holds the navigation items.
     */
    private static final int PAGE_SIZE = 45;
    private static final int SIZE = 54;
    /**
     * Last-login times are shown in UTC, whatever the server's zone.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final Context ctx;

    /**
     * Selects which of a fetched page's accounts are shown; messageKey names the label on the
     * filter item.
     */
    public enum FilterMode {
        ALL("gui.filter-all"),
        PREMIUM("gui.filter-premium"),
        CRACKED("gui.filter-cracked"),
        TOTP("gui.filter-2fa");

        private final String messageKey;

        FilterMode(String messageKey) {
            this.messageKey = messageKey;
        }

        public String messageKey() { return messageKey; }

        /**
         * Cycles in declaration order and wraps: ALL, PREMIUM, CRACKED, TOTP, then back to ALL.
         */
        public FilterMode next() {
            FilterMode[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }

        public boolean matches(Account a) {
            return switch (this) {
                case ALL -> true;
                case PREMIUM -> a.isPremiumConfirmed();
                // CRACKED is the exact complement of PREMIUM, so every account matches one of the
                // two.
                case CRACKED -> !a.isPremiumConfirmed();
                case TOTP -> a.hasTotp();
            };
        }
    }

    public AdminGui(Context ctx) {
        this.ctx = ctx;
    }

    public void open(Player player, int requestedPage) {
        open(player, requestedPage, FilterMode.ALL);
    }

    /**
     * A requestedPage below 1 becomes 1. Page 3 gives offset 90, which fetches rows 90 to 134.
     */
    public void open(Player player, int requestedPage, FilterMode filter) {
        int safePage = Math.max(1, requestedPage);
        int offset = (safePage - 1) * PAGE_SIZE;
        ctx.accounts().countAccounts().thenCombine(ctx.accounts().listAccounts(offset, PAGE_SIZE), (total, rows) -> {
            // The filter runs only over the fetched rows, while total and totalPages count every
            // account. A filtered page can therefore hold fewer than 45 items, and page numbers
            // stay those of the unfiltered list.
            List<Account> filtered = filter == FilterMode.ALL ? rows : rows.stream().filter(filter::matches).toList();
            // An empty table still yields one page. 100 accounts give ceil(100 / 45.0) = 3 pages.
            int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
            int clampedPage = Math.min(safePage, totalPages);
            return new PageData(clampedPage, totalPages, total, filtered);
        }).whenComplete((data, ex) -> ctx.scheduler().runForEntity(player, () -> {
            if (ex != null || data == null) {
                ctx.messages().send(player, "general.internal-error");
                return;
            }
            if (!player.isOnline()) return;
            // Past the last page the rows came from the requested offset: open the clamped page itself.
            if (data.page() < safePage) { open(player, data.page(), filter); return; }
            GuiHolder holder = new GuiHolder(data.page(), data.totalPages(), filter);
            Component title = ctx.messages().component("gui.title", Map.of(
                    "page", String.valueOf(data.page()),
                    "pages", String.valueOf(data.totalPages())
            ));
            Inventory inv = Bukkit.createInventory(holder, SIZE, title);
            // The holder has to exist before the inventory because createInventory takes it. The
            // inventory is attached back afterwards so getInventory can return it.
            holder.setInventory(inv);
            populate(inv, holder, data);
            player.openInventory(inv);
        }, null));
    }

    private void populate(Inventory inv, GuiHolder holder, PageData data) {
        // Rows beyond 45 are ignored. Each placed account is recorded by slot, so a click can find
        // it without reading the item.
        for (int i = 0; i < data.rows().size() && i < PAGE_SIZE; i++) {
            Account a = data.rows().get(i);
            holder.accountsBySlot.put(i, a);
            inv.setItem(i, accountItem(a));
        }

        // The previous and next arrows appear only when such a page exists. The click handler
        // repeats the same bounds checks, so an empty slot 45 or 53 does nothing.
        if (data.page() > 1) {
            inv.setItem(45, navItem(Material.ARROW,
                    ctx.messages().component("gui.prev-page"), List.of()));
        }
        
        // Slot 47 shows the current filter's label; clicking it moves to the next filter.
        inv.setItem(47, navItem(Material.HOPPER, ctx.messages().component(holder.filter().messageKey()), List.of()));
        
        // Slot 49 is information only. A click there finds no account in the slot map and is
        // ignored.
        inv.setItem(49, navItem(Material.BOOK,
                ctx.messages().component("gui.page-info", Map.of(
                        "page", String.valueOf(data.page()),
                        "pages", String.valueOf(data.totalPages()),
                        "total", String.valueOf(data.total())
                )), List.of()));
        inv.setItem(51, navItem(Material.SUNFLOWER,
                ctx.messages().component("gui.refresh"), List.of()));
        inv.setItem(52, navItem(Material.BARRIER,
                ctx.messages().component("gui.close"), List.of()));
        if (data.page() < data.totalPages()) {
            inv.setItem(53, navItem(Material.ARROW,
                    ctx.messages().component("gui.next-page"), List.of()));
        }
    }

    private ItemStack accountItem(Account a) {
        // Redstone marks accounts flagged for a forced password change and takes precedence.
        // Otherwise emerald marks confirmed premium accounts, and iron ingot all the rest.
        Material mat = a.forcePasswordChange()
                ? Material.REDSTONE
                : a.isPremiumConfirmed() ? Material.EMERALD : Material.IRON_INGOT;
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // The online state comes from a session looked up by the account's last name; when
            // none is found the lore shows OFFLINE.
            AuthSessionManager.PlayerSession s = ctx.sessionManager().getSessionByName(a.lastName());
            String onlineState = s != null ? s.state().name() : "OFFLINE";

            meta.displayName(Component.text(a.lastName(),
                    a.isPremiumConfirmed() ? NamedTextColor.GREEN : NamedTextColor.AQUA));
            meta.lore(List.of(
                    Component.text("ID: " + a.id() + " | State: " + onlineState, NamedTextColor.GRAY),
                    Component.text("UUID: " + a.gameUuid(), NamedTextColor.DARK_GRAY),
                    Component.text("Premium: " + a.premium() + " | 2FA: " + a.hasTotp(), NamedTextColor.YELLOW),
                    Component.text("Force PW Change: " + a.forcePasswordChange(), NamedTextColor.GOLD),
                    Component.text("Last login: " + TIME_FMT.format(Instant.ofEpochMilli(a.lastLoginAt())),
                            NamedTextColor.GRAY),
                    Component.text("Left-click: Toggle Force PW Reset", NamedTextColor.DARK_AQUA),
                    Component.text("Right-click: Print details in chat", NamedTextColor.DARK_AQUA)
            ));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private static ItemStack navItem(Material mat, Component name, List<Component> lore) {
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(name);
            if (!lore.isEmpty()) meta.lore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        // The view is recognised by the top inventory's holder, so the check also catches clicks
        // in the player's own inventory below it.
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GuiHolder holder)) return;
        // Every click while the view is open is cancelled before anything else, shift-clicks from
        // the player's inventory included, so no item can be moved in or out.
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);

        // After cancelling, only clicks in the view's own slots go on to act; raw slot numbers
        // there match the layout set by populate.
        if (event.getClickedInventory() == null
                || !event.getClickedInventory().equals(top)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int slot = event.getRawSlot();
        if (slot == 45 && holder.page() > 1) {
            open(player, holder.page() - 1, holder.filter());
            return;
        }
        if (slot == 47) {
            // A filter change restarts at page 1 with the next mode in cycle order.
            open(player, 1, holder.filter().next());
            return;
        }
        // Refresh reopens the same page and filter, which fetches fresh data.
        if (slot == 51) {
            open(player, holder.page(), holder.filter());
            return;
        }
        if (slot == 52) {
            player.closeInventory();
            return;
        }
        if (slot == 53 && holder.page() < holder.totalPages()) {
            open(player, holder.page() + 1, holder.filter());
            return;
        }
        // Slots with no account resolve to null and are ignored. These include 46, 48, 49 and 50,
        // and slots 45 or 53 when their arrow is absent.
        Account acc = holder.accountsBySlot.get(slot);
        if (acc == null) return;

        // A right-click only reads and prints details, so it needs no permission; any other click
        // type toggles the flag below.
        if (event.isRightClick()) {
            // Information line
            AuthSessionManager.PlayerSession s = ctx.sessionManager().getSessionByName(acc.lastName());
            ctx.messages().send(player, "admin.status-header", Map.of("player", acc.lastName()));
            ctx.messages().sendRaw(player, "admin.status-line", Map.of(
                    "id", String.valueOf(acc.id()),
                    "uuid", acc.gameUuid().toString(),
                    "algo", acc.hashAlgo().name(),
                    "premium", String.valueOf(acc.premium()),
                    "pending", String.valueOf(acc.premiumPending()),
                    "totp", String.valueOf(acc.hasTotp()),
                    "forcePw", String.valueOf(acc.forcePasswordChange()),
                    "state", s != null ? s.state().name() : "OFFLINE"
            ));
            return;
        }

        // Either the broad admin permission or the narrower forcepw one allows the toggle.
        if (!player.hasPermission("justlogin.admin") && !player.hasPermission("justlogin.admin.forcepw")) {
            ctx.messages().send(player, "general.no-permission");
            return;
        }

        // The new value inverts the flag as it stood when the page was built, not as it is
        // currently stored.
        boolean nextForce = !acc.forcePasswordChange();
        // The account is addressed by its last name, and the acting player's name is passed along
        // with it.
        ctx.authService().adminSetForcePasswordChange(acc.lastName(),
                        nextForce,
                        player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null || res == null) { ctx.messages().send(player, "general.internal-error"); return; }
                    // NOT_REGISTERED means no account matched that name; any other status is
                    // reported as updated.
                    if (res.status() == AuthService.Status.NOT_REGISTERED) {
                        ctx.messages().send(player, "admin.account-not-found", Map.of("player", acc.lastName()));
                        return;
                    }
                    ctx.messages().send(player, "admin.force-pw-updated", Map.of(
                            "player", acc.lastName(),
                            "value", String.valueOf(nextForce)));
                    // Reopening the same page fetches the rows again, so the item shows the new
                    // flag.
                    open(player, holder.page(), holder.filter());  // refresh
                }, null));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags are cancelled whenever the view is open, so items cannot be spread into its slots.
        if (event.getView().getTopInventory().getHolder() instanceof GuiHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * The live {@link InventoryHolder} we hand to Bukkit. Carries the
     * page metadata and slot→account mapping consulted by the click handler.
     */
    public static final class GuiHolder implements InventoryHolder {
        private final int page;
        private final int totalPages;
        private final FilterMode filter;
        /**
         * Filled only by populate; its keys are inventory slots 0 to 44.
         */
        private final Map<Integer, Account> accountsBySlot = new HashMap<>();
        /**
         * Null from construction until setInventory, which open calls right after creating the
         * inventory.
         */
        private @Nullable Inventory inventory;

        private GuiHolder(int page, int totalPages, FilterMode filter) {
            this.page = page;
            this.totalPages = totalPages;
            this.filter = filter;
        }

        public int page() { return page; }
        public int totalPages() { return totalPages; }
        public FilterMode filter() { return filter; }

        @Override
        public Inventory getInventory() { return inventory; }

        private void setInventory(Inventory inv) { this.inventory = inv; }
    }

    /**
     * total counts all accounts, while rows may be a filtered subset of one page.
     */
    private record PageData(int page, int totalPages, long total, List<Account> rows) {}
}
