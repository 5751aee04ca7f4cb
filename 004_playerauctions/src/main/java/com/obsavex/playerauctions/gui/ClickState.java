package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionBuilder;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.menu.core.task.DelayedTask;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.utils.AuctionAction;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * One player's menu state: what they browse (category, sort, search, page), the auction and
 * amounts they are working on, the menus they came from, and a pending chat answer.
 */
public class ClickState extends AGUIPlayer {

    private final APlayer auctionPlayer;
    private ACategory category;
    private AuctionSortType sortType;
    private String search;
    private List<Auction> searchResults;
    private Auction playerAuction;
    private boolean ready = true;
    private int page;
    private int pages;
    private GuiMenu currentMenu;
    private GuiMenu previousMenu;
    private String previousInventory;
    private UUID viewer;
    private Double amount;
    private AProduct<?> product;
    private boolean bidding;
    private ACurrency currency;
    private String internalCurrency;
    private RecentAuctionType recentActionType;
    private AuctionBuilder builder;
    private Consumer<Boolean> callback;
    private PendingInput pendingInput;

    public ClickState(APlayer auctionPlayer) {
        this.auctionPlayer = auctionPlayer;
    }

    @Override
    public APlayer getAuctionPlayer() {
        return this.auctionPlayer;
    }

    public Player getPlayer() {
        return this.auctionPlayer.getPlayer();
    }

    public String getName() {
        return this.auctionPlayer.getName();
    }

    public UUID getUniqueId() {
        return this.auctionPlayer.getUUID();
    }

    @Override
    public ACategory getCategory() {
        return this.category;
    }

    @Override
    public void setCategory(ACategory category) {
        this.category = category;
    }

    public AuctionSortType getSortType() {
        return this.sortType;
    }

    /**
     * Sets the sort; a cooldown, when given, starts the sort cooldown of that many seconds.
     */
    public void setSort(AuctionSortType sortType, Integer cooldown) {
        this.sortType = sortType;
        if (cooldown != null) AuctionAction.sortAuctions.setCooldown(this.getPlayer(), cooldown);
    }

    /**
     * Sets the sort unless the sort cooldown is still running; false when it is.
     */
    public boolean trySetSortType(AuctionSortType sortType, int cooldown) {
        if (AuctionAction.sortAuctions.getCooldown(this.getPlayer()) != null) return false;
        this.setSort(sortType, cooldown);
        return true;
    }

    @Override
    public String getSearch() {
        return this.search;
    }

    @Override
    public void setSearch(String search) {
        this.search = search;
    }

    public List<Auction> getSearchResults() {
        return this.searchResults;
    }

    public void setSearchResults(List<Auction> searchResults) {
        this.searchResults = searchResults;
    }

    public boolean hasSearchResults() {
        return this.searchResults != null;
    }

    @Override
    public Auction getPlayerAuction() {
        return this.playerAuction;
    }

    @Override
    public void setPlayerAuction(Auction auction) {
        this.playerAuction = auction;
    }

