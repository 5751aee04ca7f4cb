/*
 * Each test starts a console-hosted server in a temporary directory with a plug-in jar written on
 * the spot. It then points the menu framework's tasks at the server scheduler, joins a player
 * named Steve and makes an InventoryTracker for the test plug-in. The tests drive the server with
 * host lines such as wait, click and hand, and read the top inventory of Steve's open view through
 * amounts().
 */
package com.obsavex.playerauctions.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obsavex.playerauctions.internal.menu.event.GuiEventType;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.stubs.consolehost.ConsoleHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the menu framework under the screens: how buttons fill pages, and which clicks reach
 * a menu.
 */
class MenuRulesTest {

    private ConsoleHost host;
    private InventoryTracker tracker;
    private Player steve;

    @BeforeEach
    void startServer(@TempDir Path dir) throws Exception {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        String main = MenuTestPlugin.class.getName();
        // The jar holds only plugin.yml and the class file read from the test classpath; its main
        // entry and the class entry's path both come from the class name, so they agree.
        try (OutputStream file = Files.newOutputStream(plugins.resolve("menutest.jar"));
             JarOutputStream jar = new JarOutputStream(file);
             InputStream plugin = MenuTestPlugin.class.getResourceAsStream("MenuTestPlugin.class")) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: MenuTest\nversion: '1'\nmain: " + main + "\n").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(main.replace('.', '/') + ".class"));
            plugin.transferTo(jar);
        }
        // The jar is written first so that the started server has MenuTest, which is looked up by
        // name below.
        this.host = ConsoleHost.start(dir);
        // The server's scheduler runs the framework's tasks again, whichever plug-in routed them
        // to its own before.
        TaskScheduler.RUN_TASK.setHandler((plugin, task) -> Bukkit.getScheduler().runTask(plugin, task.getTask()));
        // The delayed handlers pass on the task's own delay, so host wait lines advance them tick
        // by tick.
        TaskScheduler.RUN_TASK_LATER.setHandler((plugin, task) -> Bukkit.getScheduler().runTaskLater(plugin, task.getTask(), task.getDelay()));
        TaskScheduler.RUN_TASK_LATER_ASYNC.setHandler((plugin, task) -> Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task.getTask(), task.getDelay()));
        this.host.run("join Steve");
        this.steve = Bukkit.getPlayerExact("Steve");
        this.tracker = new InventoryTracker((JavaPlugin) Bukkit.getPluginManager().getPlugin("MenuTest"));
    }

    @AfterEach
    void stopServer() {
        this.host.stop();
    }

    /** The amounts of the stacks in the open menu's slots, 0 for an empty slot. */
    private List<Integer> amounts() {
        Inventory top = this.steve.getOpenInventory().getTopInventory();
        // A null slot counts as 0, so empty slots keep their place in the list.
        return IntStream.range(0, top.getSize()).mapToObj(slot -> top.getItem(slot) == null ? 0 : top.getItem(slot).getAmount()).collect(Collectors.toList());
    }

    @Test
    void buttonsFillTheFreeSlotsPageByPageAndThePageStaysWithinThem() {
        // Two rows, the second one blacklisted: nine buttons a page.
        GUIBuilder menu = new GUIBuilder(2, "Pages", IntStream.range(9, 18).boxed().collect(Collectors.toList()), this.tracker) {};
        // Buttons are added to this list directly below, and the page counts, pages and slots that
        // follow all come from them.
        List<GUIBuilder.ButtonItem> buttons = menu.getCachedItems(this.steve);
        for (int i = 1; i <= 20; i++) {
            int amount = i;
            // Each button's stack size is its number, so amounts() shows which button sits in
            // which slot.
            buttons.add(new GUIBuilder.ButtonItem(() -> new ItemStack(Material.DIRT, amount), null, amount));
        }
        // Twenty buttons at nine a page make pages of 9, 9 and 2, so three pages; no buttons make
        // no pages.
        assertEquals(3, GUIBuilder.SlotCounter.countPages(buttons, menu));
        assertEquals(0, GUIBuilder.SlotCounter.countPages(List.of(), menu));

        menu.open(this.steve);
        this.host.run("wait 1");
        // After a tick the first page fills slots 0 to 8 with buttons 1 to 9, and the blacklisted
        // row stays empty.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0), amounts());

        menu.nextPage(this.steve);
        menu.nextPage(this.steve);
        menu.nextPage(this.steve);
        this.host.run("wait 1");
        // Three steps forward from page 0 end on page 2, the last one, which holds buttons 19 and
        // 20.
        assertEquals(2, menu.getPageInfo(this.steve).getPage());
        assertEquals(List.of(19, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), amounts());
        // Shown buttons record their slot, so button 19 is at slot 0, while buttons off the page
        // record -1.
        assertEquals(0, buttons.get(18).slot);
        assertEquals(-1, buttons.get(0).slot);

        // A page past the last one, as after buttons went away, shows the last one.
        buttons.subList(9, 20).clear();
        menu.setPage(this.steve, 2);
        menu.open(this.steve);
        this.host.run("wait 1");
        // With 9 buttons left there is only one page, so the asked-for page 2 is brought back to
        // 0.
        assertEquals(0, menu.getPageInfo(this.steve).getPage());
        assertEquals(9, amounts().get(8));
        // Stepping back from the first page stays on page 0.
        menu.previousPage(this.steve);
        assertEquals(0, menu.getPageInfo(this.steve).getPage());
    }

    @Test
    void ownInventoryAndEmptySlotClicksAreKeptFromTheMenuAndTheDelayDropsQuickClicks() {
        List<String> clicks = new ArrayList<>();
        boolean[] cancel = {true};
        GuiMenu menu = new GuiMenu(1, "Routing", this.tracker) {
            @Override
            public boolean handleClick(InventoryClickEvent event, GuiMenuView view) {
                // Records each click that reaches the menu as its slot and click type; cancel[0]
                // is what it returns.
                clicks.add(event.getSlot() + " " + event.getClick());
                return cancel[0];
            }
        };
        GuiMenuView view = menu.createView(null);
        view.setItem(0, new ItemStack(Material.STONE));
        view.open(this.steve, null);
        this.host.run("hand Steve DIAMOND 1");

        // The first hotbar slot under a one-row menu: the menu hears of an outside click, and the
        // diamond stays where it is.
        this.host.run("click Steve 36");
        assertEquals(List.of("-999 CREATIVE"), clicks);
        assertEquals(Material.DIAMOND, this.steve.getInventory().getItem(0).getType());

        // An empty menu slot is not passed on by default, so nothing new is recorded.
        this.host.run("click Steve 4");
        assertEquals(1, clicks.size());
        // A HANDLE_EMPTY_CLICKS handler that gives true lets the same empty-slot click through.
        this.tracker.handlers().on(GuiEventType.HANDLE_EMPTY_CLICKS, event -> true);
        this.host.run("click Steve 4");
        assertEquals("4 LEFT", clicks.get(1));

        // A handler that gives false leaves the click to the server: the stone is picked up.
        cancel[0] = false;
        this.host.run("click Steve 0");
        assertNull(view.getInventory().getItem(0));
        this.host.run("click Steve 0");
        cancel[0] = true;

        // With a click delay of 10 ticks, only the first of two clicks in the same tick reaches
        // the menu, and a click after ten ticks counts again.
        this.tracker.handlers().on(GuiEventType.CLICK_DELAY, event -> 10);
        clicks.clear();
        this.host.run("click Steve 0");
        this.host.run("click Steve 0");
        assertEquals(1, clicks.size());
        this.host.run("wait 10");
        this.host.run("click Steve 0");
        assertEquals(2, clicks.size());
    }
}
