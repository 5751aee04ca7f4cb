package com.obsavex.playerauctions.menu.gui.builder;

import com.obsavex.playerauctions.internal.menu.event.GuiEventType;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.menu.InventoryTracker;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A menu that lays a list of buttons out over pages. The buttons fill every slot that is not
 * blacklisted, in order; each player has their own button list, page and slot map.
 */
public abstract class GUIBuilder extends GuiMenu {

    /**
     * Each player's page and the buttons on the slots of that page.
     */
    protected final Map<Player, SlotCounter> slotCounters = new ConcurrentHashMap<>();
    /**
     * The blacklisted slots, which never hold a button.
     */
    protected final List<Integer> blacklistedSlots;
    private final Map<Player, List<ButtonItem>> cachedItems = new ConcurrentHashMap<>();
    private final Map<Player, String> filters = new ConcurrentHashMap<>();

    public GUIBuilder(int rows, String title, List<Integer> blacklistedSlots, InventoryTracker tracker) {
        super(rows, title, tracker);
        this.blacklistedSlots = blacklistedSlots;
    }

    /**
     * The slots buttons go into, in order.
     */
    public List<Integer> getPageSlots() {
        return IntStream.range(0, this.background.getSize()).filter(slot -> !this.blacklistedSlots.contains(slot)).boxed().collect(Collectors.toList());
    }

    /**
     * The player's button list. It stays the same list, to be filled by the caller, until
     * clearCachedItems drops it.
     */
    public List<ButtonItem> getCachedItems(Player player) {
        return this.cachedItems.computeIfAbsent(player, p -> Collections.synchronizedList(new ArrayList<>()));
    }

    public void clearCachedItems(Player player) {
        this.cachedItems.remove(player);
    }

    public SlotCounter getPageInfo(Player player) {
        return this.slotCounters.computeIfAbsent(player, p -> SlotCounter.create());
    }

    public void setPage(Player player, int page) {
        this.getPageInfo(player).page = page;
    }

    public void resetPage(Player player) {
        this.setPage(player, 0);
    }

    /**
     * Keeps the player's page and search for the next open: the player counts as a viewer of the
     * menu, as during a page switch. A player who was not in the menu gets the buttons built anew.
     */
    public void updatePage(Player player) {
        if (this.getViewers().contains(player.getUniqueId())) return;
        this.getViewers().add(player.getUniqueId());
        this.clearCachedItems(player);
    }

    public void nextPage(Player player) {
        SlotCounter counter = this.getPageInfo(player);
        if (counter.page + 1 >= SlotCounter.countPages(this.getCachedItems(player), this)) return;
        counter.page++;
        this.refresh(player);
    }

    public void previousPage(Player player) {
        SlotCounter counter = this.getPageInfo(player);
        if (counter.page <= 0) return;
        counter.page--;
        this.refresh(player);
    }

    /**
     * Sets what the player's button list was built for, such as "category:sort". A different
     * filter drops the player's buttons and goes back to the first page.
     */
    public void setFilter(Player player, String filter) {
        if (filter.equals(this.filters.put(player, filter))) return;
        this.clearCachedItems(player);
        this.resetPage(player);
    }

    public void refresh(Player player) {
        this.open(player);
    }

    /**
     * Places the player's page of the buttons into the view and shows it. The page goes back to
     * the first one when the view's cache key (CACHE_KEY) differs from the one of the last view,
     * and is kept within the pages there are.
     */
    public GuiMenuView populate(Player player, List<ButtonItem> items, GuiMenuView view, Consumer<Inventory> onOpen) {
        SlotCounter counter = this.getPageInfo(player);
        String cacheKey = this.provider.getCallbacks().call(GuiEventType.CACHE_KEY, new GuiMenuView.MenuEvent(player, view, null));
        if (counter.cacheKey != null && !counter.cacheKey.equals(cacheKey)) counter.page = 0;
        counter.cacheKey = cacheKey;

        List<ButtonItem> buttons;
        synchronized (items) {
            items.sort((button1, button2) -> button1.comparator == null ? 0 : button1.comparator.compare(button1, button2));
            buttons = new ArrayList<>(items);
        }
        int pages = SlotCounter.countPages(buttons, this);
        if (counter.page >= pages) counter.page = Math.max(pages - 1, 0);

        List<Integer> pageSlots = this.getPageSlots();
        counter.slots.clear();
        buttons.forEach(button -> button.slot = -1);
        int first = counter.page * pageSlots.size();
        for (int i = 0; i < pageSlots.size() && first + i < buttons.size(); i++) {
            ButtonItem button = buttons.get(first + i);
            int slot = pageSlots.get(i);
            button.slot = slot;
            counter.slots.put(slot, button);
            view.setItem(slot, button.getItem());
        }
        view.open(player, onOpen);
        return view;
    }

    @Override
    public GuiMenuView open(Player player, Consumer<Inventory> onOpen, Function<String, String> titleFunction) {
        return this.populate(player, this.getCachedItems(player), this.createView(titleFunction), onOpen);
    }

    /**
     * Runs the action of the button on the clicked slot, then the BUTTON_CLICK event with the
     * button and the click. Every click is cancelled.
     */
    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView view) {
        Player player = (Player) event.getWhoClicked();
        if (!view.getInventory().equals(event.getClickedInventory())) return true;
        ButtonItem button = this.getPageInfo(player).slots.get(event.getSlot());
        if (button == null) return true;
        if (button.action != null) button.action.accept(event, view);
        this.provider.getCallbacks().call(GuiEventType.BUTTON_CLICK, new GuiMenuView.MenuEvent(player, view, new AbstractMap.SimpleEntry<>(button, event)));
        return true;
    }

    @Override
    public void clearPlayer(Player player) {
        super.clearPlayer(player);
        this.slotCounters.remove(player);
        this.cachedItems.remove(player);
        this.filters.remove(player);
    }

    /**
     * One entry of a paged list: how to draw it, what a click does and the object it stands for.
     */
    public static class ButtonItem {

        private final Supplier<ItemStack> item;
        private final BiConsumer<InventoryClickEvent, GuiMenuView> action;
        public final Object data;
        /**
         * The slot the button has on the page shown, -1 when it is on another page.
         */
        public int slot = -1;
        private Comparator<ButtonItem> comparator;

        public ButtonItem(Supplier<ItemStack> item, BiConsumer<InventoryClickEvent, GuiMenuView> action, Object data) {
            this.item = item;
            this.action = action;
            this.data = data;
        }

        public ButtonItem sortedBy(Comparator<ButtonItem> comparator) {
            this.comparator = comparator;
            return this;
        }

        public ItemStack getItem() {
            return this.item == null ? null : this.item.get();
        }
    }

    /**
     * A player's page and which button each slot of that page holds.
     */
    public static class SlotCounter {

        public final Map<Integer, ButtonItem> slots = new ConcurrentHashMap<>();
        private int page;
        private String cacheKey;

        public static SlotCounter create() {
            return new SlotCounter();
        }

        public int getPage() {
            return this.page;
        }

        /**
         * The pages the buttons fill; 0 for no buttons. With 28 free slots, 30 buttons take 2.
         */
        public static int countPages(List<ButtonItem> items, GUIBuilder menu) {
            int perPage = menu.getPageSlots().size();
            if (perPage == 0) return 0;
            return (items.size() + perPage - 1) / perPage;
        }
    }
}
