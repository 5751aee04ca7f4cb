/*
 * Treats a configured item as money: a player's balance is the number of matching items in their
 * inventory, deposits hand out copies of the item, and withdrawals take them back. onLoad builds
 * the template item from the expansion config, and the balance, deposit and withdraw paths each
 * work on a clone of it. Inventory stacks are compared with persistent data stripped through
 * removePBV. Inventory work runs on the scheduler tied to the player's location, and results reach
 * callers through consumers on async tasks instead of return values.
 */
package com.obsavex.playerauctions.item;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemCurrency extends ACurrency {

    /**
     * Template for the currency, set by onLoad; getBalance answers 0 while it is null.
     */
    private ItemStack item;

    @Override
    public boolean isEnabled() {
        return this.expansionConfig.getBoolean("currencies.item.enabled");
    }

    @Override
    public String getName() {
        return "Item Currency";
    }

    @Override
    public void onLoad() {
        // Must run before any balance, deposit or withdraw call, since each of them clones this
        // template.
        this.item = this.api.createConfigItem(this.expansionConfig.getConfigurationSection("currencies.item.item"), false);
    }

    @Override
    public String getCurrencyName() {
        return this.expansionConfig.getString("currencies.item.name");
    }

    @Override
    public String getCurrencyPrefix(String internalCurrency) {
        // The argument is ignored, so every internal currency gets the same configured prefix.
        return this.expansionConfig.getString("currencies.item.prefix");
    }

    @Override
    public double getMinPricePurchaseAmount() {
        return this.expansionConfig.getDouble("currencies.item.min-price-purchase");
    }

    @Override
    public double getMinPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.item.min-price-auction");
    }

    @Override
    public double getMaxPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.item.max-price-auction");
    }

    @Override
    public double getMinPriceBidAmount() {
        return this.expansionConfig.getDouble("currencies.item.min-bid-amount");
    }

    @Override
    public boolean hasDecimalSupport() {
        // Amounts are whole items: deposit and withdraw cast the double to int, so 5.7 becomes 5.
        return false;
    }

    @Override
    public void getBalance(APlayer aPlayer, String currency, Consumer<Double> balanceConsumer) {
        Player player = aPlayer.getPlayer();
        if (player == null || this.item == null) {
            balanceConsumer.accept(0.0);
            return;
        }

        // The inventory is scanned on the scheduler tied to the player's location, and the consumer
        // then runs on an async task, off the calling thread.
        this.plugin.getPluginScheduler().runTaskAtLocation(player.getLocation(), task -> {
            // The count is taken on the location's thread before the async hop, so the consumer
            // gets a fixed snapshot.
            double balance = this.countMatching(player.getInventory(), this.item.clone());
            this.plugin.getPluginScheduler().runTaskAsync(asyncTask -> balanceConsumer.accept(balance));
        });
    }

    @Override
    public void deposit(APlayer aPlayer, double depositAmount, String currency, Consumer<Boolean> response) {
        Player player = aPlayer.getPlayer();
        // Delivers the result to the caller on an async task
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };

        ItemStack item = this.item.clone();
        // Truncates toward zero, so a deposit of 0.9 yields an item of amount 0.
        item.setAmount((int) depositAmount);
        List<ItemStack> itemList = new ArrayList<>();

        // Splits a stack into stacks of at most the max stack size.
        BiConsumer<ItemStack, Consumer<ItemStack>> itemLoop = (items, consumer) -> {
            int stackAmount = items.getAmount();
            int maxStackSize = items.getMaxStackSize();

            int stacks = 0;
            // Example: 150 items with a max of 64 gives two full stacks of 64, then a leftover
            // stack of 22.
            for (;stacks < stackAmount / maxStackSize; stacks++) {
                ItemStack itemStack = items.clone();
                itemStack.setAmount(maxStackSize);
                consumer.accept(itemStack);
            }
            int leftover = stackAmount - (stacks * maxStackSize);
            if (leftover == 0) return;

            ItemStack itemStack = items.clone();
            itemStack.setAmount(leftover);
            consumer.accept(itemStack);
        };

        // With the setting off, itemList stays empty and the whole amount is added below as one
        // stack.
        if (this.config.getBoolean("settings.auction.respect-max-stack-size")) {
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            if (amount > max) {
                itemLoop.accept(item, itemList::add);
            } else {
                itemList.add(item);
            }
        }

        // The stacks are built first, but nothing is given to a player who is offline: the false
        // answer makes the caller keep the amount for the player's next join.
        if (player == null || !player.isOnline()) {
            asyncResponse.accept(false);
            return;
        }

        this.plugin.getPluginScheduler().runTaskAtLocation(player.getLocation(), task -> {
            // addItem returns the parts that did not fit in the inventory; the map is empty when
            // everything fit.
            Map<Integer, ItemStack> map = player.getInventory().addItem(itemList.isEmpty() ? new ItemStack[] {item} : itemList.toArray(new ItemStack[0]));

            for (ItemStack items : map.values()) {
                // Overflow is split again so each dropped stack stays within the max size, and it
                // lands one block above the player.
                itemLoop.accept(items, itemStack ->
                        player.getWorld().dropItemNaturally(player.getLocation().add(0.0, 1.0, 0.0), itemStack));
            }
            // Reports true once the player is online, even when part of the deposit was dropped
            // instead of stored.
            asyncResponse.accept(true);
        });
    }

    @Override
    public void withdraw(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };
        // Unlike deposit, only a null player is rejected here; the online check is not made.
        Player player = aPlayer.getPlayer();
        if (player == null) {
            asyncResponse.accept(false);
            return;
        }

        ItemStack item = this.item.clone();
        item.setAmount((int) amount);
        // The inventory is read and changed on the scheduler tied to the player's location, as
        // deposit does.
        this.plugin.getPluginScheduler().runTaskAtLocation(player.getLocation(), task -> {
            // Nothing is taken unless the whole amount is present; matching ignores persistent data,
            // as the balance does.
            Inventory inventory = player.getInventory();
            int toRemove = item.getAmount();
            // Checking the full count first means a failed withdraw leaves the inventory
            // untouched.
            if (this.countMatching(inventory, item) < toRemove) {
                asyncResponse.accept(false);
                return;
            }
            ItemStack[] contents = inventory.getContents();
            // Example: removing 10 from slots holding 4 and 64 clears the first slot and leaves 58
            // in the second.
            for (int slot = 0; slot < contents.length && toRemove > 0; slot++) {
                ItemStack stack = contents[slot];
                if (stack == null || !removePBV(stack).isSimilar(item)) continue;
                int taken = Math.min(toRemove, stack.getAmount());
                toRemove -= taken;
                int remaining = stack.getAmount() - taken;
                if (remaining > 0) {
                    stack.setAmount(remaining);
                    // The changed stack is written back through setItem so the inventory holds the
                    // new amount.
                    inventory.setItem(slot, stack);
                } else {
                    inventory.setItem(slot, null);
                }
            }
            asyncResponse.accept(true);
        });
    }

    private double countMatching(Inventory inventory, ItemStack itemStack) {
        // Adds the amounts of all non-null slots that match after stripping persistent data; an
        // empty inventory gives 0.
        return Arrays.stream(inventory.getContents())
                .filter(item -> item != null && removePBV(item.clone()).isSimilar(itemStack))
                .mapToDouble(ItemStack::getAmount)
                .sum();
    }

    // Returns a copy of the item with all persistent data removed.
    public static ItemStack removePBV(ItemStack item) {
        if (item == null) return null;
        // Working on a clone keeps the caller's stack and its data unchanged.
        item = item.clone();

        ItemMeta im = item.getItemMeta();
        PersistentDataContainer dataContainer = im.getPersistentDataContainer();
        Set<NamespacedKey> keys = dataContainer.getKeys();
        // Only persistent data keys are removed; name, lore and other meta stay as they were.
        keys.forEach(dataContainer::remove);
        item.setItemMeta(im);

        return item;
    }
}
