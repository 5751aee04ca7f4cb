// Stand-in for the zAuctionHouse (V3) plug-in: its main class, which registers the storage service.
// Console host lines: `zah add SELLER MATERIAL AMOUNT PRICE [SECONDS]` stores a listing (AMOUNT split into stacks
// of the material's stack size; it expires SECONDS from now, 172800 = 2 days if left out, already if 0 or less);
// `zah list` prints the stored listings.
package com.obsavex.stubs.zauctionhouse;

import com.obsavex.stubs.consolehost.ConsoleHost;

import fr.maxlego08.zauctionhouse.api.AuctionItem;
import fr.maxlego08.zauctionhouse.api.AuctionPlugin;
import fr.maxlego08.zauctionhouse.api.enums.StorageType;
import fr.maxlego08.zauctionhouse.api.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class ZAuctionHouseStandIn extends JavaPlugin implements AuctionPlugin {

    private static final long DEFAULT_SECONDS = 172800;

    private final MemoryStorage storage = new MemoryStorage();

    @Override
    public void onLoad() {
        // Registered on load, so plug-ins that look the service up while loading or enabling find it.
        getServer().getServicesManager().register(StorageManager.class, storage, this, ServicePriority.Normal);
    }

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("zah", (host, args) -> {
            if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
                list(host);
            } else if (args.length >= 5 && args.length <= 6 && args[0].equalsIgnoreCase("add")) {
                add(host, args);
            } else {
                throw new IllegalArgumentException("usage: zah add SELLER MATERIAL AMOUNT PRICE [SECONDS] | zah list");
            }
        });
    }

    private void add(ConsoleHost host, String[] args) {
        OfflinePlayer seller = getServer().getOfflinePlayer(args[1]);
        Material material = Material.matchMaterial(args[2]);
        if (material == null) throw new IllegalArgumentException("unknown material: " + args[2]);
        int amount;
        long seconds;
        try {
            amount = Integer.parseInt(args[3]);
            seconds = args.length == 6 ? Long.parseLong(args[5]) : DEFAULT_SECONDS;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("amount and seconds must be whole numbers");
        }
        if (amount < 1) throw new IllegalArgumentException("amount must be at least 1");
        double price = number(args[4], "price");
        List<ItemStack> stacks = new ArrayList<>();
        for (int left = amount; left > 0; left -= material.getMaxStackSize()) {
            stacks.add(new ItemStack(material, Math.min(left, material.getMaxStackSize())));
        }
        storage.add(new AuctionItem(stacks, price, seller.getUniqueId(), System.currentTimeMillis() + seconds * 1000));
        host.print("[zah] added " + seller.getName() + " " + material.name() + " x" + amount + " (" + stacks.size()
                + (stacks.size() == 1 ? " stack" : " stacks") + ") for " + price + ", expires in " + seconds + " s");
    }

    private void list(ConsoleHost host) {
        List<AuctionItem> items = storage.getItems(this, StorageType.STORAGE);
        if (items.isEmpty()) {
            host.print("[zah] no listings");
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            AuctionItem item = items.get(i);
            List<ItemStack> stacks = item.getItemStacks() == null ? List.of(item.getItemStack()) : item.getItemStacks();
            List<String> described = new ArrayList<>();
            for (ItemStack stack : stacks) described.add(ConsoleHost.describe(stack));
            host.print("[zah] " + (i + 1) + ": " + getServer().getOfflinePlayer(item.getSellerUniqueId()).getName() + " "
                    + String.join(", ", described) + " for " + item.getPrice() + (item.isExpired() ? " expired" : " active"));
        }
    }

    private static double number(String text, String what) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(what + " is not a number: " + text);
        }
    }
}