    @Override
    public boolean notReady() {
        return !this.ready;
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public int getPage() {
        return this.page;
    }

    public int getPages() {
        return this.pages;
    }

    /**
     * Stores the page shown and the page count, as the menu last worked them out.
     */
    public void updatePages(int page, int pages) {
        this.page = page;
        this.pages = pages;
    }

    /**
     * Sets the page; with updatePage the paged menu the player has open turns to it as well.
     * False for a page outside the pages there are.
     */
    @Override
    public boolean setPage(int page, boolean updatePage) {
        if (page < 0 || (this.pages > 0 && page >= this.pages)) return false;
        this.page = page;
        if (updatePage && this.currentMenu instanceof GUIBuilder) {
            ((GUIBuilder) this.currentMenu).setPage(this.getPlayer(), page);
            ((GUIBuilder) this.currentMenu).refresh(this.getPlayer());
        }
        return true;
    }

    public GuiMenu getCurrentMenu() {
        return this.currentMenu;
    }

    public void setCurrentMenu(GuiMenu currentMenu) {
        this.currentMenu = currentMenu;
    }

    public GuiMenu getPreviousMenu() {
        return this.previousMenu;
    }

    public void setPreviousMenu(GuiMenu previousMenu) {
        this.previousMenu = previousMenu;
    }

    /**
     * Sets the menu to go back to together with its inventory name.
     */
    public void setReturnMenu(GuiMenu menu, String inventoryName) {
        this.previousMenu = menu;
        this.previousInventory = inventoryName;
    }

    @Override
    public String getPreviousInventory() {
        return this.previousInventory;
    }

    @Override
    public void setPreviousInventory(String previousInventory) {
        this.previousInventory = previousInventory;
    }

    /**
     * The player whose auctions the menus show; null for the player's own.
     */
    public UUID getViewedPlayer() {
        return this.viewer;
    }

    public void setViewer(UUID viewer) {
        this.viewer = viewer;
    }

    @Override
    public Double getAmount() {
        return this.amount;
    }

    @Override
    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public AProduct<?> getProduct() {
        return this.product;
    }

    public void setProduct(AProduct<?> product) {
        this.product = product;
    }

    public boolean isBidding() {
        return this.bidding;
    }

    public void setBidding(boolean bidding) {
        this.bidding = bidding;
    }

    public ACurrency getCurrency() {
        return this.currency;
    }

    public void setCurrency(ACurrency currency) {
        this.currency = currency;
    }

    public String getInternalCurrency() {
        return this.internalCurrency;
    }

    public void setInternalCurrency(String internalCurrency) {
        this.internalCurrency = internalCurrency;
    }

    @Override
    public RecentAuctionType getRecentActionType() {
        return this.recentActionType;
    }

    @Override
    public void setRecentActionType(RecentAuctionType recentActionType) {
        this.recentActionType = recentActionType;
    }

    public AuctionBuilder getBuilder() {
        return this.builder;
    }

    public void setBuilder(AuctionBuilder builder) {
        this.builder = builder;
    }

    public Consumer<Boolean> getCallback() {
        return this.callback;
    }

    public void setCallback(Consumer<Boolean> callback) {
        this.callback = callback;
    }

    public PendingInput getPendingInput() {
        return this.pendingInput;
    }

    public void setPendingInput(PendingInput pendingInput) {
        this.pendingInput = pendingInput;
    }

    /**
     * Asks the player for a number in chat. The menu is closed and the section's "commands" run,
     * which tell the player what to type. The state is kept aside meanwhile, since closing the
     * menu resets it, and is back when the answer comes. check gets the typed number and may
     * change it; true stores it as the amount. after runs once the answer is handled.
     */
    public void requestInput(ConfigurationSection section, Function<Input, Boolean> check, Runnable after) {
        Player player = this.getPlayer();
        ClickState saved = new ClickState(this.auctionPlayer);
        this.transferTo(saved);
        this.pendingInput = new PendingInput(saved, check, after);
        TaskScheduler.RUN_TASK.run(AuctionPlugin.getImplementation().getPlugin(), new DelayedTask(() -> {
            player.closeInventory();
            section.getStringList("commands").forEach(command -> MessageUtils.executeAction(player, command));
        }));
    }

    /**
     * Takes the number the player typed for the pending input: the state is restored, the check
     * decides whether it becomes the amount, then the input's follow-up runs.
     */
    public void answerInput(PendingInput input, double value) {
        this.pendingInput = null;
        input.saved.transferTo(this);
        Input holder = new Input(value);
        if (input.check.apply(holder)) this.amount = holder.get();
        if (input.after != null) input.after.run();
    }

    /**
     * Copies this state, except a pending input, onto another one.
     */
    public void transferTo(ClickState other) {
        other.category = this.category;
        other.sortType = this.sortType;
        other.search = this.search;
        other.searchResults = this.searchResults;
        other.playerAuction = this.playerAuction;
        other.ready = this.ready;
        other.page = this.page;
        other.pages = this.pages;
        other.currentMenu = this.currentMenu;
        other.previousMenu = this.previousMenu;
        other.previousInventory = this.previousInventory;
        other.viewer = this.viewer;
        other.amount = this.amount;
        other.product = this.product;
        other.bidding = this.bidding;
        other.currency = this.currency;
        other.internalCurrency = this.internalCurrency;
        other.recentActionType = this.recentActionType;
        other.builder = this.builder;
        other.callback = this.callback;
    }

    @Override
    public void reset() {
        this.setReturnMenu(null, null);
        this.search = null;
        this.sortType = null;
        this.currentMenu = null;
        this.searchResults = null;
        this.playerAuction = null;
        this.amount = null;
        this.builder = null;
        this.callback = null;
        this.pendingInput = null;
        this.ready = true;
    }

    @Override
    public boolean hasInventoryOpen() {
        return this.currentMenu != null;
    }

    /**
     * A chat answer the player still owes.
     */
    public static class PendingInput {

        private final ClickState saved;
        private final Function<Input, Boolean> check;
        private final Runnable after;

        public PendingInput(ClickState saved, Function<Input, Boolean> check, Runnable after) {
            this.saved = saved;
            this.check = check;
            this.after = after;
        }
    }

    /**
     * The number a player typed, which a check may change.
     */
    public static class Input extends Number {

        private double value;

        public Input(double value) {
            this.value = value;
        }

        public double get() {
            return this.value;
        }

        public void set(double value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return (int) this.value;
        }

        @Override
        public long longValue() {
            return (long) this.value;
        }

        @Override
        public float floatValue() {
            return (float) this.value;
        }

        @Override
        public double doubleValue() {
            return this.value;
        }
    }
}
